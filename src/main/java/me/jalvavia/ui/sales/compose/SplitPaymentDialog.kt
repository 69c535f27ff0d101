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

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.legibleLine
import me.jalvavia.ui.common.paymentMethodChip
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.ui.contacts.buyerSummaryLine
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
    val latestContact = rememberUpdatedState(selectedCustomer)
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
    val entriesState = remember { mutableStateOf(listOf(SplitPaymentEntry(method, ""))) }
    val entries by entriesState
    val buyerAttemptedState = remember { mutableStateOf(false) }
    val buyerAttempted by buyerAttemptedState
    // Counts the legs added, so each new one is brought into view.
    val legsAddedState = remember { mutableIntStateOf(0) }
    val legsAdded by legsAddedState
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
                    "[split] two panes: tablet landscape on a window under ${TABLET_COMPACT_TOTALS_BELOW.value.toInt()}dp tall, the keyboard down — the legs whole beside the summary and buttons"
            )
        }
    }
    val spacing = splitPaneSpacing(summaryTight)
    // Has no flag, so it logs on each change of summaryTight to true, including the first
    // composition.
    LaunchedEffect(summaryTight) {
        if (summaryTight) FileLogger.i(
            "SplitPayment",
            "[split] summary rows tightened, and the two panes' spacing: a tablet window under ${TABLET_COMPACT_TOTALS_BELOW.value.toInt()}dp tall"
        )
    }
    val tabletScreen = isTabletScreen()

    // The focused leg and the measured places of the legs and the add action.
    val focusedLegState = remember { mutableIntStateOf(-1) }
    val focusedLeg by focusedLegState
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
            headerGap = paddingLarge,
            listGap = paddingSmall,
            paneSpacing = spacing
        ) {
            // Gets both scroll states, the shared places, the derived totals and the callbacks;
            // latestContact is passed next to contact so the content can read the newest customer.
            SplitPaymentDialogContent(
                legsScroll = legsScroll,
                twoPane = twoPane,
                hasCustomer = hasCustomer,
                needsCustomer = needsCustomer,
                onDismiss = onDismiss,
                uiScale = uiScale,
                onBack = onBack,
                totalAmount = totalAmount,
                enteredTotal = enteredTotal,
                remaining = remaining,
                summaryScroll = legsScrollAlt,
                summaryTight = summaryTight,
                paymentEntries = entriesState,
                ostatak = ostatak,
                primaryBgColor = primaryBgColor,
                newLegInView = newLegInView,
                formatIdleAmounts = tabletScreen,
                legPlaces = places,
                focusedLeg = focusedLegState,
                legsAdded = legsAddedState,
                selectedCustomer = selectedCustomer,
                onCustomerSelect = onCustomerSelect,
                onCustomerClear = onCustomerClear,
                buyerAttempted = buyerAttemptedState,
                primaryTextColor = primaryTextColor,
                isValid = isValid,
                onConfirm = onConfirm,
                currentCustomer = latestContact
            )()
        }
    }
}

/*
 * Lays out five child slots (header, summary, banner, buttons, legs) with a custom Compose measure
 * policy, either as two panes side by side or as one column. Each child is found by its layoutId,
 * measured at a fixed width and offered only the height that the children measured before it left
 * over. Every slot except the banner is required, because those lookups are asserted non-null. In
 * two-pane mode, a modifier also lets the panes grow into the frame padding.
 */
// ── Pane layout (SplitPaymentPanes) ─────────────────────────────────────────
//
// In two-pane mode the header, summary and buttons form the left pane and the
// optional banner and the legs form the right pane. Otherwise all of them are
// stacked in a single column.


/**
 * Lays the children out by their SplitPane layoutId; the content must tag each child with
 * Modifier.layoutId.
 */
