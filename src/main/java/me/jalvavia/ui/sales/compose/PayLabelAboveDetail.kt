package me.jalvavia.ui.sales.compose

internal class PayLabelAboveDetail(
    private val cartWidth: Float,
) : () -> String {
    /** The width is truncated, as in the other layout details. */
    override fun invoke(): String =
        "Za uplatu amount set below its label to fit a ${cartWidth.toInt()}dp cart"
}
