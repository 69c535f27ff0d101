/*
 * Supplies the content of a cart row's note chip: a note icon followed by the item's note text on
 * one line, cut with an ellipsis when too long. Padding, spacing and icon size are base dp values
 * scaled by uiScale, using the same layout as the exemption chip.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.CartItem
import me.jalvavia.ui.common.AppIcons

internal class CartItemRowNoteLambda(
    private val uiScale: Float,
    private val cartItem: CartItem,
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
            // Icon and text both use the primary colour. The icon is decorative, with no content
            // description.
            Icon(
                imageVector = AppIcons.note,
                contentDescription = null,
                modifier = Modifier.size(14f.times(uiScale).dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = cartItem.note,
                style = if (uiScale >= 1.2f) {
                    MaterialTheme.typography.labelMedium
                } else {
                    MaterialTheme.typography.labelSmall
                },
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