@Composable
private fun SplitPaymentPanes(
    twoPane: Boolean,
    headerGap: Dp,
    listGap: Dp,
    paneSpacing: SplitPaneSpacing,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when one of the layout inputs changes.
    val policy = remember(twoPane, headerGap, listGap, paneSpacing) {
        // The order of measurement is not the order of placement: children that must stay whole
        // are measured first, and the rest get what remains.
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            // With unbounded height, every roomFor call and summaryMax become Int.MAX_VALUE, so
            // nothing is squeezed.
            val bounded = constraints.hasBoundedHeight
            // Gap below the banner, counted only when a banner is present.
            val bannerGap = 12.dp.roundToPx()
            if (twoPane) {
                val gap = SPLIT_PANE_GAP.roundToPx()
                // The left pane takes at most half of the space left after the gap. For example, a
                // 1000 px width and a 24 px gap give min(left, 488), and the right pane gets the
                // rest.
                val leftWidth = min(SPLIT_PANE_LEFT.roundToPx(), (width - gap) / 2)
                val rightWidth = width - leftWidth - gap
                val headerGapPx = paneSpacing.headerGap.roundToPx()
                val buttonsGapPx = paneSpacing.buttonsGap.roundToPx()
                // Left pane: header and buttons are measured first so the
                // summary gets only the height left over.
                val header = measurableFor(measurables, SplitPane.HEADER)!!
                    .measure(fixedWidth(leftWidth, roomFor(bounded, constraints, 0)))
                // Buttons are measured before the summary, so the summary cannot push them out of
                // the height.
                val buttons = measurableFor(measurables, SplitPane.BUTTONS)!!
                    .measure(fixedWidth(leftWidth, roomFor(bounded, constraints, header.height + headerGapPx)))
                // Only the summary is limited by both the header and the buttons; the header and
                // buttons themselves are measured against larger budgets.
                val summaryMax = if (!bounded) Int.MAX_VALUE else splitSummaryRoom(
                    constraints.maxHeight.toFloat(), header.height.toFloat(), buttons.height.toFloat(),
                    headerGapPx.toFloat(), buttonsGapPx.toFloat(),
                ).toInt()
                val summary = measurableFor(measurables, SplitPane.SUMMARY)!!
                    .measure(fixedWidth(leftWidth, summaryMax))
                val leftContentHeight = splitLeftPaneHeight(
                    header.height, summary.height, buttons.height, headerGapPx, buttonsGapPx)
                // Right pane: optional banner above the legs.
                val bannerP = measurableFor(measurables, SplitPane.BANNER)
                    ?.measure(fixedWidth(rightWidth, roomFor(bounded, constraints, 0)))
                // For example, a 40 px banner and a 12 dp gap of 24 px give bannerH 64; with no
                // banner, it is 0.
                val bannerH = (bannerP?.let { bannerGap + it.height }) ?: 0
                val legs = measurableFor(measurables, SplitPane.LEGS)!!
                    .measure(fixedWidth(rightWidth, roomFor(bounded, constraints, bannerH)))
                // The taller pane sets the height, capped at the available height.
                val height = constraints.constrainHeight(
                    splitPanesHeight(leftContentHeight, bannerH + legs.height, constraints.maxHeight))
                // The header and banner sit at the top. The buttons and legs are aligned to the
                // bottom edge of the final height, so any slack in a pane appears above them.
                layout(width, height) {
                    val rightX = leftWidth + gap
                    header.placeRelative(0, 0)
                    summary.placeRelative(0, header.height + headerGapPx)
                    buttons.placeRelative(0, height - buttons.height)
                    legs.placeRelative(rightX, height - legs.height)
                    bannerP?.placeRelative(rightX, 0)
                }
            } else {
                // Single column.
                val header = measurableFor(measurables, SplitPane.HEADER)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, 0)))
                // Used both for the measuring budget and again at placement, so both must add the
                // same gap.
                val headerBottom = header.height + headerGap.roundToPx()
                val summary = measurableFor(measurables, SplitPane.SUMMARY)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, headerBottom)))
                // listGap is reserved twice: once between the summary and the legs, and once
                // between the legs and what follows them.
                val afterSummary = headerBottom + summary.height + listGap.roundToPx() * 2
                val banner = measurableFor(measurables, SplitPane.BANNER)
                    ?.measure(fixedWidth(width, roomFor(bounded, constraints, afterSummary)))
                val afterBanner = afterSummary + (banner?.height?.plus(bannerGap) ?: 0)
                val buttons = measurableFor(measurables, SplitPane.BUTTONS)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, afterBanner)))
                // Legs are measured last and get only the room left after the banner and buttons,
                // although they are placed above both.
                val legs = measurableFor(measurables, SplitPane.LEGS)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, afterBanner + buttons.height)))
                // Matches the sum of the placements below: header, gap, summary, gap, legs, gap,
                // optional banner plus bannerGap, then buttons.
                val height = constraints.constrainHeight(afterBanner + buttons.height + legs.height)
                layout(width, height) {
                    header.placeRelative(0, 0)
                    var y = header.height + headerGap.roundToPx()
                    summary.placeRelative(0, y)
                    y += summary.height + listGap.roundToPx()
                    legs.placeRelative(0, y)
                    y += legs.height + listGap.roundToPx()
                    if (banner != null) {
                        banner.placeRelative(0, y)
                        y += banner.height + bannerGap
                    }
                    buttons.placeRelative(0, y)
                }
            }
        }
    }
    // In two-pane mode the panes reach into the part of the frame padding that
    // the pane spacing does not cover.
    val frame = if (twoPane) Modifier.intoFramePadding(
        SPLIT_FRAME_PADDING_TOP - paneSpacing.top,
        SPLIT_FRAME_PADDING_BOTTOM - paneSpacing.bottom) else Modifier
    // fillMaxWidth makes maxWidth the full available width, which the policy uses as its width.
    Layout(content = content, modifier = Modifier.fillMaxWidth().then(frame), measurePolicy = policy)
}

// Finds the child whose layoutId is [pane], if any.
private fun measurableFor(measurables: List<Measurable>, pane: SplitPane): Measurable? =
    measurables.firstOrNull { it.layoutId == pane }

// Height left below [used] px, or unbounded when the constraints are unbounded.
private fun roomFor(bounded: Boolean, constraints: Constraints, used: Int): Int =
    if (!bounded) Int.MAX_VALUE else (constraints.maxHeight - used).coerceAtLeast(0)

/**
 * minHeight stays 0, so a child may be shorter than the offered height but never narrower or
 * wider.
 */
private fun fixedWidth(width: Int, height: Int): Constraints =
    Constraints(minWidth = width, maxWidth = width, maxHeight = height)

