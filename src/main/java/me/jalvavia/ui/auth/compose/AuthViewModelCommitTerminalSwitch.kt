package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

/**
 * Switches without checking any verdict, unlike applySwitchVerdict.
 */
internal fun AuthViewModel.commitTerminalSwitch(terminal: Terminal) {
    commitSelectTerminal(terminal)
}
