/*
 * Acts on an outbox switch verdict: an unblocked verdict commits the terminal switch at once,
 * while a blocked one records a Bugsnag breadcrumb and publishes a ConfirmDrain guard with the
 * target terminal, leaving the switch uncommitted.
 */
package me.jalvavia.ui.auth.compose

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.sync.OutboxProcessor

internal fun AuthViewModel.applySwitchVerdict(
    verdict: OutboxProcessor.SwitchVerdict,
    terminal: Terminal
) {
    if (!verdict.blocked) {
        commitSelectTerminal(terminal)
    } else {
        // Blocked — the queue still holds work that must be drained first.
        // Surface the switch guard instead of switching here.
        try {
            // Every value is sent as a string, and a missing fiscal code becomes the literal text
            // "null". Any exception here is swallowed, so the guard below is still set.
            Bugsnag.leaveBreadcrumb(
                "Terminal switch BLOCKED (drain-first)",
                mapOf(
                    "targetTerminalId" to "${terminal.id}",
                    "targetTcr" to (terminal.fiscalCode ?: "null"),
                    "blockingCount" to "${verdict.blockingCount}",
                    "awaitingFic" to "${verdict.awaitingFicCount}",
                    "rejected" to "${verdict.rejectedCount}"
                ),
                BreadcrumbType.STATE
            )
        } catch (_: Exception) { /* breadcrumb best-effort */ }
        // The guard carries only blockingCount and rejectedCount; awaitingFicCount appears only in
        // the breadcrumb above.
        _switchGuard.value = TerminalSwitchGuard.ConfirmDrain(
            blockingCount = verdict.blockingCount,
            rejectedCount = verdict.rejectedCount,
            target = terminal
        )
    }
}
