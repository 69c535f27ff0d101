/*
 * Jumps the cart to its last item only while the keyboard is up; an empty cart is skipped, since
 * its lastIndex is -1.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListState
import me.jalvavia.data.model.CartItem

internal suspend fun scrollCartToEnd(keyboardUp: Boolean, cart: List<CartItem>, cartListState: LazyListState) {
    if (keyboardUp && cart.isNotEmpty()) cartListState.scrollToItem(cart.lastIndex)
}
