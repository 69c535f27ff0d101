/*
 * Commits the given terminal when shouldAutoSelect is true, otherwise shows the picker; canSkipPin
 * reaches only the picker.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

internal fun AuthViewModel.fetchTerminalsPick(
    shouldAutoSelect: Boolean,
    terminal: Terminal,
    terminals: List<Terminal>,
    canSkipPin: Boolean,
) {
    if (shouldAutoSelect) {
        commitSelectTerminal(terminal)
    } else {
        showTerminalPicker(terminals, canSkipPin)
    }
}
