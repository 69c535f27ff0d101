/*
 * Renders one cart row by index: it fetches the item, draws it with PortraitCartLine using the
 * shared scale and zero-VAT groups, then adds a half-transparent divider.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import me.jalvavia.data.model.CartItem

internal class CartItemContent(
    private val items: List<CartItem>,
    private val uiScale: Float,
    private val zeroVatGroups: List<String>,
    private val onItemClick: (CartItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.Line(i: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[i]
        // A new CartItemClick binds this item, so the caller's callback receives it when the
        // line's onClick fires.
        PortraitCartLine(
            item = item,
            onClick = CartItemClick(onItemClick, item),
            uiScale = uiScale,
            zeroVatGroups = zeroVatGroups,
        )
        HorizontalDivider(
            color =
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
