/*
 * Requests reprovisioning and tags it with the simple class name of the terminal state held when
 * invoked.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.runtime.State
import me.jalvavia.util.terminal.TerminalManager
import me.jalvavia.util.terminal.TerminalState

private class ReprovisionWithState(
    private val terminalManager: TerminalManager,
    private val terminalState: State<TerminalState>
) : () -> Unit {
    override fun invoke() {
        // The value is read on each call, so the tag follows state changes. For example, a state
        // of class Y yields operator:Y.
        terminalManager.reprovision("operator:${terminalState.value::class.java.simpleName}")
    }
}
