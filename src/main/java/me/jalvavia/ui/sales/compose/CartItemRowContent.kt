/*
 * Renders one row of an indexed lazy list. The list passes an index, the item at that position is
 * read from items, and it is handed to CartItemRow together with uiScale and zeroVatGroups. The
 * remove and click callbacks are wrapped so that each is bound to that one item.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.sync.SyncVatGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.CartItem

/** Renders one cart item row of the lazy list with its remove and click actions. */
internal class CartItemRowContent(
    private val items: List<CartItem>,
    private val onItemClick: ((CartItem) -> Unit)?,
    private val uiScale: Float,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val onRemoveItem: (CartItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, so items has to match the item count the
        // list was given.
        val item = items[index]
        // onClick stays null when onItemClick is null; otherwise the lambda captures this item.
        CartItemRow(
            cartItem = item,
            onRemove = { onRemoveItem(item) },
            onClick = onItemClick?.let { click -> { click(item) } },
            uiScale = uiScale,
            zeroVatGroups = zeroVatGroups
        )
    }
}
