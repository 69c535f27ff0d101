/*
 * A callback that requests reprovisioning with a fixed reason tag that names the initializing
 * state.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

internal class ReprovisionInitializingAction(private val terminalManager: TerminalManager) : () -> Unit {
    override fun invoke() {
        terminalManager.reprovision("operator:Initializing")
    }
}
