/*
 * Builds the invoice-details payment dialog, where the user picks an invoice type from a three-way
 * segmented switch and a payment method from a scrolling list, then confirms both together.
 * PaymentMethodSelectionDialog owns the selection state. It passes that state down to
 * InvoiceTypeSegments, the method rows and PaymentDialogButtons, and gets changes back through
 * their callbacks; PaymentDialogHeader shows the title, amount and close chip above them. Choosing
 * ADVANCE forces WIRE_TRANSFER and saves the earlier method and list scroll offset, and both are
 * restored when the user switches away again. PaymentMethodsList and PaymentMethodCard draw
 * methods as cards in one or more columns and shrink text to fit. Plain functions work out the
 * offered methods, type-switch transitions, list viewport height, column count and whether the
 * header amount fits, using only numbers and enums.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import kotlin.math.roundToInt
import me.jalvavia.R
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.DialogCloseChip
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.Lucide
import me.jalvavia.ui.common.PaymentMethodChip
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.legibleLine
import me.jalvavia.ui.common.paymentMethodChip
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.log.FileLogger

/**
 * Log tag passed to FileLogger by the dialog's cash-and-card effect.
 */
private const val TAG = "PaymentMethodDialog"

/**
 * Shown under the type switch on non-tablet screens while ADVANCE is selected; methodCardSubtitle
 * returns the same text as a literal.
 */
const val AVANS_WIRE_ONLY_HINT = "Avans se plaća samo virmanom."

/**
 * Alpha of the primary colour used as the fill of the currently selected method row.
 */
private const val SELECTED_CARD_TINT_ALPHA = 0.12f

/**
 * Alpha applied to whole method rows whose method the selected invoice type does not allow.
 */
private const val DISABLED_CARD_ALPHA = 0.38f

/**
 * Same fractions as the 0.2 and 0.33 literals that bound the peek range in methodListViewportPx.
 */
private const val PEEK_MIN = 0.20f
private const val PEEK_MAX = 0.33f

private const val ONE_LINE_FLOOR = 0.875f

private const val SUBTITLE_LINE = 16f / 12f // Typography.bodySmall line height, as a fraction of its font size
/**
 * Equals the 1.25 factor that PaymentMethodCard applies to the label's line height when a subtitle
 * is shown.
 */
private const val SUBTITLED_NAME_LINE = 20f / 16f

// Gap between the invoice-type switch and the method list on tablets, before uiScale.
val DETALJI_TABLET_SWITCH_GAP = 16.dp

