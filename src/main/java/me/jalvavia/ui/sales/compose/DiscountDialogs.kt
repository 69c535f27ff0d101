package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.math.RoundingMode

import me.jalvavia.R
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.auth.compose.theme.iconChipColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.DialogHeader
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.ui.common.isShortDialogScreen
import me.jalvavia.util.CurrencyFormatter

@Composable
fun GlobalDiscountDialog(
    cartTotal: BigDecimal,
    currentDiscount: BigDecimal,
    hasItemDiscounts: Boolean,
    onConfirm: (BigDecimal) -> Unit,
    onDismiss: () -> Unit,
    // Total to show before a percent is typed; when set, the discount row
    // also switches to the cart-discount wording.
    currentTotal: BigDecimal? = null,
    maxWidth: Dp? = null,
    uiScale: Float = 1f
) {
    ScrimDialog(onDismiss, true) {
        DialogCard(maxWidth, uiScale) {
            DialogPane(uiScale, Dp(16 * uiScale), header = {
                DialogHeader(stringResource(R.string.discount_title), onDismiss, uiScale = uiScale)
            }) {
                // The global dialog always blocks zero totals and treats existing item discounts
                // as ones the cart percent replaces.
                DiscountKeypadContent(
                    base = cartTotal,
                    currentPercent = currentDiscount,
                    onConfirm = onConfirm,
                    uiScale = uiScale,
                    replacesItemDiscounts = hasItemDiscounts,
                    blockZeroTotal = true,
                    currentTotal = currentTotal
                )
            }
        }
    }
}

internal fun discountPreview(
    base: BigDecimal,
    percentText: String,
    typed: Boolean,
    currentTotal: BigDecimal? = null
): DiscountFigures =
    if (!typed && currentTotal != null) {
        // The discount is clamped at zero, so a current total above the base shows no negative
        // discount, while the total row still shows the current total unchanged.
        DiscountFigures(base, (base - currentTotal).max(BigDecimal.ZERO), currentTotal)
    } else {
        // Empty or unparsable text counts as zero percent, so the total then equals the base.
        val percent = percentText.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Rounds the discount to two decimals with HALF_UP, so a base of 19.99 at 15% gives
        // 2.9985, shown as 3.00 with a total of 16.99.
        val discount = base.multiply(percent).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        DiscountFigures(base, discount, base - discount)
    }

// Label of the discount row while nothing is typed, the current total is shown
// and the cart carries item discounts; null otherwise.
internal fun cartDiscountRowLabel(
    typed: Boolean,
    showsCart: Boolean,
    hasLineDiscounts: Boolean,
    cartPercent: BigDecimal
): String? = if (!typed && showsCart && hasLineDiscounts)
    /**
     * The longer label is used only when a cart percent above zero is also set.
     */
    if (cartPercent.signum() > 0) "Popust na stavkama i računu" else "Popust na stavkama"
else null

/**
 * Shared percent-discount entry body: the order sum, an editable percent, the
 * computed discount and total, and a numeric keypad. Sums follow
 * [discountPreview]: with no percent typed yet, the total shows [currentTotal]
 * when one is given.
 */
