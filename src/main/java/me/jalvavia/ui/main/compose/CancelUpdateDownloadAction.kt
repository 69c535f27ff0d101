/*
 * Wraps the terminal manager's download cancellation as a no-argument callback that a UI element
 * can invoke.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.terminal.TerminalManager

/**
 * Cancels the update download.
 */
internal class CancelUpdateDownloadAction(
    private val terminalManager: TerminalManager
) : () -> Unit {
    override fun invoke() {
        terminalManager.cancelUpdateDownload()
    }
}
