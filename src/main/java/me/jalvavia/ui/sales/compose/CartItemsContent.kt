/*
 * Fills a lazy list with one entry per cart item, drawing each as a TabletCartItem followed by a
 * divider. Each entry's click sends that exact item to actions.onCartItemClick. The zero-VAT
 * groups come from state, and the three layout flags are passed to every row unchanged.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import me.jalvavia.data.model.CartItem

/**
 * Cart items for a lazy list, keyed by item id, each followed by a divider.
 */
internal class CartItemsContent(
    private val cart: List<CartItem>,
    private val state: TabletSalesState,
    private val narrowCart: Boolean,
    private val tablet: Boolean,
    private val quantityAbove: Boolean,
    private val actions: TabletSalesActions,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = cart
        // Keys are item ids, which must be unique within the cart because a lazy list rejects a
        // repeated key.
        val key: ((CartItem) -> Any)? = { item: CartItem -> item.id }
        // Every row gets the same content type, so all rows can reuse each other's compositions.
        val contentType: (CartItem) -> Any? = { null }
        lazyColumn.items(
            list.size,
            if (key != null) { index: Int -> key(list[index]) } else null,
            { index: Int -> contentType(list[index]) },
            { index: Int ->
                val item = list[index]
                TabletCartItem(
                    item,
                    { actions.onCartItemClick(item) },
                    state.zeroVatGroups,
                    narrowCart,
                    tablet,
                    quantityAbove,
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            },
        )
    }
}
