package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.math.BigDecimal

import me.jalvavia.R
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.log.FileLogger

private const val TAG = "PaymentMethodDialog"

const val AVANS_WIRE_ONLY_HINT = "Avans se plaća samo virmanom."

private const val SELECTED_CARD_TINT_ALPHA = 0.12f

private const val DISABLED_CARD_ALPHA = 0.38f

private const val PEEK_MIN = 0.20f
private const val PEEK_MAX = 0.33f

private const val ONE_LINE_FLOOR = 0.875f

private const val SUBTITLE_LINE = 16f / 12f // Typography.bodySmall line height, as a fraction of its font size
private const val SUBTITLED_NAME_LINE = 20f / 16f

// Gap between the invoice-type switch and the method list on tablets, before uiScale.
val DETALJI_TABLET_SWITCH_GAP = 16.dp

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PaymentMethodSelectionDialog(
    totalAmount: BigDecimal,
    onConfirm: (InvoiceType, PaymentMethod) -> Unit,
    onDismiss: () -> Unit,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    buttonColors: SettingsManager.ButtonColors = SettingsManager.ButtonColors(),
    initialInvoiceType: InvoiceType = InvoiceType.INVOICE,
    initialPaymentMethod: PaymentMethod? = null,
    cashAndCardOnScreen: Boolean = false
) {
    // The list is rebuilt only when cashAndCardOnScreen changes.
    val methods = remember(cashAndCardOnScreen) { detaljiRacunaMethods(cashAndCardOnScreen) }

    // When cashAndCardOnScreen is true, PaymentMethod.CASH and PaymentMethod.CARD
    // are available in the payment panel itself (GOTOVINA/KARTICA).
    LaunchedEffect(cashAndCardOnScreen) {
        // Keyed on the flag, so this logs once per change to true, not on every recomposition.
        if (cashAndCardOnScreen)
            FileLogger.i(
                TAG,
                "[pay-methods] Gotovina and Kartica left out of Detalji računa: the screen has " +
                    "its own GOTOVINA / KARTICA buttons (tablet layout)"
            )
    }

    // remember has no key, so later changes to the initial arguments don't reset the selection.
    var selectedInvoiceType by remember { mutableStateOf(initialInvoiceType) }

    // AVANS is always paid by WIRE_TRANSFER; otherwise the initial method is kept only
    // if it is allowed for the invoice type and offered in this list.
    var selectedPaymentMethod by remember {
        mutableStateOf<PaymentMethod?>(
            when {
                // AVANS forces WIRE_TRANSFER whatever initialPaymentMethod says.
                initialInvoiceType == InvoiceType.ADVANCE -> PaymentMethod.WIRE_TRANSFER
                initialPaymentMethod != null &&
                    initialInvoiceType.isPaymentMethodAllowed(initialPaymentMethod) &&
                    initialPaymentMethod in methods -> initialPaymentMethod

                else -> null
            }
        )
    }

    // Method chosen before switching to AVANS, restored when switching back.
    var methodBeforeAvans by remember { mutableStateOf<PaymentMethod?>(null) }

    val methodListScroll = rememberScrollState()
    var scrollBeforeAvans by remember { mutableIntStateOf(0) }

    // Counts switches away from AVANS; each one restores the earlier list scroll position.
    var avansLeft by remember { mutableIntStateOf(0) }

    // Colours stored in settings override the theme; null falls back to the theme colours.
    val primaryBg = buttonColors.primaryBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    val primaryText = buttonColors.primaryText?.let { Color(it) } ?: MaterialTheme.colorScheme.onPrimary

    // Spacing scales linearly: uiScale 1.5 gives 18 dp spacing and a 12 dp card gap.
    val smallSpacing = (12 * uiScale).dp
    val cardGap = (8 * uiScale).dp

    FullScreenDialog(onDismiss, true, maxWidth, true) {
        PaymentDialogHeader(
            stringResource(R.string.invoice_details_title),
            onDismiss,
            uiScale,
            totalAmount
        )

        Spacer(modifier = Modifier.height(smallSpacing))

        InvoiceTypeSegments(
            selectedInvoiceType,
            { newType ->
                if (newType == InvoiceType.ADVANCE && selectedInvoiceType != InvoiceType.ADVANCE) {
                    // Both values must be saved before the method is overwritten with
                    // WIRE_TRANSFER, or the previous choice and scroll position would be lost.
                    methodBeforeAvans = selectedPaymentMethod
                    scrollBeforeAvans = methodListScroll.value
                    selectedPaymentMethod = PaymentMethod.WIRE_TRANSFER
                } else if (newType != InvoiceType.ADVANCE && selectedInvoiceType == InvoiceType.ADVANCE) {
                    // This may restore null or a method the new type doesn't allow. The confirm
                    // button stays disabled until an allowed method is selected.
                    selectedPaymentMethod = methodBeforeAvans
                    // A counter rather than a flag, so the LaunchedEffect keyed on it runs again
                    // on every switch back, even after several round trips.
                    avansLeft++
                }
                // The type is assigned last, so the checks above still compare against the old
                // type.
                selectedInvoiceType = newType
            },
            uiScale,
            primaryBg,
            primaryText
        )

        val tabletScreen = isTabletScreen()
        if (tabletScreen) {
            // No AVANS hint on tablets, only a fixed gap before the list.
            Spacer(modifier = Modifier.height(DETALJI_TABLET_SWITCH_GAP * uiScale))
        } else {
            // From uiScale 1.2 upward the larger bodyMedium style is used for the hint.
            val hintTextStyle = if (uiScale >= 1.2f) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
            Spacer(modifier = Modifier.height((6 * uiScale).dp))
            // Always reserve the hint's line with an invisible copy of the text, so selecting
            // AVANS can't shift the list below.
            Box(modifier = Modifier.fillMaxWidth()) {
                if (selectedInvoiceType == InvoiceType.ADVANCE) {
                    // Polite live region: screen readers announce the hint when it appears,
                    // without interrupting current speech.
                    Text(
                        text = AVANS_WIRE_ONLY_HINT,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = hintTextStyle
                    )
                }
                // This invisible copy is always composed, so the Box keeps the hint's height. It
                // is also removed from semantics so screen readers don't announce it.
                Text(
                    text = AVANS_WIRE_ONLY_HINT,
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(0f)
                        .clearAndSetSemantics {},
                    style = hintTextStyle
                )
            }
            Spacer(modifier = Modifier.height(smallSpacing))
        }

        var listContentHeightPx by remember { mutableIntStateOf(0) }

        val density = LocalDensity.current
        // The gap and row height are rounded to whole pixels and converted back to Dp. For
        // example, uiScale 1.25 gives 70 dp, which at density 2.625 is 183.75 px and rounds to 184
        // px.
        val cardGapPx = with(density) { cardGap.roundToPx() }
        val rowMinHeightPx = with(density) { (56 * uiScale).dp.roundToPx() }

        val bringIntoViewRequester = remember { BringIntoViewRequester() }

        LaunchedEffect(selectedInvoiceType) {
            if (selectedInvoiceType == InvoiceType.ADVANCE) {
                // Keyed on the type, so this also runs on first composition when the dialog opens
                // in AVANS. It asks scrollable ancestors to bring the method list into view.
                bringIntoViewRequester.bringIntoView()
            }
        }

        LaunchedEffect(avansLeft) {
            if (avansLeft > 0) {
                // Restores the scroll position saved when AVANS was picked. It is skipped on first
                // composition because the counter starts at 0.
                methodListScroll.scrollTo(scrollBeforeAvans)
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
        ) {
            val cardMinHeight = with(density) { rowMinHeightPx.toDp() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(methodListScroll)
                    .onSizeChanged { listContentHeightPx = it.height }
                    .bringIntoViewRequester(bringIntoViewRequester),
                verticalArrangement = Arrangement.spacedBy(with(density) { cardGapPx.toDp() })
            ) {
                methods.forEach { method ->
                    val allowed = selectedInvoiceType.isPaymentMethodAllowed(method)
                    val selected = method == selectedPaymentMethod
                    Surface(
                        onClick = { selectedPaymentMethod = method },
                        enabled = allowed,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = cardMinHeight)
                            .alpha(if (allowed) 1f else DISABLED_CARD_ALPHA),
                        shape = MaterialTheme.shapes.medium,
                        color = if (selected) primaryBg.copy(alpha = SELECTED_CARD_TINT_ALPHA)
                        else MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = method.name,
                            modifier = Modifier.padding(horizontal = cardGap * 2, vertical = cardGap),
                            style = if (tabletScreen) MaterialTheme.typography.bodyLarge
                            else MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(smallSpacing))

        // isPaymentMethodAllowed decides whether the confirm button is enabled.
        PaymentDialogButtons(
            stringResource(R.string.cancel),
            onDismiss,
            stringResource(R.string.continue_action),
            {
                val method = selectedPaymentMethod
                    ?: throw IllegalStateException(
                        "Pay dialog confirmed without an allowed payment method" +
                            " (type=$selectedInvoiceType)"
                    )
                onConfirm(selectedInvoiceType, method)
            },
            ButtonDefaults.buttonColors(
                containerColor = primaryBg,
                contentColor = primaryText
            ),
            uiScale,
            selectedPaymentMethod
                ?.let(selectedInvoiceType::isPaymentMethodAllowed) == true
        )
    }
}