// Lets the content grow into the frame padding: measures it [top] + [bottom]
// taller, reports that much less height and places it shifted up by [top].
// Non-positive values leave the modifier unchanged.
private fun Modifier.intoFramePadding(top: Dp, bottom: Dp): Modifier {
    // When only one side is positive, the other is coerced to 0 px below.
    if (top <= 0.dp && bottom <= 0.dp) return this
    return layout { measurable, constraints ->
        val topPx = top.roundToPx().coerceAtLeast(0)
        // For example, with top 8 dp and bottom 4 dp at density 2, topPx is 16 and padPx is 24.
        val padPx = topPx + bottom.roundToPx().coerceAtLeast(0)
        val child = measurable.measure(
            if (!constraints.hasBoundedHeight) constraints
            else constraints.copy(maxHeight = constraints.maxHeight + padPx))
        // A child measured 24 px taller reports its height minus that padding, so the parent sees
        // the original size while the child draws 16 px above it.
        layout(child.width, constraints.constrainHeight(child.height - padPx)) {
            child.place(0, -topPx)
        }
    }
}

/** Height of the two panes: the taller one, capped at [maxHeight]. */
fun splitPanesHeight(left: Int, right: Int, maxHeight: Int): Int =
    min(max(left, right), maxHeight)

/**
 * True only on a tablet. For other devices tabletTotalsCompact is not called at all.
 */
fun splitSummaryTight(tablet: Boolean, screenHeight: Dp): Boolean =
    tablet && tabletTotalsCompact(screenHeight)

/**
 * Frame padding that two-pane mode partly reclaims: the amount by which it exceeds paneSpacing.top
 * becomes the top overflow in intoFramePadding.
 */
val SPLIT_FRAME_PADDING_TOP = 20.dp
/**
 * Likewise, the amount by which this exceeds paneSpacing.bottom becomes the bottom overflow.
 */
val SPLIT_FRAME_PADDING_BOTTOM = 16.dp

/*
 * Computes layout geometry for a split-payment pane. It holds two spacing sets, fixed header and
 * button heights, and a tight summary height, which together give the slack left for the summary
 * under a height cap. splitSummarySlack removes the top and bottom padding from the cap, passes
 * the rest to splitSummaryRoom, then subtracts the summary height. splitFocusedLegScroll picks a
 * scroll offset that keeps the focused leg visible, and splitCanAddLeg caps how many legs may be
 * added.
 */
// top=20dp, headerGap=10dp, buttonsGap=10dp, bottom=30dp
private val SPLIT_PANE_SPACING = SplitPaneSpacing(
    top = 20.dp, headerGap = 10.dp, buttonsGap = 10.dp, bottom = 30.dp
)

// top=10dp, headerGap=5dp, buttonsGap=5dp, bottom=15dp
private val SPLIT_PANE_SPACING_TIGHT = SplitPaneSpacing(
    top = 10.dp, headerGap = 5.dp, buttonsGap = 5.dp, bottom = 15.dp
)

val SPLIT_HEADER_HEIGHT = 16f + 36f + 4f
/**
 * Two payment rows stacked with 16 between them.
 */
val SPLIT_BUTTONS_HEIGHT = PAYMENT_ROW_HEIGHT + 16f + PAYMENT_ROW_HEIGHT
/**
 * In tight mode the summary is one payment row tall.
 */
private val SPLIT_SUMMARY_TIGHT_HEIGHT = PAYMENT_ROW_HEIGHT

/** Height of one payment row (a method card or a summary row), in dp. */
internal const val PAYMENT_ROW_HEIGHT = 48f

internal fun splitPaneSpacing(tight: Boolean): SplitPaneSpacing =
    if (tight) SPLIT_PANE_SPACING_TIGHT else SPLIT_PANE_SPACING

// Room left in the summary slice once the header, the buttons, and the gaps around them are taken.
fun splitSummaryRoom(panes: Float, header: Float, buttons: Float, headerGap: Float, buttonsGap: Float): Float =
    maxOf(0f, panes - header - headerGap - buttonsGap - buttons)

/**
 * How much the summary slice may grow before the pane renders taller than its cap (negative when it
 * already overflows).
 */
internal fun splitSummarySlack(
    cap: Float,
    spacing: SplitPaneSpacing,
    header: Float = SPLIT_HEADER_HEIGHT,
    summary: Float = SPLIT_SUMMARY_TIGHT_HEIGHT,
    buttons: Float = SPLIT_BUTTONS_HEIGHT
): Float = splitSummaryRoom(
    cap - spacing.top.value - spacing.bottom.value, header, buttons,
    spacing.headerGap.value, spacing.buttonsGap.value
) - summary

/**
 * Keeps the focused leg in view, together with the following leg when both fit in the viewport;
 * when they don't fit, the focused leg's top wins.
 */
internal fun splitFocusedLegScroll(
    leg: SplitSpan, next: SplitSpan?, viewport: Int, scroll: Int, maxScroll: Int
): Int {
    // A zero or negative viewport leaves the scroll unchanged.
    if (viewport <= 0) return scroll
    val target = if (next != null && next.bottom - leg.top <= viewport) next.bottom else leg.bottom
    val nextScroll = when {
        leg.top < scroll -> leg.top
        // Example: leg 100..180, next bottom 260, viewport 200, scroll 0 gives target 260, then
        // minOf(60, 100) = 60.
        target > scroll + viewport -> minOf(target - viewport, leg.top)
        else -> scroll
    }
    // A negative maxScroll is treated as 0, so the result is never negative.
    return nextScroll.coerceIn(0, maxScroll.coerceAtLeast(0))
}

/**
 * Vertical span from the top in the parent to the top plus the height, in whole pixels.
 */
internal fun LayoutCoordinates.splitSpanOf() =
    positionInParent().y.toInt().let { SplitSpan(it, it + size.height) }

