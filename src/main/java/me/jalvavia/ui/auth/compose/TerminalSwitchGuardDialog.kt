package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.sync.OutboxProcessor
import me.jalvavia.util.countMe

/**
 * The switch guard over the sign-in screens: asks to send the receipts still queued before the
 * terminal changes, shows the sending, and says so when some are still waiting afterwards.
 */
@Composable
fun TerminalSwitchGuardDialog(
    guard: TerminalSwitchGuard?,
    syncProgress: OutboxProcessor.SyncProgress,
    onConfirmLeave: (Terminal) -> Unit,
    onDismiss: () -> Unit,
) {
    when (guard) {
        null -> Unit
        is TerminalSwitchGuard.ConfirmDrain -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Računi čekaju slanje") },
            text = {
                Text(
                    "Na ovom uređaju ${countMe(guard.blockingCount, "račun čeka", "računa čekaju", "računa čeka")} slanje" +
                        (if (guard.rejectedCount > 0) " (odbijeno: ${guard.rejectedCount})" else "") +
                        ". Pošaljite ih prije promjene terminala."
                )
            },
            confirmButton = { TextButton(onClick = { onConfirmLeave(guard.target) }) { Text("Pošalji i promijeni") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Odustani") } },
        )
        TerminalSwitchGuard.Draining -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Slanje računa…") },
            text = {
                Column {
                    if (syncProgress.totalEntries > 0) Text("${syncProgress.syncedEntries} / ${syncProgress.totalEntries}")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = onDismiss) { Text("Odustani") } },
        )
        is TerminalSwitchGuard.StillPending -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Terminal nije promijenjen") },
            text = {
                Text(
                    "${countMe(guard.blockingCount, "račun još čeka", "računa još čekaju", "računa još čeka")} slanje" +
                        (if (guard.awaitingFicCount > 0) ", ${guard.awaitingFicCount} bez FIC-a" else "") +
                        ". Pokušajte ponovo kad se pošalju."
                )
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("U redu") } },
        )
    }
}
