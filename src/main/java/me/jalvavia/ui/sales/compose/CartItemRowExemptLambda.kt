/*
 * Supplies the content of a cart row's exemption chip: a horizontal row with an optional exemption
 * icon and a one-line label, both drawn in the passed badge colour. Each padding, spacing and icon
 * size is a base dp value multiplied by uiScale. The text style steps up one size at larger
 * scales. The content lambda is built once per instance, so the constructor values stay fixed for
 * its lifetime.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

internal class CartItemRowExemptLambda(
    private val uiScale: Float,
    private val exemptionLabel: String?,
    private val exemptBadgeText: Color,
    private val chipLabel: String,
) {
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 6f.times(uiScale).dp,
                vertical = 3f.times(uiScale).dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(4f.times(uiScale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The exemption icon is shown only when an exemption applies; the label is always shown.
            if (exemptionLabel != null) {
                Icon(
                    imageVector = AppIcons.vatExempt,
                    contentDescription = null,
                    modifier = Modifier.size(14f.times(uiScale).dp),
                    tint = exemptBadgeText,
                )
            }
            Text(
                text = chipLabel,
                style = if (uiScale >= 1.2f) {
                    MaterialTheme.typography.labelMedium
                } else {
                    MaterialTheme.typography.labelSmall
                },
                color = exemptBadgeText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
