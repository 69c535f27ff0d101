package me.jalvavia.data.sync

import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase,
) {
    /**
     * Abandon ordinal collision recovery for outbox entry [entryId], with [reason] as the cause.
     *
     * The entry is moved 'syncing' → 'failed' explicitly, so the drain can retry it once the
     * missing piece is hydrated instead of leaving it in 'syncing' for the stale sweep. If that
     * update fails, the failure is logged and the entry stays where it is.
     */
    private suspend fun handleOrdinalCollisionAbandon(
        entryId: Long,
        reason: String,
    ) {
        // Logged before the update is attempted, so the abandon reason is recorded even when
        // moving the entry fails.
        FileLogger.e("OutboxProcessor", "Ordinal collision recovery ABANDONED for outbox $entryId — $reason. Entry moved 'syncing' -> 'failed' so the drain retries it once the missing piece is hydrated; it would otherwise wait in 'syncing' for the stale sweep while still counting toward sticky-offline.")
        // A failed update is logged and swallowed, so abandoning never throws to the caller; the
        // entry then stays in 'syncing'.
        runCatching {
            offlineDatabase.syncOutboxDao().updateTransientFailure(
                entryId, "failed", "Ordinal collision recovery abandoned: $reason",
            )
        }.onFailure { e ->
            FileLogger.e("OutboxProcessor", "Could not move outbox $entryId out of 'syncing' — it stays unreachable", e)
        }
    }
}