/** Whether another payment leg may be added. */
internal fun splitCanAddLeg(entries: List<SplitPaymentEntry>, hasCustomer: Boolean): Boolean {
    // Five legs is a hard cap, even when unused methods remain.
    if (entries.size >= 5) return false
    // Another leg is possible only while some allowed method is not used by any leg yet.
    return getAllowedSplitPaymentMethods(hasCustomer).any { method -> entries.none { it.method == method } }
}

/*
 * Draws a full-width buyer banner with three states: a contact is chosen, no contact and marked,
 * or no contact and unmarked. Each state sets the surface color, leading icon, text and action
 * button. The composable keeps no state of its own. The caller supplies the contact and the marked
 * flag, and is told through onCustomerSelect and onCustomerClear when the user wants to change the
 * buyer. The banner shows a new state only when the caller recomposes it with new values.
 */
/**
 * Every `when` and `if` below checks contact before marked, so a non-null contact always wins and
 * marked only matters while no contact is set.
 */
@Composable
internal fun SplitBuyerBanner(
    contact: Contact?,
    marked: Boolean,
    accent: Color,
    onCustomerSelect: () -> Unit,
    onCustomerClear: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = when {
            // The accent at 12% alpha is composited over the surface color, which gives an opaque,
            // lightly tinted background that stays the same whatever lies behind the banner.
            contact != null -> accent.copy(alpha = 0.12f).compositeOver(scheme.surface)
            // This color is left translucent, unlike the contact case, so whatever is drawn behind
            // the Surface shows through the error tint.
            marked -> scheme.errorContainer.copy(alpha = 0.3f)
            else -> scheme.surfaceVariant
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 8.dp, top = 4.dp, bottom = 4.dp)
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The warning icon appears only for marked with no contact, the same rule that picks
            // the error colors.
            Icon(
                imageVector = if (marked && contact == null) AppIcons.warning else AppIcons.person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    contact != null -> legibleLine(accent, scheme.surface)
                    marked -> scheme.error
                    else -> scheme.onSurfaceVariant
                }
            )
            if (contact != null) {
                // weight(1f) gives the text column all the width left after the icon and the clear
                // button. With one line and an ellipsis, a long name is cut short instead of
                // pushing the clear button out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = contact.name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = scheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    val summary = buyerSummaryLine(contact)
                    // The summary Text is skipped when it is empty, so a contact with no summary
                    // shows just the name line.
                    if (summary.isNotEmpty()) {
                        Text(
                            text = summary,
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Pressing the clear button only reports the click; the banner keeps showing the
                // contact until the caller passes null.
                IconButton(
                    onClick = onCustomerClear,
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = AppIcons.close,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = scheme.onSurfaceVariant
                    )
                }
            } else {
                // The weighted text takes the free width and wraps to two lines at most, so the
                // select button keeps its place at the end.
                Text(
                    text = "Potreban je kupac",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (marked) fieldErrorText() else scheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Both button variants share this padding, so switching marked changes only their
                // look, not their size.
                val btnPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                if (marked) {
                    Button(
                        onClick = onCustomerSelect,
                        colors = ButtonDefaults.buttonColors(containerColor = scheme.error),
                        contentPadding = btnPadding
                    ) {
                        SelectBuyerLabel()
                    }
                } else {
                    OutlinedButton(
                        onClick = onCustomerSelect,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = scheme.onSurface),
                        border = BorderStroke(1.dp, scheme.outline),
                        contentPadding = btnPadding
                    ) {
                        SelectBuyerLabel()
                    }
                }
            }
        }
    }
}

/**
 * The label emits an icon, a spacer and text with no Row of its own. They sit side by side only
 * because Button and OutlinedButton give their content a RowScope. Placed in another parent, they
 * would follow that parent's layout.
 */
@Composable
private fun SelectBuyerLabel() {
    Icon(AppIcons.personAdd, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Odaberi", style = MaterialTheme.typography.labelSmall)
}

/*
 * Draws one labelled summary row in which the label's look is fixed by the theme and the value's
 * style, weight and colour are all chosen by the caller.
 */
// A full-width row with the label on the left and the styled value on the right.
@Composable
internal fun SplitSummaryRow(
    label: String,
    value: String,
    valueStyle: TextStyle,
    valueWeight: FontWeight,
    valueColor: Color,
    centred: Boolean,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pushes the two texts to opposite edges. When centred is false, Top alignment
    // keeps a shorter text level with the first line of a taller one.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = if (centred) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The label always takes the muted theme colour and bodyMedium, so labels match across
        // rows.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Compose lets the explicit colour and fontWeight override those inside valueStyle.
        Text(
            text = value,
            color = valueColor,
            fontWeight = valueWeight,
            style = valueStyle,
        )
    }
}

/*
 * Renders one leg of a split payment as a card, with a read-only dropdown that picks the payment
 * method and an amount field beside optional remove and fill-remaining buttons. The card stores no
 * payment data of its own. Method picks and filtered amount text go up through onMethodChange and
 * onAmountChange, and the parent sends the updated entry back in. Local state covers only whether
 * the menu is open, whether the amount field has focus, the measured trigger width, and the
 * TextFieldValue being edited. Focus changes switch which text splitAmountShown returns and are
 * also reported to the parent.
 */
