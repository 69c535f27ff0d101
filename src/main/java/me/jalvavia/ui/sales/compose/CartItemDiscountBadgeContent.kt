/*
 * Shows a cart line's discount as a short percentage label with the given padding, color and
 * medium font weight. The number comes from cartPercent applied to the item's discountPercent,
 * with a percent sign appended.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import me.jalvavia.data.model.CartItem

internal class CartItemDiscountBadgeContent(
    private val cartItem: CartItem,
    private val uiScale: Float,
    private val discountBadgePaddingH: Dp,
    private val discountBadgePaddingV: Dp,
    private val discountBadgeText: Color
) {
    @Composable
    operator fun invoke() {
        val value = cartPercent(cartItem.discountPercent)
        val label = "${value}%"
        // The label uses labelMedium when uiScale is at least 1.2 and labelSmall otherwise. A
        // scale of 1.2 gives the medium style, and 1.15 gives the small one.
        Text(
            text = label,
            modifier = Modifier
                .padding(
                    horizontal = discountBadgePaddingH,
                    vertical = discountBadgePaddingV,
                ),
            color = discountBadgeText,
            fontWeight = FontWeight.Medium,
            style = if (uiScale >= 1.2f) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelSmall,
        )
    }
}
