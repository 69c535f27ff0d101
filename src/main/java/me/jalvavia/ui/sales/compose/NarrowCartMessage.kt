/*
 * Builds the narrow-cart message. It quotes the cart width truncated to whole dp, so 311.8 prints
 * as 311, next to the threshold constant.
 */
package me.jalvavia.ui.sales.compose

internal class NarrowCartMessage(
    private val cartWidth: Float
) : () -> String {
    override fun invoke(): String {
        return "cart ${cartWidth.toInt()}dp wide, under" +
                " ${TABLET_NARROW_CART_BELOW.value.toInt()}dp — a line of quantity 1" +
                " leaves out its unit price, the restored-cart banner reads" +
                " „Vraćeno HH:mm\" without its icon (canvas „Round 21\", TB-36)"
    }
}
