/*
 * Maps a cart item to its id, for use as its key.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

private val CartItemIdKey: (CartItem) -> Any = { item -> item.id }
