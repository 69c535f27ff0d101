package me.jalvavia.ui.reports

import androidx.compose.ui.unit.Dp

/**
 * The composition's visible height and whether the keyboard is open.
 */
private class VisibleFrame private constructor(val height: Dp, val keyboardOpen: Boolean) {

}