/**
 * Passing null for onRemove or onFillRemaining hides that button entirely. The accent default is
 * read from the theme at the call site.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SplitPaymentEntryCard(
    entry: SplitPaymentEntry,
    availableMethods: List<PaymentMethod>,
    onMethodChange: (PaymentMethod) -> Unit,
    onAmountChange: (String) -> Unit,
    onRemove: (() -> Unit)?,
    onFillRemaining: (() -> Unit)?,
    fillRemainingEnabled: Boolean = true,
    accent: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    // Formatira prikazani iznos dok polje nema fokus.
    formatIdleAmount: Boolean = false,
    // Notifikuje parent-a kad amount field dobije/izgubi fokus. Default no-op.
    onAmountFocusChanged: (Boolean) -> Unit = {},
) {
    // Drives both the menu and the trailing arrow icon. It is reset to false on dismiss and after
    // a pick, so the menu always closes once a method is chosen.
    var methodExpanded by remember { mutableStateOf(false) }
    // Praćenje fokusa amount polja.
    var amountFocused by remember { mutableStateOf(false) }

    // fillMaxWidth is chained onto the caller's modifier, so the card spans the full width
    // whatever modifier is passed.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        shape = MaterialTheme.shapes.medium,
    ) {
        // Dva reda: method dropdown + remove X (red 1), amount + fill dugme (red 2).
        // Amount dominira sa weight(1f), dugmad ostaju fiksne širine.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SPLIT_LEG_PADDING_H, vertical = SPLIT_LEG_PADDING_V),
            verticalArrangement = Arrangement.spacedBy(SPLIT_LEG_ROW_GAP),
        ) {
            // Red 1: method dropdown (fill) + X dugme za uklanjanje
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Širina trigger polja — preuzima je meni da se poklope.
                var menuWidthPx by remember { mutableIntStateOf(0) }
                // Captured outside the menu lambda so menuWidthPx can be converted to dp inside
                // it. menuWidthPx stays 0 until the trigger has been measured once.
                val density = LocalDensity.current
                // weight(1f) gives the dropdown all the row width left after the optional X
                // button.
                ExposedDropdownMenuBox(
                    expanded = methodExpanded,
                    onExpandedChange = { methodExpanded = it },
                    modifier = Modifier.weight(1f),
                ) {
                    // Read-only with a no-op onValueChange, so the only interaction is opening the
                    // menu through menuAnchor. onSizeChanged records the pixel width on every
                    // layout so the menu items can match it.
                    OutlinedTextField(
                        value = entry.method.displayName,
                        onValueChange = {},
                        readOnly = true,
                        label = null,
                        singleLine = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = methodExpanded)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor()
                            .onSizeChanged { menuWidthPx = it.width },
                        textStyle = MaterialTheme.typography.titleMedium,
                    )
                    // menuWidthDp is computed from the last measured trigger width. For example,
                    // 720 px at density 2.0 gives 360.dp for each item.
                    ExposedDropdownMenu(
                        expanded = methodExpanded,
                        onDismissRequest = { methodExpanded = false },
                    ) {
                        // Svaka opcija u sopstvenom Box-u, tekst centriran.
                        // menuWidthPx capuje menu na širinu trigger-a.
                        val menuWidthDp = with(density) { menuWidthPx.toDp() }
                        // Items appear in the order of availableMethods. An empty list opens a
                        // menu with no options.
                        availableMethods.forEach { method ->
                            DropdownMenuItem(
                                modifier = Modifier.then(
                                    if (menuWidthDp > 0.dp) {
                                        // The width is set per item rather than on the menu, so
                                        // each row matches the trigger. While the width is still
                                        // 0.dp, items keep their default width.
                                        Modifier.width(menuWidthDp)
                                    } else Modifier,
                                ),
                                text = {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(48.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Each option's label is built from the method and the
                                        // provider's strings. It is drawn in accent when it equals
                                        // the current entry.method (by ==), otherwise in
                                        // Color.Unspecified, which inherits the default color.
                                        Text(
                                            text = method.displayName,
                                            color = if (method == entry.method) accent else Color.Unspecified,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                },
                                onClick = {
                                    onMethodChange(method)
                                    methodExpanded = false
                                },
                            )
                        }
                    }
                }

                // Remove (X) dugme u redu 1.
                if (onRemove != null) {
                    // onRemove is passed straight through as the click handler. The card removes
                    // nothing itself; the parent must drop the entry.
                    IconButton(onClick = onRemove) {
                        // The content description gives screen readers a label for the icon-only
                        // button.
                        Icon(Icons.Default.Close, contentDescription = "Ukloni način plaćanja")
                    }
                }
            }

            // Red 2: amount polje (dominira širinom) + fill dugme (compact).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Prikazani tekst dolazi iz splitAmountShown; vrednost u entry-ju
                // se ne menja prikazom.
                val shown = splitAmountShown(entry.amount, amountFocused, formatIdleAmount)
                // There are no remember keys, so this TextFieldValue is created once, with the
                // caret at the end of the initial shown text. After that it is only replaced
                // through onValueChange and the SideEffect below.
                val amountFieldValue = remember {
                    mutableStateOf(
                        TextFieldValue(shown, selection = TextRange(shown.length)),
                    )
                }
                // Recomputed on every recomposition from the remembered value and the current
                // shown text. This lets changes to entry.amount, or a focus-driven format switch,
                // reach the field without resetting the state the field holds.
                val fieldValue = splitAmountFieldValue(amountFieldValue.value, shown)
                // Writes the combined value back only after composition succeeds, rather than
                // writing state during composition. The next recomposition then starts from what
                // was actually displayed.
                SideEffect {
                    amountFieldValue.value = fieldValue
                }
                // The raw TextFieldValue, including the typed cursor and selection, is kept
                // locally. Only the filtered text goes up, so entry.amount can differ from the raw
                // text until shown catches up.
                SplitAmountField(
                    value = fieldValue,
                    onValueChange = { new ->
                        amountFieldValue.value = new
                        onAmountChange(new.text.filterDecimalAmount())
                    },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { state ->
                            amountFocused = state.isFocused
                            // Updating amountFocused recomputes shown on the next composition, so
                            // when formatIdleAmount is true the text changes form as the field
                            // gains or loses focus. The parent receives the same flag.
                            onAmountFocusChanged(state.isFocused)
                        },
                    accessibilityLabel = "Iznos",
                    placeholder = "0,00",
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    trailing = { Text("€") },
                )

                // A null callback hides the button, while fillRemainingEnabled only disables it.
                if (onFillRemaining != null) {
                    // When fillRemainingEnabled flips, the key discards the button and builds a
                    // new one, so no remembered state inside the button carries across the toggle.
                    key(fillRemainingEnabled) {
                        // The 48.dp height matches the height of the menu option boxes. The click
                        // is forwarded unchanged, so the parent decides what amount "Ostatak"
                        // fills in.
                        FilledTonalButton(
                            onClick = onFillRemaining,
                            modifier = Modifier.height(48.dp),
                            enabled = fillRemainingEnabled,
                            shape = MaterialTheme.shapes.medium,
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) {
                            // maxLines = 1 keeps the label on one line while the weighted amount
                            // field takes the rest of the row.
                            Text(
                                text = "Ostatak",
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Provides the amount field and payment-method helpers for a split-payment dialog.
 * SplitAmountField draws a BasicTextField inside the outlined text-field decoration and container,
 * and one remembered interaction source ties focus to the border color. getAvailableMethods builds
 * on getAllowedSplitPaymentMethods so each split entry can pick any selectable method except SPLIT
 * and except methods other entries already use. The label, icon and color helpers resolve a
 * method's display data from PaymentMethod and paymentMethodChip.
 */
