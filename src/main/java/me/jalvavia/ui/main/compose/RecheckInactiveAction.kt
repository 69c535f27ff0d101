/*
 * A callback that asks the terminal manager for an immediate recheck, tagged with a fixed operator
 * reason string.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

private class RecheckInactiveAction(
    private val terminalManager: TerminalManager
) : () -> Unit {
    override fun invoke() {
        terminalManager.recheckNow("operator:Inactive")
    }
}
