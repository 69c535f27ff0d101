/*
 * Asks the terminal manager to install the ready update, handing it the activity supplied at
 * construction.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

/**
 * Installs the ready update.
 */
internal class InstallReadyMandatoryUpdate(
    private val terminalManager: TerminalManager,
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        terminalManager.installReadyUpdate(activity)
    }
}
