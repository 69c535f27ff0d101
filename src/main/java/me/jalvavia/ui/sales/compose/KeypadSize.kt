package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

/**
 * Key cell size and gap of a keypad, kept as one decision.
 */
data class KeypadSize(val key: Dp, val gap: Dp)
