/*
 * Exposes the terminal manager's update dismissal as a no-argument callback for the UI.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

internal class DismissUpdateAction(
    private val terminalManager: TerminalManager
) : () -> Unit {
    override fun invoke() {
        terminalManager.dismissUpdate()
    }
}
