/*
 * Holds only the terminal manager and forwards each invocation unchanged to its immediate restart
 * call.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

/**
 * Restarts the update now.
 */
internal class RestartMandatoryUpdate(
    private val terminalManager: TerminalManager
) : () -> Unit {
    override fun invoke() {
        terminalManager.restartUpdateNow()
    }
}
