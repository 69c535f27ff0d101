/*
 * Shows a full-screen dialog that splits a sale's total across payment legs and passes everything
 * to LegsAndCustomer inside SplitPaymentPanes. From the leg list it derives the entered total, the
 * remainder, whether the split is complete and whether a customer must be chosen. It picks a tight
 * summary and a two-pane layout from the screen size, the orientation and the keyboard. Effects
 * bring the newest leg into view, scroll the legs pane around the focused leg and log some layout
 * states. SplitLegPlaces is handed to the content, and the scroll effect reads the measured spans
 * of the legs and of the add action from it after waiting one frame.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.util.log.FileLogger

/**
 * Used as the dialog width in two panes, replacing the caller's maxWidth.
 */
private val SPLIT_TWO_PANE_MAX_WIDTH: Dp = 1200.dp

@Composable
fun SplitPaymentDialog(
    totalAmount: BigDecimal,
    selectedCustomer: Contact? = null,
    onCustomerSelect: () -> Unit = {},
    onCustomerClear: () -> Unit = {},
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (List<InvoiceRequest.PaymentItem>) -> Unit,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    buttonColors: SettingsManager.ButtonColors = SettingsManager.ButtonColors()
) {
    // Decides whether needsCustomer can be true and whether the add action counts as a scroll
    // target.
    val hasCustomer = selectedCustomer != null
    // The latest selected customer, read by the dialog content.
    val latestContact by rememberUpdatedState(selectedCustomer)
    val method = PaymentMethod.CASH
    // A null setting falls back to the theme's primary or onPrimary colour.
    val primaryBgColor = buttonColors.primaryBackground?.let { Color(it) }
        ?: MaterialTheme.colorScheme.primary
    val primaryTextColor = buttonColors.primaryText?.let { Color(it) }
        ?: MaterialTheme.colorScheme.onPrimary
    // The paddings grow with uiScale, so at 1.25 they become 20dp and 15dp.
    val paddingLarge = (16 * uiScale).dp
    val paddingSmall = (12 * uiScale).dp

    // Start with a single cash leg and no amount entered.
    var entries by remember { mutableStateOf(listOf(SplitPaymentEntry(method, ""))) }
    var buyerAttempted by remember { mutableStateOf(false) }
    // Counts the legs added, so each new one is brought into view.
    var legsAdded by remember { mutableIntStateOf(0) }
    // Target for bringing the newest leg into view.
    val newLegInView = remember { BringIntoViewRequester() }
    val legsScroll = rememberScrollState()
    val enteredTotal = splitEnteredTotal(entries)
    // Rounded half-up to cents: a total of 100.00 with 33.333 entered leaves 66.667, shown as
    // 66.67, and overpaying by 20 gives -20.00.
    val remaining = totalAmount.subtract(enteredTotal).setScale(2, RoundingMode.HALF_UP)
    val isValid = splitIsComplete(entries, totalAmount)
    val needsCustomer = !hasCustomer && splitRequiresCustomer(entries)

    // Bring the new leg into view once a leg is added or a buyer is needed.
    LaunchedEffect(legsAdded, needsCustomer) {
        // On first composition nothing has been added and no buyer is needed, so the dialog opens
        // without scrolling.
        if (legsAdded <= 0 && !needsCustomer) return@LaunchedEffect
        withFrameNanos { } // wait a frame so the grown content is measured
        newLegInView.bringIntoView()
    }

    // A short tablet window tightens the summary rows.
    val configuration = LocalConfiguration.current
    val keyboardUp = rememberKeyboardOpen()
    val summaryTight = splitSummaryTight(isTabletScreen(), configuration.screenHeightDp.dp)
    // Two panes on a tablet in landscape.
    val twoPane = splitTwoPane(
        isTabletScreen(),
        configuration.screenWidthDp > configuration.screenHeightDp,
        keyboardUp,
        summaryTight
    )
    // Log the two-pane layout once per dialog.
    var twoPaneLogged by remember { mutableStateOf(false) }
    // Keyed on twoPane, so it reruns on every toggle, and the flag keeps the message to the first
    // time two panes appear.
    LaunchedEffect(twoPane) {
        if (twoPane && !twoPaneLogged) {
            twoPaneLogged = true
            FileLogger.i(
                "SplitPayment",
                if (keyboardUp)
                    "[split] two panes: tablet landscape with the keyboard up — the legs beside the summary and buttons"
                else
                    "[split] two panes: tablet landscape on a window under ${TABLET_COMPACT_TOTALS_BELOW.toInt()}dp tall, the keyboard down — the legs whole beside the summary and buttons"
            )
        }
    }
    val spacing = splitPaneSpacing(summaryTight)
    // Has no flag, so it logs on each change of summaryTight to true, including the first
    // composition.
    LaunchedEffect(summaryTight) {
        if (summaryTight) FileLogger.i(
            "SplitPayment",
            "[split] summary rows tightened, and the two panes' spacing: a tablet window under ${TABLET_COMPACT_TOTALS_BELOW.toInt()}dp tall"
        )
    }
    val tabletScreen = isTabletScreen()

    // The focused leg and the measured places of the legs and the add action.
    var focusedLeg by remember { mutableIntStateOf(-1) }
    val places = remember { SplitLegPlaces() }
    val density = LocalDensity.current
    // In two panes, scroll the legs so the focused leg and what follows it stay in view.
    LaunchedEffect(focusedLeg, twoPane, keyboardUp) {
        // Jump instead of animating when the two panes have just appeared
        // or the keyboard has just come up in them.
        val changedPane = twoPane && (!places.twoPane ||
            (keyboardUp && !places.keyboardUp))
        // These store the previous layout for the next run, so they must be written after
        // changedPane reads them; updating them first would make changedPane always false.
        places.twoPane = twoPane
        places.keyboardUp = keyboardUp
        // The flags are written before this exit, so they stay current even when no scrolling
        // happens.
        if (!twoPane || focusedLeg < 0) return@LaunchedEffect
        withFrameNanos { } // wait a frame so the legs are measured
        // Null when the focused leg has not been measured yet, and then nothing scrolls.
        val span = places.legs[focusedLeg] ?: return@LaunchedEffect
        // The next leg's method row, or the add action after the last leg
        // when another leg can be added.
        val below = if (focusedLeg + 1 < entries.size)
            // Only the next leg's method row must fit, so its bottom is clipped: a top of 800px, a
            // bottom of 1100px and a 56dp row at density 2 give a bottom of 912px.
            places.legs[focusedLeg + 1]?.let {
                it.copy(
                    bottom = minOf(
                        it.bottom,
                        it.top + with(density) { SPLIT_LEG_METHOD_ROW.roundToPx() }
                    )
                )
            }
        else if (splitCanAddLeg(entries, hasCustomer)) places.dodaj else null
        // The offset comes from the focused span, the span below it, the viewport size and the
        // current and maximum scroll values.
        val target = splitFocusedLegScroll(
            span,
            below,
            legsScroll.viewportSize,
            legsScroll.value,
            legsScroll.maxValue
        )
        // A jump is used right after the panes appear or the keyboard rises in them, because the
        // layout has just changed; an animation is used otherwise.
        if (target != legsScroll.value) {
            if (changedPane) legsScroll.scrollTo(target) else legsScroll.animateScrollTo(target)
        }
    }
    // The summary pane's own scroll.
    val legsScrollAlt = rememberScrollState()
    // How the remainder ("Ostatak") is shown.
    val ostatak = splitOstatak(remaining, isTabletScreen())
    // Log once when the remainder is shown disabled.
    var ostatakOffLogged by remember { mutableStateOf(false) }
    // The flag keeps this message to the first time the remainder turns OFF, even if it later
    // toggles.
    LaunchedEffect(ostatak) {
        if (ostatak == SplitOstatak.OFF && !ostatakOffLogged) {
            ostatakOffLogged = true
            FileLogger.i(
                "SplitPayment",
                "[split] nothing remains: „Ostatak\" kept in place, disabled (a tablet) — the amount fields keep their width"
            )
        }
    }

    // Two panes get a wider dialog.
    FullScreenDialog(
        onDismiss,
        true,
        if (twoPane) SPLIT_TWO_PANE_MAX_WIDTH else maxWidth,
        true
    ) {
        // The panes get only the layout values, and the content below fills them.
        SplitPaymentPanes(
            twoPane = twoPane,
            paddingLarge = paddingLarge,
            paddingSmall = paddingSmall,
            paneSpacing = spacing
        ) {
            // Gets both scroll states, the shared places, the derived totals and the callbacks;
            // latestContact is passed next to contact so the content can read the newest customer.
            LegsAndCustomer(
                scroll = legsScroll,
                twoPane = twoPane,
                contactSelected = hasCustomer,
                needsCustomer = needsCustomer,
                onDismiss = onDismiss,
                uiScale = uiScale,
                onBack = onBack,
                totalAmount = totalAmount,
                enteredTotal = enteredTotal,
                remaining = remaining,
                summaryScroll = legsScrollAlt,
                summaryTight = summaryTight,
                entries = entries,
                ostatak = ostatak,
                primaryBgColor = primaryBgColor,
                newLegInView = newLegInView,
                formatIdleAmounts = tabletScreen,
                places = places,
                focusedLeg = focusedLeg,
                legsAdded = legsAdded,
                contact = selectedCustomer,
                onCustomerSelect = onCustomerSelect,
                onCustomerClear = onCustomerClear,
                buyerAttempted = buyerAttempted,
                primaryTextColor = primaryTextColor,
                isValid = isValid,
                onConfirm = onConfirm,
                latestContact = latestContact
            )
        }
    }
}
