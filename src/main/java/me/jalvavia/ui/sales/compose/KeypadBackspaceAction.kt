package me.jalvavia.ui.sales.compose

/** The keypad's backspace action: sends the backspace key to [onKey]. */
class KeypadBackspaceAction(private val onKey: (String) -> Unit) : () -> Unit {
    /**
     * onKey receives the literal ⌫ string and must match that exact character.
     */
    override fun invoke() = onKey("⌫")
}