/**
 * onConfirm always receives a non-null method, because confirm stays disabled until the chosen
 * method is allowed for the chosen type. All selection state is remembered without keys, so later
 * changes to initialInvoiceType or initialPaymentMethod do not reset a dialog that is already
 * showing.
 */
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
    // Recomputed only when cashAndCardOnScreen changes; with true, CASH and CARD are filtered out
    // of the selectable methods.
    val methods = remember(cashAndCardOnScreen) { detaljiRacunaMethods(cashAndCardOnScreen) }

    // When cashAndCardOnScreen is true, PaymentMethod.CASH and PaymentMethod.CARD
    // are available in the payment panel itself (GOTOVINA/KARTICA).
    LaunchedEffect(cashAndCardOnScreen) {
        // The effect reruns only when the flag changes, so this line is logged once each time the
        // flag turns true, not on every recomposition.
        if (cashAndCardOnScreen)
            FileLogger.i(
                TAG,
                "[pay-methods] Gotovina and Kartica left out of Detalji računa: the screen has " +
                    "its own GOTOVINA / KARTICA buttons (tablet layout)"
            )
    }

    // Seeded once from initialInvoiceType; after that only the segment callback below changes it.
    var selectedInvoiceType by remember { mutableStateOf(initialInvoiceType) }

    // AVANS is always paid by WIRE_TRANSFER; otherwise the initial method is kept only
    // if it is allowed for the invoice type and offered in this list.
    var selectedPaymentMethod by remember {
        // The ADVANCE branch is checked first, so any initialPaymentMethod passed together with
        // ADVANCE is ignored. A null result leaves confirm disabled until a row is tapped.
        mutableStateOf<PaymentMethod?>(
            when {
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

    // Shared by the scrolling method column, the offset saved on entering ADVANCE and the restore
    // effect further down.
    val methodListScroll = rememberScrollState()
    // Pixel offset of the list, captured at the moment ADVANCE is entered.
    var scrollBeforeAvans by remember { mutableIntStateOf(0) }

    // Counts switches away from AVANS; each one restores the earlier list scroll position.
    var avansLeft by remember { mutableIntStateOf(0) }

    // Settings colours are stored as nullable ints; a null falls back to the theme's primary and
    // onPrimary.
    val primaryBg = buttonColors.primaryBackground?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    val primaryText = buttonColors.primaryText?.let { Color(it) } ?: MaterialTheme.colorScheme.onPrimary

    // Spacings scale linearly with uiScale, e.g. 1.5 gives 18dp between sections and 12dp between
    // cards.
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

        // Both branches compare newType with the old type, which is only overwritten at the end.
        // Re-tapping ADVANCE therefore leaves the saved state alone, and a switch between two
        // non-ADVANCE types keeps the current method even if the new type disallows it; its row
        // then renders disabled and confirm stays off.
        InvoiceTypeSegments(
            selectedInvoiceType,
            { newType ->
                if (newType == InvoiceType.ADVANCE && selectedInvoiceType != InvoiceType.ADVANCE) {
                    // Saved before the method is overwritten with WIRE_TRANSFER, otherwise the
                    // earlier choice would be lost.
                    methodBeforeAvans = selectedPaymentMethod
                    scrollBeforeAvans = methodListScroll.value
                    selectedPaymentMethod = PaymentMethod.WIRE_TRANSFER
                } else if (newType != InvoiceType.ADVANCE && selectedInvoiceType == InvoiceType.ADVANCE) {
                    // Restored as is, including null when nothing was chosen before ADVANCE.
                    selectedPaymentMethod = methodBeforeAvans
                    // Each increment is a new key for the restore effect, so every exit from
                    // ADVANCE scrolls back, not just the first.
                    avansLeft++
                }
                // Assigned last so the branches above still see the previous type.
                selectedInvoiceType = newType
            },
            uiScale,
            primaryBg,
            primaryText
        )

        // Tablets get a fixed, scaled gap here; phones get the hint line and two spacers instead.
        val tabletScreen = isTabletScreen()
        if (tabletScreen) {
            // No AVANS hint on tablets, only a fixed gap before the list.
            Spacer(modifier = Modifier.height(DETALJI_TABLET_SWITCH_GAP * uiScale))
        } else {
            // The larger body style is used from uiScale 1.2 upward, the same threshold as the
            // header and buttons.
            val hintTextStyle = if (uiScale >= 1.2f) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
            Spacer(modifier = Modifier.height((6 * uiScale).dp))
            // Always reserve the hint's line with an invisible copy of the text, so selecting
            // AVANS can't shift the list below.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The visible copy is a polite live region, so assistive technology announces the
                // hint when ADVANCE is picked. The invisible copy below has its semantics cleared
                // so it is never read, and because both copies sit in one Box, the Box is as tall
                // as the text either way.
                if (selectedInvoiceType == InvoiceType.ADVANCE) {
                    Text(
                        text = AVANS_WIRE_ONLY_HINT,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = hintTextStyle
                    )
                }
                // Always composed, fully transparent; its only job is to hold the line's height.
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

        // Updated with the scrolling column's measured height on every size change.
        var listContentHeightPx by remember { mutableIntStateOf(0) }

        val density = LocalDensity.current
        // Rounded to whole pixels and converted back to Dp for spacedBy, so the gaps land on pixel
        // boundaries.
        val cardGapPx = with(density) { cardGap.roundToPx() }
        // For example, at uiScale 1 and density 2 this is 112 px; it is turned back into Dp below
        // as the row minimum height.
        val rowMinHeightPx = with(density) { (56 * uiScale).dp.roundToPx() }

        // Attached to the scrolling column so the ADVANCE effect can ask enclosing scrollables to
        // show it.
        val bringIntoViewRequester = remember { BringIntoViewRequester() }

        // Keyed on the type, so it runs on every type change but only acts when the new type is
        // ADVANCE.
        LaunchedEffect(selectedInvoiceType) {
            if (selectedInvoiceType == InvoiceType.ADVANCE) {
                bringIntoViewRequester.bringIntoView()
            }
        }

        // Skipped while the counter is still 0, i.e. on first composition, when there is no saved
        // offset to return to.
        LaunchedEffect(avansLeft) {
            if (avansLeft > 0) {
                methodListScroll.scrollTo(scrollBeforeAvans)
            }
        }

        // The non-filling weight caps the list at the height left after the header, switch and
        // buttons, but lets it be shorter when its content is shorter.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
        ) {
            // Row minimum height in Dp, derived from the pixel-rounded value computed above.
            val cardMinHeight = with(density) { rowMinHeightPx.toDp() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(methodListScroll)
                    .onSizeChanged { listContentHeightPx = it.height }
                    .bringIntoViewRequester(bringIntoViewRequester),
                verticalArrangement = Arrangement.spacedBy(with(density) { cardGapPx.toDp() })
            ) {
                // Every offered method gets a row; disallowed ones are dimmed and cannot be
                // clicked, because Surface is disabled.
                methods.forEach { method ->
                    val allowed = selectedInvoiceType.isPaymentMethodAllowed(method)
                    // Compared by equality, so at most one row shows the tint.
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
                        // Only the label, the fourth component of the chip style, is used here;
                        // the icon and colours are dropped.
                        val (_, _, _, label) = getPaymentMethodStyle(method)
                        Text(
                            text = label,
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
                // Confirm is enabled only for a non-null method that is allowed for the type, so
                // reaching null here means the state broke that rule, and it is reported with the
                // type.
                val method = selectedPaymentMethod
                    ?: throw IllegalStateException(
                        "Pay dialog confirmed without an allowed payment method" +
                            " (type=$selectedInvoiceType)"
                    )
                // Hands the type and method as they are at click time; dismissal is left to the
                // caller.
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

/*
 * Header of the payment dialog: the title, an optional amount and the back and
 * close controls, laid out to fit the available width.
 */
@Composable
fun PaymentDialogHeader(
    title: String,
    onClose: () -> Unit,
    uiScale: Float = 1f,
    amount: BigDecimal? = null,
    onBack: (() -> Unit)? = null
) {
    // Title, amount and close chip share one row when they fit; otherwise the amount moves to its
    // own line below.
    val cs = MaterialTheme.colorScheme
    // A null amount shows no amount at all, and the fit check below is skipped.
    val amountText = amount?.let { CurrencyFormatter.format(it) }

    // Same uiScale 1.2 threshold as the other parts of the dialog.
    val baseStyle =
        if (uiScale >= 1.2f) MaterialTheme.typography.titleLarge
        else MaterialTheme.typography.titleMedium

    // Style of the amount shown in the header.
    val amountHeaderStyle = baseStyle.copy(fontWeight = FontWeight.Medium)

    // Style the title is measured with; matches its resting rendered size.
    val selectedAmountStyle =
        LocalTextStyle.current.merge(
            TextStyle(fontSize = (20f * uiScale).sp, fontWeight = FontWeight.SemiBold)
        )

    val rowGap = (8 * uiScale).dp
    // The local minimum touch size can be unspecified, whose value is NaN; that case counts as
    // 0dp.
    val minTouch = LocalMinimumInteractiveComponentSize.current.takeIf { !it.value.isNaN() } ?: 0.dp
    // For example, with a 48dp minimum touch size the slot is max(40, 48) − 12 = 36dp; without a
    // back action it is 0.
    val backReservedWidth = if (onBack != null) maxOf(40.dp, minTouch) - 12.dp else 0.dp
    // Remembered measurer used only for the fit check, not for drawing.
    val measurer = rememberTextMeasurer()

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Measured at the sizes they are rendered at, on a single line.
        // Available width for both texts: the header width minus the back button slot,
        // the gap and the close chip.
        val textAreaPx =
            density.run { (maxWidth - backReservedWidth - rowGap - (36 * uiScale).dp).roundToPx() }
        // Gap in pixels, counted once between title and amount in the fit check.
        val gapPx = density.run { rowGap.roundToPx() }
        // The title is measured at its starting size of 20·uiScale sp, before any shrinking. If
        // the title, the gap and the amount together are wider than the area, the amount goes on
        // its own line.
        val amountOnOwnLine =
            amountText != null && !headerAmountFitsBeside(
                titlePx = measurer.measure(title, selectedAmountStyle, softWrap = false, maxLines = 1).size.width,
                amountPx = measurer.measure(amountText, amountHeaderStyle, softWrap = false, maxLines = 1).size.width,
                titleAreaPx = textAreaPx,
                gapPx = gapPx
            )

        // The outer column holds the main row and, when needed, the amount's own line.
        Column(Modifier.fillMaxWidth()) {
            // Row order is back button, title with weight 1, optional inline amount, gap, then the
            // close chip.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Pulls the back button towards the dialog edge.
                if (onBack != null) {
                    // The layout modifier keeps the button's measured size but draws it 12·uiScale
                    // dp to the left, so neighbours don't move.
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.layout { measurable, constraints ->
                            val shift = (12 * uiScale).dp.roundToPx()
                            // Measured with the incoming constraints unchanged.
                            val placeable = measurable.measure(constraints)
                            // Reports the unshifted size to the parent, so the layout space stays
                            // the same.
                            layout(placeable.width, placeable.height) {
                                // placeRelative mirrors the negative shift in right-to-left
                                // layouts.
                                placeable.placeRelative(-shift, 0)
                            }
                        }
                    ) {
                        // Rotated so the down arrow points left.
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "Terug",
                            tint = cs.onSurface,
                            modifier = Modifier.size((24 * uiScale).dp).rotate(90f)
                        )
                    }
                }
                // Shrinks the title when its rendered width overflows. `softWrap = false`
                // keeps measurement and rendering on the same single-line path.
                val titleFontSizeSp = remember(title, uiScale, amountOnOwnLine) { mutableFloatStateOf(20f * uiScale) }
                // Each overflowing layout cuts the size by 5% and triggers another layout, down to
                // 14·uiScale sp. At uiScale 1 that is at most seven steps: 20 → 19 → 18.05 … →
                // 13.97, which is raised to 14. The state resets when the title, uiScale or amount
                // placement change.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurface,
                    fontSize = titleFontSizeSp.floatValue.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    onTextLayout = { result ->
                        if (result.didOverflowWidth) {
                            // Reads the current size from state, the one this layout was made at.
                            val fontSizeSp = titleFontSizeSp.floatValue
                            // At the floor, nothing changes and the ellipsis truncates the title
                            // instead.
                            if (fontSizeSp > 14f * uiScale) {
                                // coerceAtLeast keeps the final step from going below the floor.
                                titleFontSizeSp.floatValue =
                                    (fontSizeSp * 0.95f).coerceAtLeast(14f * uiScale)
                            }
                        }
                    }
                )
                // Inline only when the fit check passed; the two conditions exclude each other
                // with the own-line branch below.
                if (amountText != null && !amountOnOwnLine) {
                    Spacer(Modifier.width(rowGap))
                    Text(
                        text = amountText,
                        style = amountHeaderStyle,
                        color = cs.onSurface,
                        maxLines = 1
                    )
                }
                // Gap before the close chip, present whether or not an amount is shown.
                Spacer(Modifier.width(rowGap))
                // The close chip calls onClose directly, with no confirmation.
                DialogCloseChip(onClick = onClose, uiScale = uiScale)
            }
            // When the amount does not fit beside the title, it wraps to its own line,
            // start-aligned under the title.
            if (amountText != null && amountOnOwnLine) {
                // Start padding equal to the back slot lines the amount up under the title text,
                // not under the back arrow.
                Text(
                    text = amountText,
                    style = amountHeaderStyle,
                    color = cs.onSurface,
                    maxLines = 1,
                    modifier = Modifier.padding(start = backReservedWidth)
                )
            }
        }
    }
}

// Lays out the dismiss and confirm buttons side by side in a row,
// with height, spacing and label style scaled by uiScale.
@Composable
internal fun PaymentDialogButtons(
    dismissLabel: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    confirmColors: ButtonColors,
    uiScale: Float = 1f,
    confirmEnabled: Boolean = true
) {
    // Both buttons share this height, e.g. 67.2dp at uiScale 1.2.
    val buttonHeight = (56 * uiScale).dp
    // titleMedium from uiScale 1.2 upward, labelLarge below it.
    val titleStyle = if (uiScale >= 1.2f) {
        MaterialTheme.typography.titleMedium
    } else {
        MaterialTheme.typography.labelLarge
    }

    // Each button has weight 1, so the row is split evenly whatever the label lengths.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy((12 * uiScale).dp)
    ) {
        // Dismiss is always enabled; only confirm depends on confirmEnabled.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .weight(1f)
                .height(buttonHeight),
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface
            )
        ) {
            // Labels stay on one line and are cut off with an ellipsis when too long.
            Text(
                text = dismissLabel,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle
            )
        }

        // Colours come from the caller, so the dialog can apply its settings-based primary
        // colours.
        Button(
            onClick = onConfirm,
            modifier = Modifier
                .weight(1f)
                .height(buttonHeight),
            enabled = confirmEnabled,
            shape = MaterialTheme.shapes.medium,
            colors = confirmColors
        ) {
            // Same single-line ellipsis rule as the dismiss label.
            Text(
                text = confirmLabel,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle
            )
        }
    }
}

