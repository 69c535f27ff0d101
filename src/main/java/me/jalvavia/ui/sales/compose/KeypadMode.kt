package me.jalvavia.ui.sales.compose

/**
 * Keypad input mode: its limits and whether values are shown with a decimal comma.
 */
enum class KeypadMode(internal val limits: KeypadLimits, internal val decimalComma: Boolean) {
    /**
     * Both modes show a decimal comma; the buffer itself keeps '.'.
     */
    QUANTITY(KeypadLimits.QUANTITY, decimalComma = true),
    PRICE(KeypadLimits.PRICE, decimalComma = true),
}
