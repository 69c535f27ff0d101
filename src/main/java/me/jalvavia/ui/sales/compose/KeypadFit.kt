package me.jalvavia.ui.sales.compose

/**
 * How a keypad fits the space it is given.
 */
internal enum class KeypadFit {
    FULL,

    SHRUNK,

    AT_FLOOR
}
