/*
 * Binds one cart item to a removal callback and returns a no-argument action.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

private fun RemoveCartItemAction(
    onRemoveItem: (CartItem) -> Unit,
    cartItem: CartItem,
): () -> Unit = {
    onRemoveItem(cartItem)
}
