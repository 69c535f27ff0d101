/*
 * Builds the text that explains a widened cart: the cart's share, the width it got, and the width
 * left to the product grid, each truncated to whole dp.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp

internal class CartWidenedMessage(
    private val cartShare: Float,
    private val cartWidth: Float,
    private val boxScope: BoxWithConstraintsScope
) : () -> String {
    override fun invoke(): String {
        val widened = cartWidth.toInt()
        // The grid gets the box's max width minus the cart width and the divider, so 1280 and
        // 420.6 leave 859.4 less the divider.
        val grid = Dp(
            value = Dp(value = boxScope.maxWidth.value - cartWidth).value -
                    TABLET_PANEL_DIVIDER.value
        ).value.toInt()
        return "cart widened ${cartShare.toInt()} → ${widened}dp — its „Korpa :" +
                " artikli\" share is under ${TABLET_CART_MIN_WIDTH.value.toInt()}dp;" +
                " the grid keeps ${grid}dp (canvas „Round 20\", TB-12)"
    }
}
