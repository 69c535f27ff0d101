/*
 * Builds the pay-label explanation text from the chosen sp size and the cart width, truncated to
 * whole dp.
 */
package me.jalvavia.ui.sales.compose

internal class PayLabelSteppedDetail(
    private val sp: Int,
    private val cartWidth: Float,
) : () -> String {
    override fun invoke(): String =
        "IZABERI NAČIN PLAĆANJA set at ${sp}sp to stay on one line in a " +
            "${cartWidth.toInt()}dp cart (canvas \u201eRound 20\", TB-7)"
}
