package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PaymentMethodChip
import me.jalvavia.ui.common.legibleLine
import me.jalvavia.ui.common.paymentMethodChip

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
    // Positional destructuring: this order must match the component order of PaymentMethodChip, or
    // colours and label silently swap.
    val (icon, iconBgColor, iconColor, label) = getPaymentMethodStyle(method)

    // The card is rebuilt (and its remembered font sizes reset) when these change.
    key(isSelected, isEnabled, subtitle) {
        // Card keeps its SHAPE across state; only colour + stroke change:
        // 2dp legible accent line when selected, 1dp outline when idle, dimmed outline when disabled.
        val shape = MaterialTheme.shapes.extraLarge
        val container = MaterialTheme.colorScheme.surface

        // Selected surface: the accent at 12% composited over the surface colour.
        val containerColor = if (isSelected) accent.copy(alpha = 0.12f).compositeOver(container) else container
        val border = when {
            isSelected -> BorderStroke(2.dp, legibleLine(accent, container))
            isEnabled -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.38f))
        }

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
            // All sizes scale linearly; at uiScale 1.5 this padding is 18dp.
            val cardPaddingH = (12 * uiScale).dp
            val cardPaddingV = (10 * uiScale).dp
            val rowSpacing = (12 * uiScale).dp
            val iconBoxSize = (36 * uiScale).dp
            val iconTileCorner = (10 * uiScale).dp
            val checkBadgeSize = (24 * uiScale).dp
            val iconGlyphSize = (20 * uiScale).dp
            val checkGlyphSize = (15 * uiScale).dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (isEnabled) 1f else 0.38f)
                    .padding(horizontal = cardPaddingH, vertical = cardPaddingV),
                horizontalArrangement = Arrangement.spacedBy(rowSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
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
                val baseLabelSize = titleStyle.fontSize.value
                // Keyed so that a new label, mode or style restarts shrinking from the full size
                // instead of keeping an earlier reduced size.
                var labelFontSize by remember(label, oneLine, baseLabelSize) {
                    mutableFloatStateOf(baseLabelSize)
                }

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
                                val smaller = labelFontSize * 0.9f
                                if (smaller >= baseLabelSize * 0.7f) labelFontSize = smaller
                            }
                        },
                        style = titleStyle,
                    )
                } else {
                    val detailStyle = if (uiScale >= 1.2f) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodySmall
                    }
                    val baseDetailSize = detailStyle.fontSize.value
                    var detailFontSize by remember(subtitle, baseDetailSize) {
                        mutableFloatStateOf(baseDetailSize)
                    }

                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = label,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = selectedContentWeight,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = titleStyle.copy(lineHeight = (baseLabelSize * 1.25f).sp),
                        )
                        Text(
                            text = subtitle,
                            modifier = Modifier.semantics {
                                // Polite announces caption changes once current speech ends,
                                // without interrupting it.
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
                                    // Same cap as the label: a 12sp caption stops at 9.72sp,
                                    // because the next step, 8.748sp, is below 8.4sp.
                                    val smaller = detailFontSize * 0.9f
                                    if (smaller >= baseDetailSize * 0.7f) detailFontSize = smaller
                                }
                            },
                        )
                    }
                }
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
 * An exact fit counts as fitting. A 120px title, 8px gap and 60px amount need 188px, which fits a
 * 200px area.
 */
fun headerAmountFitsBeside(titlePx: Int, amountPx: Int, titleAreaPx: Int, gapPx: Int): Boolean =
    titlePx + gapPx + amountPx <= titleAreaPx

// Two columns on tablets when the methods laid out in one row would not fit.
fun methodListColumns(available: Int, itemWidth: Int, gap: Int, count: Int, tablet: Boolean): Int =
    if (tablet && itemWidth > 0 && count > 1 &&
        count.toLong() * itemWidth + (count - 1).toLong() * gap > available
    ) 2 else 1
