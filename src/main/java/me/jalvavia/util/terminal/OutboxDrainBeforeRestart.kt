package me.jalvavia.util.terminal

import kotlinx.coroutines.delay
import me.jalvavia.data.sync.OutboxProcessor

/**
 * Triggers an outbox drain and waits until no unsynced entries remain.
 */
internal suspend fun drainOutboxBeforeRestart(outbox: OutboxProcessor) {
    outbox.triggerDrain()
    // Polls every 500 ms without a limit; cancelling the caller ends the wait.
    while (outbox.hasUnsyncedEntries()) delay(500)
}
