package me.jalvavia.ui.sales.compose

/**
 * How a keypad fits the space it is given.
 */
enum class KeypadFit {
    FULL,

    SHRUNK,

    AT_FLOOR
}
