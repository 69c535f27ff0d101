/*
 * Binds one cart item to a click callback, giving a no-argument function for onClick.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

internal class CartItemClick(
    private val onItemClick: (CartItem) -> Unit,
    private val cartItem: CartItem,
) : () -> Unit {
    override fun invoke() = onItemClick(cartItem)
}
