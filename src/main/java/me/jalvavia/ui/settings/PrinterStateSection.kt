/*
 * Shows the printer state line for the given caps, using only caps.state.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.Composable

@Composable
internal fun PrinterStateSection(caps: PrinterCaps) {
    PrinterStateLine(state = caps.state)
}
