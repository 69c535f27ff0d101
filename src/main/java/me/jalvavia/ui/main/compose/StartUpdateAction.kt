/*
 * Binds one pending update at construction, so every invocation starts that same update through
 * the terminal manager.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.util.terminal.TerminalManager

internal class StartUpdateAction(
    private val terminalManager: TerminalManager,
    private val update: PendingUpdate
) : () -> Unit {
    override fun invoke() {
        terminalManager.startUpdate(update)
    }
}
