/*
 * Forwards the terminal list and skip-PIN flag to showTerminalPicker unchanged.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

internal fun AuthViewModel.fetchTerminalsShowPicker(
    terminals: List<Terminal>,
    canSkipPin: Boolean,
) {
    showTerminalPicker(terminals, canSkipPin)
}
