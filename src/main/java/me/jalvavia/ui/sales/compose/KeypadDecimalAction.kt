package me.jalvavia.ui.sales.compose

/** The keypad's decimal action: sends the decimal point to [onKey]. */
class KeypadDecimalAction(private val onKey: (String) -> Unit) : () -> Unit {
    /**
     * Always sends ".", whatever the locale's decimal separator is.
     */
    override fun invoke() = onKey(".")
}
