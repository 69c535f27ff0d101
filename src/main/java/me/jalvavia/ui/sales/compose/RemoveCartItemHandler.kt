/*
 * Returns an action that passes the captured cart item to onRemoveItem when invoked.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

private fun RemoveCartItemHandler(
    onRemoveItem: (CartItem) -> Unit,
    cartItem: CartItem,
): () -> Unit = {
    onRemoveItem(cartItem)
}
