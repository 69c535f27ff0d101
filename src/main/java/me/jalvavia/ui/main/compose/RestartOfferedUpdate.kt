/*
 * Makes the same immediate restart call as RestartMandatoryUpdate, as a separate callback class.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

/**
 * Restarts the update now.
 */
internal class RestartOfferedUpdate(
    private val terminalManager: TerminalManager
) : () -> Unit {
    override fun invoke() {
        terminalManager.restartUpdateNow()
    }
}
