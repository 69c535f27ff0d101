package me.jalvavia.ui.reports

import androidx.compose.ui.unit.Dp

/**
 * The visible frame of the activity window: usable height and whether the keyboard is open,
 * read from the decor view so the sheet follows the real keyboard state instead of guessing
 * from text focus.
 */
internal data class VisibleFrame(val height: Dp, val keyboardOpen: Boolean)
