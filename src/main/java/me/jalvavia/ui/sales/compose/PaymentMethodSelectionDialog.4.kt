package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.Lucide

@Composable
fun InvoiceTypeSegments(
    selectedType: InvoiceType,
    onTypeSelected: (InvoiceType) -> Unit,
    uiScale: Float = 1f,
    selectedColor: Color = MaterialTheme.colorScheme.primary,
    selectedContentColor: Color = MaterialTheme.colorScheme.onPrimary
) {
    val colorScheme = MaterialTheme.colorScheme

    // The order of this list is the left-to-right order of the segments.
    val segments = listOf(
        Triple(InvoiceType.INVOICE, Lucide.ShoppingCart.icon, InvoiceType.INVOICE.displayName),
        Triple(InvoiceType.ADVANCE, Lucide.Clock.icon, InvoiceType.ADVANCE.displayName),
        Triple(InvoiceType.PROFORMA, AppIcons.proforma, stringResource(R.string.invoice_type_proforma))
    )

    // All dimensions scale linearly with uiScale. For example, at 1.5 the segment height becomes
    // 54dp and the icon 24dp.
    val segmentPadding = (4 * uiScale).dp
    val segmentHeight = (36 * uiScale).dp
    val iconSize = (16 * uiScale).dp
    val iconGap = (6 * uiScale).dp
    val horizontalPadding = (6 * uiScale).dp
    // At uiScale 1.2 and above, both label styles step up one typography size.
    val iconLabelStyle = when {
        uiScale >= 1.2f -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.labelLarge
    }.copy(fontWeight = FontWeight.SemiBold)
    val labelOnlyStyle = when {
        uiScale >= 1.2f -> MaterialTheme.typography.labelLarge
        else -> MaterialTheme.typography.labelMedium
    }.copy(fontWeight = FontWeight.SemiBold)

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
        // The padding modifier already shrinks maxWidth, so itemWidth subtracts only the two
        // spacedBy gaps between the three segments. Labels are measured in the larger style, so
        // the fit tests are the strictest case.
        val maxLabelPx = segments.maxOf { (_, _, label) ->
            textMeasurer.measure(label, iconLabelStyle).size.width
        }
        val labelWidthDp = with(density) { maxLabelPx.toDp() }
        // An icon shows only when padding on both sides, icon, gap and the widest label all fit.
        // At uiScale 1 that is 6 + 6 + 16 + 6 = 34dp plus the label, so a 60dp label needs
        // segments at least 94dp wide.
        val iconVisible = itemWidth >= horizontalPadding * 2 + iconSize + iconGap + labelWidthDp
        // Without the icon, the label still keeps the larger style if it fits within the padding.
        // Otherwise the smaller style and 2dp padding are used, and longer labels are ellipsized.
        val canFitWithIconStyle = itemWidth >= horizontalPadding * 2 + labelWidthDp
        val textStyle = if (canFitWithIconStyle) iconLabelStyle else labelOnlyStyle
        val segmentHorizontalPadding = if (canFitWithIconStyle) horizontalPadding else (2 * uiScale).dp
        // selectableGroup together with Role.Tab on each segment lets accessibility services treat
        // the three segments as one tab set.
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(segmentPadding),
            verticalAlignment = Alignment.Top
        ) {
            segments.forEach { (type, icon, label) ->
                val isSelected = type == selectedType
                val contentColor = if (isSelected) selectedContentColor else colorScheme.onSurfaceVariant

                // Keying on isSelected gives a segment a new identity when its selection flips.
                // Its content is then discarded and composed again rather than updated in place.
                key(isSelected) {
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
                        if (iconVisible) {
                            // The icon has no content description because the label beside it
                            // already names the segment.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = contentColor
                            )
                            Spacer(modifier = Modifier.width(iconGap))
                        }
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

data class PaymentCurrencyInfo(
    val code: String,
    val symbol: String,
    val decimalPlaces: Int,
    val symbolPrefix: Boolean
)