/**
 * Draws three equal-width, tab-role segments, one for each invoice type, inside a rounded
 * container. Selection is owned by the caller: a tap only calls onTypeSelected, and the highlight
 * follows selectedType on the next composition.
 */
@Composable
fun InvoiceTypeSegments(
    selectedType: InvoiceType,
    onTypeSelected: (InvoiceType) -> Unit,
    uiScale: Float = 1f,
    selectedColor: Color = MaterialTheme.colorScheme.primary,
    selectedContentColor: Color = MaterialTheme.colorScheme.onPrimary
) {
    // Read once and reused for the unselected content colour.
    val colorScheme = MaterialTheme.colorScheme

    // The order is fixed at INVOICE, ADVANCE, PROFORMA. PROFORMA's label comes from a string
    // resource, while the other two use the enum's displayName.
    val segments = listOf(
        Triple(InvoiceType.INVOICE, Lucide.ShoppingCart.icon, InvoiceType.INVOICE.displayName),
        Triple(InvoiceType.ADVANCE, Lucide.Clock.icon, InvoiceType.ADVANCE.displayName),
        Triple(InvoiceType.PROFORMA, AppIcons.proforma, stringResource(R.string.invoice_type_proforma))
    )

    // Also used as the spacing between segments.
    val segmentPadding = (4 * uiScale).dp
    val segmentHeight = (36 * uiScale).dp
    val iconSize = (16 * uiScale).dp
    val iconGap = (6 * uiScale).dp
    val horizontalPadding = (6 * uiScale).dp
    // The icon style is bigger and used whenever the widest label fits; otherwise the smaller
    // label-only style below is used.
    val iconLabelStyle = when {
        uiScale >= 1.2f -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.labelLarge
    }.copy(fontWeight = FontWeight.SemiBold)
    val labelOnlyStyle = when {
        uiScale >= 1.2f -> MaterialTheme.typography.labelLarge
        else -> MaterialTheme.typography.labelMedium
    }.copy(fontWeight = FontWeight.SemiBold)

    // In dark mode the theme's surfaceVariant is used in place of the form's selector colour.
    val containerColor = if (AtlasFormColors.isDark()) colorScheme.surfaceVariant else AtlasFormColors.selectorContainer
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((12 * uiScale).dp))
            .background(containerColor)
            .padding(segmentPadding)
    ) {
        // Decide from the widest label whether icons and the larger text style still fit in one segment
        val itemWidth = (maxWidth - segmentPadding * 2) / 3
        // Only the widest label, measured in the larger style, decides the layout, so all three
        // segments share one style and one icon setting.
        val maxLabelPx = segments.maxOf { (_, _, label) ->
            textMeasurer.measure(label, iconLabelStyle).size.width
        }
        // Converted to Dp so it can be compared with the segment width.
        val labelWidthDp = with(density) { maxLabelPx.toDp() }
        // For example, a 330dp container gives (330 − 8) / 3 ≈ 107.3dp per segment; a 60dp label
        // needs 12 + 16 + 6 + 60 = 94dp with its icon, so the icon is shown.
        val iconVisible = itemWidth >= horizontalPadding * 2 + iconSize + iconGap + labelWidthDp
        // The larger style can remain even after the icon has been dropped; only when even the
        // bare label fails does the smaller style apply.
        val canFitWithIconStyle = itemWidth >= horizontalPadding * 2 + labelWidthDp
        // The smaller style is used only when the larger one doesn't fit even without the icon.
        val textStyle = if (canFitWithIconStyle) iconLabelStyle else labelOnlyStyle
        // With the smaller style, side padding shrinks to 2·uiScale dp so the label gets more
        // room.
        val segmentHorizontalPadding = if (canFitWithIconStyle) horizontalPadding else (2 * uiScale).dp
        // selectableGroup groups the tab-role segments for accessibility services.
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(segmentPadding),
            verticalAlignment = Alignment.Top
        ) {
            // Each triple is destructured into its type, icon and label.
            segments.forEach { (type, icon, label) ->
                val isSelected = type == selectedType
                // Selected segments use the caller's content colour on its fill; the others use
                // onSurfaceVariant on a transparent fill.
                val contentColor = if (isSelected) selectedContentColor else colorScheme.onSurfaceVariant

                // Keyed on selection, so a segment's subtree is rebuilt rather than updated when
                // its selected state flips.
                key(isSelected) {
                    // Clip comes before background so the fill follows the rounded corners, and
                    // the click area covers the whole padded segment.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(segmentHeight)
                            .clip(RoundedCornerShape((10 * uiScale).dp))
                            .background(if (isSelected) selectedColor else Color.Transparent)
                            .selectable(
                                selected = isSelected,
                                onClick = { onTypeSelected(type) },
                                role = Role.Tab
                            )
                            .padding(horizontal = segmentHorizontalPadding),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and its gap are both left out together, so the label keeps the
                        // whole width.
                        if (iconVisible) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = contentColor
                            )
                            Spacer(modifier = Modifier.width(iconGap))
                        }
                        // Weight marks selection in addition to colour; labels that are still too
                        // long are ellipsized on one line.
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = textStyle
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centres a muted message with 32·uiScale dp padding; from uiScale 0.9 down it uses bodySmall.
 */
@Composable
private fun EmptyState(
    message: String,
    uiScale: Float = 1f
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding((32 * uiScale).dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            style = if (uiScale <= 0.9f) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * A data class, so equals, hashCode, copy and componentN are generated from these four fields.
 */
data class PaymentCurrencyInfo(
    val code: String,
    val symbol: String,
    val decimalPlaces: Int,
    val symbolPrefix: Boolean
)

/**
 * Draws each method as a PaymentMethodCard in the given order. Taps on methods the invoice type
 * disallows never reach onPaymentMethodSelected. With more than one column, cards are laid out in
 * weighted rows and their labels are kept to one line.
 */
@Composable
fun PaymentMethodsList(
    selectedInvoiceType: InvoiceType,
    selectedPaymentMethod: PaymentMethod?,
    onPaymentMethodSelected: (PaymentMethod) -> Unit,
    uiScale: Float = 1f,
    /** Modifier za svaku karticu. */
    cardModifier: Modifier = Modifier,
    /** Dodatni modifier samo za karticu virmana. */
    virmanModifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.primary,
    onAccent: Color = MaterialTheme.colorScheme.onPrimary,
    methods: List<PaymentMethod> = PaymentMethod.getSelectablePaymentMethods(),
    /** 1 = jedna kolona; više = kartice u redovima od toliko kolona. */
    columns: Int = 1,
    cardGap: Dp = 8.dp,
    /** Na tabletu kartice mogu prikazati kratko objašnjenje (podnaslov). */
    tablet: Boolean = false
) {
    /**
     * Local composable shared by the single-column and multi-column paths, so both build cards the
     * same way.
     */
    @Composable
    fun card(method: PaymentMethod, placement: Modifier) {
        val allowed = selectedInvoiceType.isPaymentMethodAllowed(method)
        val selected = selectedPaymentMethod == method
        // Remembered on allowed, callback and method, so the card gets the same lambda across
        // recompositions until one of these changes.
        val onClick = remember(allowed, onPaymentMethodSelected, method) {
            {
                if (allowed) {
                    onPaymentMethodSelected(method)
                } else {
                    // A disallowed tap plays the closed-register sound through TerminalSfxPlayer
                    // and leaves the selection unchanged.
                    TerminalSfxPlayer.playCashRegisterClosed()
                }
            }
        }
        // The placement modifier (the row weight) comes first, then cardModifier, then
        // virmanModifier for WIRE_TRANSFER only. The subtitle appears only for WIRE_TRANSFER under
        // ADVANCE on tablets.
        PaymentMethodCard(
            method = method,
            isSelected = selected,
            isEnabled = allowed,
            onClick = onClick,
            uiScale = uiScale,
            modifier = placement.then(
                if (method == PaymentMethod.WIRE_TRANSFER) cardModifier.then(virmanModifier) else cardModifier
            ),
            accent = accent,
            onAccent = onAccent,
            oneLine = columns > 1,
            subtitle = methodCardSubtitle(method, selectedInvoiceType, tablet)
        )
    }
    /**
     * In the single-column path cards are emitted straight into the caller's layout without a
     * wrapping Column, so the caller's container decides how they stack.
     */
    if (columns <= 1) {
        methods.forEach { m -> card(m, Modifier) }
        return
    }
    /**
     * For example, 5 methods in 2 columns give rows of 2, 2 and 1; the last row gets one weighted
     * Spacer so its card keeps half the width.
     */
    methods.chunked(columns).forEach { rowMethods ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 for every card, so cards in a row share the width equally.
            rowMethods.forEach { m -> card(m, Modifier.weight(1f)) }
            // Prazna mesta u poslednjem redu, da kartice zadrže istu širinu
            repeat(columns - rowMethods.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** Detalji računa: kad su Gotovina i Platna na ekranu, izbacuju se iz liste. */
fun detaljiRacunaMethods(cashAndCardOnScreen: Boolean): List<PaymentMethod> =
    PaymentMethod.getSelectablePaymentMethods().filter { method ->
        !(cashAndCardOnScreen && (method == PaymentMethod.CASH || method == PaymentMethod.CARD))
    }

/** Kratko objašnjenje ispod naziva načina plaćanja. */
fun methodCardSubtitle(
    method: PaymentMethod,
    invoiceType: InvoiceType,
    tablet: Boolean
): String? =
    if (tablet && invoiceType == InvoiceType.ADVANCE && method == PaymentMethod.WIRE_TRANSFER) "Avans se plaća samo virmanom." else null

/**
 * Applies the same type-switch rules as the dialog, as a pure function. InvoiceTypeSwitch receives
 * the method to select first and the method to keep for leaving ADVANCE second. For example,
 * switching from INVOICE with CASH to ADVANCE gives (WIRE_TRANSFER, CASH); switching from there to
 * PROFORMA gives (CASH if PROFORMA allows it, else null, null).
 */
fun switchInvoiceType(
    from: InvoiceType,
    to: InvoiceType,
    method: PaymentMethod?,
    methodBeforeAvans: PaymentMethod?
): InvoiceTypeSwitch = when {
    // When already in ADVANCE, the saved method is carried over unchanged, so a repeated switch
    // does not save WIRE_TRANSFER over it.
    to == InvoiceType.ADVANCE ->
        InvoiceTypeSwitch(
            PaymentMethod.WIRE_TRANSFER,
            if (from == InvoiceType.ADVANCE) methodBeforeAvans else method
        )
    // Leaving ADVANCE restores the saved method only if the target type allows it, and clears the
    // saved value.
    from == InvoiceType.ADVANCE ->
        InvoiceTypeSwitch(
            methodBeforeAvans?.takeIf { to.isPaymentMethodAllowed(it) },
            null
        )
    else ->
        InvoiceTypeSwitch(
            method?.takeIf { to.isPaymentMethodAllowed(it) },
            null
        )
}




// --- util ---

/**
 * Veličina viewporta liste u px. Ako sve stavke ne staju, viewport se skraćuje tako da
 * poslednja vidljiva kartica viri između 20 % i 33 % svoje veličine.
 */
fun methodListViewportPx(
    available: Int,
    itemSize: Int,
    gap: Int,
    count: Int
): Int {
    // With no items or a non-positive item size, there is nothing to trim and the full space is
    // returned.
    if (itemSize <= 0 || count <= 0) return available
    // Height of all items plus the gaps between them; if they fit, the viewport stays at the full
    // available size.
    val totalNeed = count * itemSize + gap * (count - 1)
    if (totalNeed <= available) return available
    // One item together with the gap after it. For example, items of 100 and gaps of 10 give 110.
    val pitch = itemSize + gap
    // Number of whole items, each with its trailing gap, that fit. For example, available 500
    // gives 4, a base of 440 and a remainder of 60 px of the next item.
    val fullUnits = available / pitch
    val base = fullUnits * pitch
    val remainder = available - base
    // For a 100 px item the peek range is 20..33 px.
    val maxPeek = (itemSize * 0.33f).roundToInt()
    val minPeek = (itemSize * 0.2f).roundToInt()
    // If the next item already shows within the range, nothing changes. For example, available 465
    // leaves a remainder of 25, so 465 is returned.
    if (fullUnits >= 1 && remainder in minPeek..maxPeek) return available
    // A larger remainder is trimmed to the maximum peek. For example, available 500 returns 440 +
    // 33 = 473.
    if (fullUnits >= 1 && remainder > maxPeek) return base + maxPeek
    // A remainder below the minimum gives up the last whole item, which then peeks instead. For
    // example, available 455 (remainder 15) returns 3 · 110 + 33 = 363.
    if (fullUnits >= 2) return (fullUnits - 1) * pitch + maxPeek
    // When fewer than two whole items fit and no rule above applied, the viewport stays at the
    // full size. For example, available 120 with 100 px items returns 120.
    return available
}

/**
 * Draws one method as a full-width, tab-role card: an icon tile, the label (with a caption below
 * it when a subtitle is given) and a check badge when selected. When isEnabled is false the
 * Surface ignores clicks and the content is dimmed to 38% alpha.
 */
@Composable
fun PaymentMethodCard(
    method: PaymentMethod,
    isSelected: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
    // Scales paddings, icon sizes and the choice of text styles.
    uiScale: Float = 1f,
    modifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.primary,
    onAccent: Color = MaterialTheme.colorScheme.onPrimary,
    // Keeps the label on a single line, shrinking its font until it fits.
    oneLine: Boolean = false,
    // Optional muted caption shown under the label; null shows the label alone.
    subtitle: String? = null,
) {
    // The icon, tile colours and label all come from the shared chip style for the method.
    val (icon, iconBgColor, iconColor, label) = getPaymentMethodStyle(method)

    // The card is rebuilt (and its remembered font sizes reset) when these change.
    key(isSelected, isEnabled, subtitle) {
        // Card keeps its SHAPE across state; only colour + stroke change:
        // 2dp legible accent line when selected, 1dp outline when idle, dimmed outline when disabled.
        val shape = MaterialTheme.shapes.extraLarge
        // Base surface colour, used both as the idle fill and as the backdrop for the selected
        // tint and the legibility check.
        val container = MaterialTheme.colorScheme.surface

        // Selected surface: the accent at 12% composited over the surface colour.
        val containerColor = if (isSelected) accent.copy(alpha = 0.12f).compositeOver(container) else container
        // Width and colour are the only things that change with state; the shape stays the same.
        val border = when {
            // The selected border colour comes from legibleLine, given the accent and the surface
            // it is drawn on.
            isSelected -> BorderStroke(2.dp, legibleLine(accent, container))
            isEnabled -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.38f))
        }

        // Uses the selectable Surface overload, so the selected state is exposed along with the
        // tab role.
        Surface(
            selected = isSelected,
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .semantics { role = Role.Tab },
            enabled = isEnabled,
            shape = shape,
            color = containerColor,
            border = border,
        ) {
            // Selection is shown by weight as well as colour and border.
            val selectedContentWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            // All sizes scale linearly; at uiScale 1.5, for example, the icon tile is 54dp and the
            // check badge 36dp.
            val cardPaddingH = (12 * uiScale).dp
            val cardPaddingV = (10 * uiScale).dp
            val rowSpacing = (12 * uiScale).dp
            val iconBoxSize = (36 * uiScale).dp
            val iconTileCorner = (10 * uiScale).dp
            val checkBadgeSize = (24 * uiScale).dp
            val iconGlyphSize = (20 * uiScale).dp
            val checkGlyphSize = (15 * uiScale).dp
            // Alpha is applied before padding, so the whole content row dims when the card is
            // disabled, while the border keeps its own dimmed colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (isEnabled) 1f else 0.38f)
                    .padding(horizontal = cardPaddingH, vertical = cardPaddingV),
                horizontalArrangement = Arrangement.spacedBy(rowSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clip comes before background, so the tile fill has rounded corners.
                Box(
                    modifier = Modifier
                        .size(iconBoxSize)
                        .clip(RoundedCornerShape(iconTileCorner))
                        .background(iconBgColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(iconGlyphSize),
                        tint = iconColor,
                    )
                }

                // Larger scales use the bigger text styles.
                val titleStyle = if (uiScale >= 1.2f) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.bodyLarge
                }
                // Base size in sp, used as the start value and as the reference for the 70% floor.
                val baseLabelSize = titleStyle.fontSize.value
                // Reset when the label, oneLine or base size changes, and also when the outer key
                // rebuilds the card.
                var labelFontSize by remember(label, oneLine, baseLabelSize) {
                    mutableFloatStateOf(baseLabelSize)
                }

                // Without a subtitle, the label alone fills the middle slot and may take two lines
                // unless oneLine is set.
                if (subtitle == null) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = selectedContentWeight,
                        fontSize = if (oneLine) labelFontSize.sp else TextUnit.Unspecified,
                        maxLines = if (oneLine) 1 else 2,
                        softWrap = !oneLine,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { result ->
                            // Step the font down until the single line fits, not below 70% of the style size.
                            if (oneLine && result.hasVisualOverflow) {
                                // Only in oneLine mode, each overflow cuts the size by 10%. From
                                // 16sp that is 14.4 → 12.96 → 11.66; the next step (10.50) is
                                // below 11.2, so it stops after three steps and the ellipsis takes
                                // over.
                                val smaller = labelFontSize * 0.9f
                                if (smaller >= baseLabelSize * 0.7f) labelFontSize = smaller
                            }
                        },
                        style = titleStyle,
                    )
                } else {
                    // Caption style switches at the same uiScale 1.2 threshold as the label.
                    val detailStyle = if (uiScale >= 1.2f) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodySmall
                    }
                    // Reference size for the caption's shrink floor and line height.
                    val baseDetailSize = detailStyle.fontSize.value
                    // Reset whenever the subtitle text changes.
                    var detailFontSize by remember(subtitle, baseDetailSize) {
                        mutableFloatStateOf(baseDetailSize)
                    }

                    // The column takes the width left between the icon tile and the optional
                    // badge.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // With a caption, the label is always one line at its full style size;
                        // only the caption shrinks.
                        Text(
                            text = label,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = selectedContentWeight,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = titleStyle.copy(lineHeight = (baseLabelSize * 1.25f).sp),
                        )
                        // The polite live region makes assistive technology announce the caption
                        // when it appears, such as the ADVANCE wire-only note.
                        Text(
                            text = subtitle,
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            style = detailStyle.copy(fontSize = detailFontSize.sp, lineHeight = (4f / 3f * baseDetailSize).sp),
                            onTextLayout = { result ->
                                // Step the font down until the caption fits, not below 70% of the style size.
                                if (result.hasVisualOverflow) {
                                    // From 12sp the caption goes 10.8 → 9.72 → 8.75 and stops
                                    // there, since 7.87 is below the 8.4 floor; past that it is
                                    // ellipsized.
                                    val smaller = detailFontSize * 0.9f
                                    if (smaller >= baseDetailSize * 0.7f) detailFontSize = smaller
                                }
                            },
                        )
                    }
                }
                // The badge is added only when selected, so the label area is wider on unselected
                // cards.
                if (isSelected) {
                    Box(
                        modifier = Modifier
                            .size(checkBadgeSize)
                            .clip(RoundedCornerShape(50))
                            .background(accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        // onAccent keeps the check legible on the accent fill.
                        Icon(
                            imageVector = AppIcons.check,
                            contentDescription = null,
                            modifier = Modifier.size(checkGlyphSize),
                            tint = onAccent,
                        )
                    }
                }
            }
        }
    }
}

// Colouring and label come from the shared paymentMethodChip() in ui/common.
@Composable
private fun getPaymentMethodStyle(method: PaymentMethod): PaymentMethodChip =
    paymentMethodChip(method)

/**
 * Inclusive: a total exactly equal to the area still counts as fitting. For example, 200 + 16 + 64
 * = 280 fits a 280 px area, but a 90 px amount (306 in total) does not.
 */
fun headerAmountFitsBeside(titlePx: Int, amountPx: Int, titleAreaPx: Int, gapPx: Int): Boolean =
    titlePx + gapPx + amountPx <= titleAreaPx

// Two columns on tablets when the methods laid out in one row would not fit.
fun methodListColumns(available: Int, itemWidth: Int, gap: Int, count: Int, tablet: Boolean): Int =
    if (tablet && itemWidth > 0 && count > 1 &&
        count.toLong() * itemWidth + (count - 1).toLong() * gap > available
    ) 2 else 1