@Composable
internal fun ColumnScope.DiscountKeypadContent(
    base: BigDecimal,
    currentPercent: BigDecimal,
    onConfirm: (BigDecimal) -> Unit,
    uiScale: Float = 1f,
    // Shows a hint that confirming replaces the item discounts; OK then needs a
    // typed percent.
    replacesItemDiscounts: Boolean = false,
    // Blocks confirming a discount that would bring a positive base to zero,
    // with a notice explaining why.
    blockZeroTotal: Boolean = false,
    // Label of the final sum row.
    totalLabel: String = stringResource(R.string.discount_to_pay).removeSuffix(":"),
    // Total to show before any percent is typed; null computes it from the percent.
    currentTotal: BigDecimal? = null
) {
    // remember has no key, so the initial text comes from currentPercent only once. toPlainString
    // keeps a stripped 10.00 as "10" rather than "1E+1".
    var entry by remember { mutableStateOf(KeypadEntry(currentPercent.stripTrailingZeros().toPlainString())) }
    // The confirmed value is parsed here the same way as the preview, so an empty entry confirms
    // zero.
    val percent = entry.text.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val figures = discountPreview(base, entry.text, entry.typed, currentTotal)
    // Only a positive base can be blocked. A zero base never shows the notice, and 100% on a
    // positive base does.
    val zeroBlocked = blockZeroTotal && base.signum() > 0 && figures.total.signum() <= 0
    // Short screens tighten the spacing, more so while a notice is shown.
    val short = isShortDialogScreen()
    val compactFit = zeroBlocked || replacesItemDiscounts
    // Spacing is 16 on normal screens, and 8 on short ones, or 4 while a notice is shown, all
    // times uiScale.
    val gap = Dp((if (short) (if (compactFit) 4 else 8) else 16) * uiScale)
    val entryInView = rememberInViewWhileTyping(entry)

    DialogScrollArea(verticalArrangement = Arrangement.spacedBy(gap)) {
        // The zero-total notice takes precedence, so at most one notice is shown at a time.
        if (zeroBlocked) {
            DiscountNotice(
                text = stringResource(R.string.discount_zero_total_blocked),
                lightBg = AtlasColors.redLight,
                accent = AtlasColors.red,
                uiScale = uiScale
            )
        } else if (replacesItemDiscounts) {
            DiscountNotice(
                stringResource(R.string.discount_replaces_item_discounts),
                AtlasColors.warningLight,
                AtlasColors.warning,
                uiScale
            )
        }

        KeypadDisplay("${entry.shown(decimalComma = true)}%", uiScale, modifier = entryInView)

        // Sum, discount and total rows.
        Column(verticalArrangement = Arrangement.spacedBy(Dp((if (short) (if (compactFit) 2 else 4) else 8) * uiScale))
        ) {
            SummaryRow(
                stringResource(R.string.discount_sum).removeSuffix(":"),
                CurrencyFormatter.format(figures.base),
                uiScale
            )
            // Only a positive discount gets the minus sign and tint; a zero discount shows
            // plainly.
            val discountTyped = figures.discount.signum() > 0
            // Uses the incoming cart percent rather than the typed one, because this label only
            // applies while nothing is typed.
            val discountLabel = cartDiscountRowLabel(
                typed = entry.typed,
                showsCart = currentTotal != null,
                hasLineDiscounts = replacesItemDiscounts,
                cartPercent = currentPercent
            ) ?: stringResource(R.string.discount_amount).removeSuffix(":")
            SummaryRow(
                label = discountLabel,
                value = if (discountTyped) "-" + CurrencyFormatter.format(figures.discount)
                        else CurrencyFormatter.format(figures.discount),
                uiScale = uiScale,
                valueColor = if (discountTyped) discountAmountColor() else Color.Unspecified
            )
            SummaryRow(
                totalLabel,
                CurrencyFormatter.format(figures.total),
                uiScale,
                highlighted = true
            )
        }
    }

    Spacer(Modifier.height(gap))

    // OK confirms the parsed percent, not the computed amount; the caller applies the percent
    // itself.
    NumericKeypad(
        onKey = { k -> entry = entry.press(k, KeypadLimits.PERCENT) },
        onOk = { onConfirm(percent) },
        okEnabled = discountOkEnabled(entry.typed, replacesItemDiscounts, zeroBlocked),
        decimalComma = true,
        uiScale = uiScale
    )
}

// Text tint for the discount amount: the theme's error color in dark mode, the
// light error-text token otherwise.
@Composable
internal fun discountAmountColor(): Color =
    discountAmountColor(AtlasFormColors.isDark(), MaterialTheme.colorScheme.error)

// Pure rule, with darkness as an input.
internal fun discountAmountColor(dark: Boolean, darkRed: Color): Color =
    if (dark) darkRed else AtlasColors.errorText

// One totals row: a full-width filled container, label left and a single-line
// value right; the highlighted row carries the total in the primary color.
@Composable
private fun SummaryRow(
    label: String,
    value: String,
    uiScale: Float,
    valueColor: Color = Color.Unspecified,
    highlighted: Boolean = false
) = Row(
    modifier = Modifier.fillMaxWidth()
        .background(
            if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
            else MaterialTheme.colorScheme.surfaceVariant,
            RoundedCornerShape(Dp(8 * uiScale))
        )
        .padding(horizontal = Dp(16 * uiScale), vertical = Dp((if (isShortDialogScreen()) 7 else 10) * uiScale)),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
) {
    Text(
        label,
        modifier = Modifier.weight(1f, fill = false).padding(end = Dp(12 * uiScale)),
        color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontSize = (15 * uiScale).sp,
        fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Medium
    )
    Text(
        value,
        color = when {
            highlighted -> MaterialTheme.colorScheme.primary
            // The highlighted row ignores valueColor and always uses the primary color.
            valueColor != Color.Unspecified -> valueColor
            else -> MaterialTheme.colorScheme.onSurface
        },
        fontSize = (15 * uiScale).sp,
        fontWeight = if (highlighted) FontWeight.Bold else FontWeight.SemiBold,
        maxLines = 1
    )
}

/**
 * Filled notice card shown above the discount display: an icon and a short
 * text on a background derived from [lightBg] and [accent].
 */
@Composable
private fun DiscountNotice(text: String, lightBg: Color, accent: Color, uiScale: Float) {
    // The notice background and icon tint both come from iconChipColors rather than from lightBg
    // and accent directly.
    val (background, iconTint) = iconChipColors(lightBg, accent)
    Row(
        modifier = Modifier.fillMaxWidth().background(background, RoundedCornerShape(Dp(8 * uiScale))).padding(Dp(12 * uiScale)),
        horizontalArrangement = Arrangement.spacedBy(Dp(10 * uiScale)),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = AppIcons.error,
            contentDescription = null,
            modifier = Modifier.size(Dp(18 * uiScale)),
            tint = iconTint
        )
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = (13 * uiScale).sp,
            lineHeight = (18 * uiScale).sp
        )
    }
}

/**
 * A zero total always disables OK. Otherwise, when item discounts would be replaced, a percent
 * must be typed first. With neither condition, OK works even untouched.
 */
fun discountOkEnabled(typed: Boolean, replacesItemDiscounts: Boolean, zeroTotal: Boolean): Boolean =
    !zeroTotal && (typed || !replacesItemDiscounts)
