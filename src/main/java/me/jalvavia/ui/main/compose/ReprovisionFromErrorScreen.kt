/*
 * Requests reprovisioning and labels the request with the class of whatever terminal state is
 * current when the callback is invoked.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.runtime.State
import me.jalvavia.util.terminal.TerminalManager
import me.jalvavia.util.terminal.TerminalState

internal class ReprovisionFromErrorScreen(
    private val terminalManager: TerminalManager,
    private val terminalState: State<TerminalState>
) : () -> Unit {
    override fun invoke() {
        // The state is read at call time, not at construction. For example, a current state of
        // class X gives the reason operator:X.
        terminalManager.reprovision("operator:${terminalState.value::class.java.simpleName}")
    }
}
