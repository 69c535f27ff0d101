/*
 * A function object that returns a cart item's id; the override narrows Any? to non-null Any.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

internal object CartItemId : (CartItem) -> Any? {
    override fun invoke(it: CartItem): Any = it.id
}
