/*
 * Builds the pay-amount explanation from the chosen and preferred sp sizes and the cart width.
 */
package me.jalvavia.ui.sales.compose

internal class PayAmountSpDetail(
    private val sp: Int,
    private val preferred: Int,
    private val cartWidth: Float,
) : () -> String {
    /**
     * toInt() truncates the cart width, so 311.8 prints as 311dp.
     */
    override fun invoke(): String =
        "Za uplatu amount set at ${sp}sp, under its " +
            "${preferred}sp, to fit beside its label in a ${cartWidth.toInt()}dp cart " +
            "(canvas \u201eRound 21\", TB-29)"
}