/**
 * Single-line amount input: a [BasicTextField] drawn with the outlined
 * text field decoration, a placeholder and a trailing slot. Pressing Done
 * clears focus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SplitAmountField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    accessibilityLabel: String,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    trailing: @Composable () -> Unit
) {
    // Every container color is the surface color, so the field's background is the same in every
    // state and only the border changes.
    val colorScheme = MaterialTheme.colorScheme
    // The same remembered source is passed to BasicTextField, DecorationBox and Container, so
    // focus on the input drives the border color; a new source on each recomposition would lose
    // that state.
    val interactionSource = remember { MutableInteractionSource() }
    // Read here during composition because the onDone lambda runs later, outside composition,
    // where CompositionLocals cannot be read.
    val focusManager = LocalFocusManager.current
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = colorScheme.surface,
        unfocusedContainerColor = colorScheme.surface,
        disabledContainerColor = colorScheme.surface,
        errorContainerColor = colorScheme.surface,
        focusedBorderColor = colorScheme.primary,
        unfocusedBorderColor = AtlasFormColors.fieldBorder,
        disabledBorderColor = AtlasFormColors.fieldBorder,
        errorBorderColor = colorScheme.error,
        focusedPlaceholderColor = AtlasFormColors.placeholder,
        unfocusedPlaceholderColor = AtlasFormColors.placeholder
    )
    // The input text and the placeholder both use this style, so the placeholder sits where typed
    // text will appear.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = colorScheme.onSurface)

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(
            onDone = {
                defaultKeyboardAction(ImeAction.Done)
                focusManager.clearFocus()
            }
        ),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.semantics { contentDescription = accessibilityLabel },
                propagateMinConstraints = true
            ) {
                // The decoration gets value.text to decide whether the field is empty and the
                // placeholder shows. Its singleLine and visual transformation match the
                // BasicTextField. The surrounding Box propagates the 48dp minimum height down to
                // it.
                OutlinedTextFieldDefaults.DecorationBox(
                    value = value.text,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = false,
                    placeholder = {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = AtlasFormColors.placeholder,
                            maxLines = 1
                        )
                    },
                    trailingIcon = trailing,
                    colors = colors,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    container = {
                        OutlinedTextFieldDefaults.Container(
                            enabled = true,
                            isError = false,
                            interactionSource = interactionSource,
                            colors = colors
                        )
                    }
                )
            }
        }
    )
}

/**
 * Keeps the order of selectablePaymentMethods and drops only SPLIT, so a split entry can never be
 * another split.
 */
fun getAllowedSplitPaymentMethods(hasCustomer: Boolean): List<PaymentMethod> =
    PaymentMethod.getSelectablePaymentMethods().filter { method ->
        method != PaymentMethod.SPLIT
    }

/**
 * True when at least one entry's method requires a customer; an empty list gives false.
 */
private fun splitRequiresCustomer(entries: List<SplitPaymentEntry>): Boolean =
    entries.any { entry -> entry.method.requiresCustomer }

/**
 * Builds the method choices for one entry's picker so that no method is used by two entries;
 * currentIndex must be a valid index into entries.
 */
