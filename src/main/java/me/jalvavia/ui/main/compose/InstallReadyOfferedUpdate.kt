/*
 * Makes the same install call with the stored activity as InstallReadyMandatoryUpdate, but as a
 * separate class.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

/**
 * Installs the ready update.
 */
internal class InstallReadyOfferedUpdate(
    private val terminalManager: TerminalManager,
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        terminalManager.installReadyUpdate(activity)
    }
}
