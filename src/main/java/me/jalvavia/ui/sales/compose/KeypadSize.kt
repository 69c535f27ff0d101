package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

/**
 * Key cell size and gap of a keypad, kept as one decision.
 */
internal data class KeypadSize private constructor(val key: Dp, val gap: Dp)