internal fun getAvailableMethods(
    entries: List<SplitPaymentEntry>,
    currentIndex: Int,
    hasCustomer: Boolean
): List<PaymentMethod> {
    val allowed = getAllowedSplitPaymentMethods(hasCustomer)
    // takeIf yields null at currentIndex, so mapIndexedNotNull leaves out the current entry's own
    // method and collects only the others.
    val otherMethods = entries
        .mapIndexedNotNull { entryIndex, entry -> entry.method.takeIf { entryIndex != currentIndex } }
    // Example: entries using methods A and B with currentIndex 1 give otherMethods [A]; A is
    // removed and B stays, so the current choice remains selectable.
    return allowed.filter { method ->
        method !in otherMethods || method == entries[currentIndex].method
    }
}

internal fun getPaymentMethodLabel(method: PaymentMethod): String {
    return method.displayName
}

@Composable
internal fun getPaymentMethodIcon(method: PaymentMethod): ImageVector {
    // The icon comes from the chip data for the method.
    return paymentMethodChip(method).icon
}

@Composable
internal fun getPaymentMethodColor(method: PaymentMethod): Color {
    // Taken from the same paymentMethodChip lookup as the icon, so a method's icon and its color
    // always come from one chip entry.
    return paymentMethodChip(method).iconColor
}

/*
 * Pure helpers behind a split-payment dialog: they edit the amount text, work out what is left to
 * pay, decide whether a split can be confirmed, build invoice payment items, and pick the layout.
 * A keystroke goes through splitAmountEdit, which validates it with normaliseSplitAmountInput and
 * the SPLIT_AMOUNT_INPUT pattern. The amount is stored with a dot and displayed with a comma, and
 * splitAmountShown and splitAmountFieldValue decide the text an idle or focused field holds.
 * splitEnteredTotal adds up the legs for splitFillRemaining, splitIsComplete and
 * splitConfirmDecision, and splitPaymentItems maps each method to its API string. Nothing here
 * keeps state: every function returns a new value from its arguments.
 */

/**
 * The when has no else branch, so a new PaymentMethod value must get an API string here before
 * this compiles.
 */
private fun paymentMethodToApiType(method: PaymentMethod): String = when (method) {
    // A leg marked SPLIT is sent as the same type as cash.
    PaymentMethod.CASH, PaymentMethod.SPLIT -> "BANKNOTE"
    PaymentMethod.CARD -> "CARD"
    PaymentMethod.WIRE_TRANSFER -> "ACCOUNT"
    PaymentMethod.BUSINESS_CARD -> "BUSINESSCARD"
    // CASH_INVOICE and OTHER_CASH both send OTHER-CASH.
    PaymentMethod.CASH_INVOICE, PaymentMethod.OTHER_CASH -> "OTHER-CASH"
    PaymentMethod.VOUCHER -> "SVOUCHER"
    PaymentMethod.ORDER -> "ORDER"
    PaymentMethod.COMPANY -> "COMPANY"
    PaymentMethod.FACTORING -> "FACTORING"
    PaymentMethod.OTHER -> "OTHER"
}

/**
 * A typed split amount normalised for the domain: a bare number with a dot, ready for
 * BigDecimal and the payment entry. Blank normalises to blank (a leg is simply empty);
 * anything that is not a single number normalises to null.
 */
internal fun normaliseSplitAmountInput(typed: String): String? = when {
    // An empty field is accepted as "", not rejected, so a leg can be cleared.
    typed.isEmpty() -> ""
    // The pattern must match the whole string: "12,5" becomes "12.5" and "12," becomes "12.". A
    // lone "," becomes ".", which later parses as nothing and counts as zero. "1.2.3" and "-5"
    // return null.
    SPLIT_AMOUNT_INPUT.matches(typed) -> typed.replace(',', '.')
    else -> null
}

/**
 * The typed amount kept to a number: digits, one separator (stored as a dot) and at most two
 * decimals; everything else is dropped.
 */
private fun String.filterDecimalAmount(): String {
    val kept = StringBuilder()
    var separator = false
    var decimals = 0
    for (c in this) {
        when {
            c.isDigit() && !separator -> kept.append(c)
            c.isDigit() && decimals < 2 -> { kept.append(c); decimals++ }
            (c == ',' || c == '.') && !separator -> { separator = true; kept.append('.') }
        }
    }
    return kept.toString()
}

/** The displayed form of an amount: "." is shown as ",". */
internal fun splitAmountForDisplay(amount: String): String = amount.replace('.', ',')

/**
 * What an amount field SHOWS. While it is focused, or while idle formatting is off, it
 * shows exactly what was typed. Otherwise it shows the figure rounded to two places.
 * Shows "." as ",".
 */
