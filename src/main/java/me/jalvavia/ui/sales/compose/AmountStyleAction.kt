/*
 * Wraps a callback so that invoking it passes the stored sp together with the preferred style's
 * font size rounded to a whole number.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.text.TextStyle
import kotlin.math.roundToInt

private class AmountStyleAction(
    private val onAmountSp: (Int, Int) -> Unit,
    private val sp: Int,
    private val preferred: TextStyle,
) : () -> Unit {
    override fun invoke() = onAmountSp(sp, preferred.fontSize.value.roundToInt())
}