internal fun splitAmountShown(amount: String, focused: Boolean, formatIdle: Boolean): String {
    // Typed text is left alone while editing, so rounding never fights the cursor.
    if (focused || !formatIdle) return splitAmountForDisplay(amount)
    // Blank, and anything that is not really a number, is left exactly as it was.
    val parsed = amount.toBigDecimalOrNull() ?: return splitAmountForDisplay(amount)
    // HALF_UP to two places: "12.5" shows as "12,50" and "0.125" as "0,13".
    return splitAmountForDisplay(parsed.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
}

/**
 * The field value to HOLD next. While the shown string has not moved this returns `held`
 * untouched, so the cursor and selection are kept.
 */
internal fun splitAmountFieldValue(held: TextFieldValue, shown: String): TextFieldValue =
    if (held.text != shown) TextFieldValue(shown, TextRange(shown.length)) else held

/**
 * One amount keystroke. An unchanged text (e.g. a cursor move) keeps the typed value with
 * no new figure; a rejected input keeps the current value with no figure.
 */
internal fun splitAmountEdit(current: TextFieldValue, typed: TextFieldValue): SplitAmountEdit {
    // A cursor or selection change only: the typed selection is kept, and the null figure tells
    // the caller not to update the amount.
    if (typed.text == current.text) return SplitAmountEdit(typed, null)
    // A rejected keystroke returns the old value, text and cursor, so the character simply does
    // not appear.
    val value = normaliseSplitAmountInput(typed.text) ?: return SplitAmountEdit(current, null)
    // Normalising and displaying only swap "," and ".", so the text length is unchanged and the
    // typed selection stays valid. For example, "3.5" is shown as "3,5" and the figure is "3.5".
    return SplitAmountEdit(typed.copy(text = splitAmountForDisplay(value)), value)
}

/** What the remaining line is showing right now. */
internal fun splitOstatak(remaining: BigDecimal, keepInPlace: Boolean): SplitOstatak = when {
    // Only a positive remainder turns the line on. Zero and an overpaid split both fall through.
    remaining.signum() > 0 -> SplitOstatak.ON
    keepInPlace -> SplitOstatak.OFF
    // Nothing left to split and the line is not kept in place.
    else -> SplitOstatak.HIDDEN
}

/**
 * Fill a leg with whatever is left unpaid. Exact decimal math — never floats — and
 * nothing at all when there is nothing left, so a completed split is never disturbed
 * by a stray tap.
 */
internal fun splitFillRemaining(
    entries: List<SplitPaymentEntry>,
    index: Int,
    total: BigDecimal,
): List<SplitPaymentEntry> {
    // Legs that do not parse count as zero. With a total of 100 and legs "30" and "", the
    // remaining amount is 70.00.
    val remaining = total.subtract(splitEnteredTotal(entries)).setScale(2, java.math.RoundingMode.HALF_UP)
    // The same list instance comes back unchanged when the split is paid or overpaid, or when the
    // index is out of range.
    if (remaining.signum() <= 0 || index !in entries.indices) return entries
    val selected = entries[index]
    // The remainder is added to the leg's own amount rather than replacing it. Filling the "30"
    // leg above gives 100.00.
    val current = selected.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val combined = current.add(remaining).setScale(2, java.math.RoundingMode.HALF_UP)
    // The copy leaves the caller's list untouched.
    val next = entries.toMutableList()
    // toPlainString keeps the amount out of scientific notation.
    next[index] = selected.copy(amount = combined.toPlainString())
    return next
}

/**
 * Total entered so far across all split legs.
 */
internal fun splitEnteredTotal(entries: List<SplitPaymentEntry>): BigDecimal {
    // Blank or non-numeric legs add zero. The sum keeps its full scale, and callers round it.
    return entries.fold(BigDecimal.ZERO) { acc, e ->
        acc + (e.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    }
}

/**
 * Whether this split can be confirmed: every leg has been given a positive amount and
 * the legs sum to the total.
 */
internal fun splitIsComplete(
    entries: List<SplitPaymentEntry>,
    total: BigDecimal
): Boolean {
    // Rounding comes before the zero test. A total of 10 with legs "5" and "4.996" leaves 0.004,
    // which rounds to 0.00 and counts as paid.
    val remaining = total.subtract(splitEnteredTotal(entries)).setScale(2, java.math.RoundingMode.HALF_UP)
    // signum is used because after setScale the value is 0.00, which equals() would not match
    // against BigDecimal.ZERO.
    val remainingIsZero = remaining.signum() == 0
    // A blank or zero leg blocks confirming even when the other legs cover the total. An empty
    // list passes this check, so remaining alone decides.
    val allLegsPositive = entries.all { (it.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO) > BigDecimal.ZERO }
    return remainingIsZero && allLegsPositive
}

/**
 * Confirm decision: an incomplete split is never confirmed; a split whose legs require a
 * customer asks the operator to mark one first when none is set.
 */
internal fun splitConfirmDecision(
    entries: List<SplitPaymentEntry>,
    total: BigDecimal,
    hasCustomer: Boolean
): SplitConfirm = when {
    // Completeness is checked first, so an incomplete split never reaches the customer check.
    !splitIsComplete(entries, total) -> SplitConfirm.NOT_READY
    // The legs are asked whether they need a customer only when none is set.
    !hasCustomer && splitRequiresCustomer(entries) -> SplitConfirm.MARK_KUPAC
    else -> SplitConfirm.SEND
}

/** Convert the leg entries to payment items for the invoice request. */
internal fun splitPaymentItems(entries: List<SplitPaymentEntry>): List<InvoiceRequest.PaymentItem> =
    entries.map { entry ->
        InvoiceRequest.PaymentItem(
            paymentMethodToApiType(entry.method),
            BigDecimal(entry.amount)
        )
    }

/** Height of the left pane: header, summary and buttons with their gaps. */
internal fun splitLeftPaneHeight(header: Int, summary: Int, buttons: Int, gap: Int, buttonsGap: Int): Int =
    header + gap + summary + buttonsGap + buttons

/** Two panes only on a landscape tablet while the keyboard is up or the window is short. */
internal fun splitTwoPane(tablet: Boolean, landscape: Boolean, keyboardUp: Boolean, shortWindow: Boolean): Boolean =
    tablet && landscape && (keyboardUp || shortWindow)

// A leg amount is a number: rejecting a second separator keeps "1.2.3" out of BigDecimal.
private val SPLIT_AMOUNT_INPUT: Regex = Regex("[0-9]*([.,][0-9]*)?")
