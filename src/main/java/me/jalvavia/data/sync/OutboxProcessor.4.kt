package me.jalvavia.data.sync

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.sync.PushSyncRequest
import me.jalvavia.data.remote.SyncService
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val syncService: SyncService,
    private val offlineDatabase: OfflineDatabase,
    private val sessionManager: SessionManager,
    /** Returns true while the device is offline; the drain is skipped or stopped then. */
    private val isOffline: () -> Boolean,
    /**
     * Invoked at the end of every drain that got past the initial checks,
     * whether it succeeded or failed. Exceptions it throws are caught and logged.
     */
    private val onDrainCycleComplete: () -> Unit,
    private val drainMutex: Mutex,
    private val _syncProgress: MutableStateFlow<SyncProgress>,
) {
    /**
     * The retention values are Long because 90 days is 7,776,000,000 ms, which exceeds
     * Int.MAX_VALUE (2,147,483,647). Two days is 172,800,000 ms.
     */
    companion object {
        private const val TAG = "OutboxProcessor"
        /**
         * Upper bound on push cycles per drain, so a server that keeps
         * failing pushes can't keep the drain running indefinitely.
         * Each cycle ships up to [BATCH_SIZE] entries.
         */
        private const val MAX_DRAIN_CYCLES = 20
        /** Brief pause between drain cycles — prevents tight-looping on network hiccups. */
        private const val BETWEEN_CYCLE_DELAY_MS = 10_000L
        /** Maximum number of outbox entries pushed per drain cycle. */
        private const val BATCH_SIZE = 10
        /** Entries left in `syncing` longer than this are re-queued (5 minutes). */
        private const val STALE_THRESHOLD_MS = 5 * 60 * 1000L
        /** Rejected entries older than this get hard-deleted (90 days). */
        private val REJECTED_RETENTION_MS = 90L * 24 * 60 * 60 * 1000
        /** Synced entries older than this get cleaned up (2 days). */
        private val RETENTION_MS = 2L * 24 * 60 * 60 * 1000
    }

    /**
     * Drains the outbox under [drainMutex] in batches of up to [BATCH_SIZE],
     * pausing [BETWEEN_CYCLE_DELAY_MS] between cycles, until the outbox is
     * empty, the device goes offline, or [MAX_DRAIN_CYCLES] is reached.
     *
     * A batch whose push fails is marked `failed` and the loop moves on to
     * the next cycle. Old synced and rejected rows are cleaned up at the end.
     */
    private suspend fun drain() {
        // The whole drain, including the pauses between cycles and the completion hook, runs under
        // this lock, so a second caller waits until this drain ends. A return inside the block
        // exits drain() and releases the lock.
        drainMutex.withLock {
        val schemaName = sessionManager.getSchemaName()
        if (schemaName == null) {
            Log.w(TAG, "Drain ABORTED: no schema name")
            FileLogger.w(TAG, "Drain ABORTED: no schema name")
            // Returning here happens before the try, so the finally block does not run. The
            // progress flow is left as it was, and onDrainCycleComplete is not invoked.
            return
        }

        if (isOffline()) {
            Log.d(TAG, "Drain SKIPPED: offline (will retry on reconnect)")
            FileLogger.d(TAG, "Drain SKIPPED: offline (will retry on reconnect)")
            return
        }

        val initialTotal = offlineDatabase.syncOutboxDao().countUnsynced(schemaName)
        val initialRejected = offlineDatabase.syncOutboxDao().countRejected(schemaName)
        val initialAwaitingFic = offlineDatabase.syncOutboxDao().countAwaitingFic(schemaName)
        Log.i(TAG, "Drain START: unsynced=$initialTotal rejected=$initialRejected " +
            "awaitingFic=$initialAwaitingFic")
        FileLogger.i(TAG, "Drain START: unsynced=$initialTotal rejected=$initialRejected " +
            "awaitingFic=$initialAwaitingFic")
        if (initialTotal > 0) {
            // Progress is published only when something is pending. The finally block then only
            // flips `active`, leaving the last `pending` value in place.
            _syncProgress.value = SyncProgress(active = true, pending = initialTotal)
        }

        try {
            // Re-queue entries stuck in "syncing" for longer than STALE_THRESHOLD_MS.
            val recovered = offlineDatabase.syncOutboxDao()
                .recoverStale(System.currentTimeMillis() - STALE_THRESHOLD_MS)
            if (recovered > 0) {
                Log.w(TAG, "Recovered $recovered stale 'syncing' entries")
                FileLogger.w(TAG, "Recovered $recovered stale 'syncing' entries")
            }
            // Bring legacy client-rejected auth entries back so they are pushed again.
            val resurrected = offlineDatabase.syncOutboxDao().resurrectAuthRejected(schemaName)
            if (resurrected > 0) {
                Log.i(TAG, "Resurrected $resurrected legacy client-rejected entries")
                FileLogger.i(TAG, "Resurrected $resurrected legacy client-rejected entries")
            }

            var cycle = 0
            while (cycle < MAX_DRAIN_CYCLES) {
                if (isOffline()) {
                    Log.d(TAG, "Drain ABORTED mid-cycle: went offline")
                    FileLogger.d(TAG, "Drain ABORTED mid-cycle: went offline")
                    break
                }

                val entries = offlineDatabase.syncOutboxDao().getPendingEntries(
                    schemaName = schemaName,
                    maxPayloads = BATCH_SIZE
                )
                if (entries.isEmpty()) {
                    // Here `cycle` counts the batches already processed. An outbox that is empty
                    // at the first check logs 0.
                    Log.d(TAG, "Outbox empty after $cycle cycles")
                    FileLogger.d(TAG, "Outbox empty after $cycle cycles")
                    break
                }
                Log.i(TAG, "Drain cycle $cycle: ${entries.size} entries")
                FileLogger.i(TAG, "Drain cycle $cycle: ${entries.size} entries")

                // Mark the batch as "syncing" while it is being pushed.
                offlineDatabase.syncOutboxDao().updateStatusBatch(entries.map { it.id }, "syncing")

                val pushEntries = buildPushEntries(entries)
                // Every entry in the batch, already marked `syncing`, is moved to `failed`. This
                // keeps the same rows from being picked up again as `syncing` within this drain.
                if (pushEntries.isEmpty()) {
                    Log.w(TAG, "No valid entries to push — marking as failed")
                    FileLogger.w(TAG, "No valid entries to push — marking as failed")
                    entries.forEach { outbox ->
                        offlineDatabase.syncOutboxDao().updateResult(
                            id = outbox.id,
                            status = "failed",
                            error = "Could not build payload (missing data)"
                        )
                    }
                    // Terminal state for this batch — fall through to cycling
                    // logic so we can try any remaining pending entries.
                } else {
                try {
                    val response = syncService.pushSync(PushSyncRequest(entries = pushEntries)).execute()
                    // A successful response with no `data` also lands in the else branch. There
                    // its 2xx code is not in the transient set, so the batch is marked as a
                    // permanent failure.
                    val result = if (response.isSuccessful) response.body()?.data else null

                    if (result != null) {
                        processResults(result.results, entries)
                    } else {
                        val httpCode = response.code()
                        val errorMsg = "HTTP $httpCode: ${response.message()}"

                        // 401/403/408/429 and 5xx are transient; every other
                        // code (including a success without data) is permanent.
                        val isTransient = httpCode in setOf(401, 403, 408, 429) ||
                            httpCode in 500..599

                        if (isTransient) {
                            // Don't count this as a payload attempt; the next
                            // drain re-sends the same payload.
                            Log.w(TAG, "Push sync transient error (will retry without counting): " +
                                "$errorMsg — ${entries.size} entries")
                            FileLogger.w(TAG, "Push sync transient error (will retry without counting): " +
                                "$errorMsg — ${entries.size} entries")
                            entries.forEach { outbox ->
                                offlineDatabase.syncOutboxDao().updateTransientFailure(
                                    id = outbox.id,
                                    status = "failed",
                                    error = errorMsg
                                )
                            }
                        } else {
                            val msg = "Push sync failed (permanent HTTP error): $errorMsg — ${entries.size} entries"
                            Log.e(TAG, msg)
                            FileLogger.e(TAG, msg)
                            entries.forEach { outbox ->
                                offlineDatabase.syncOutboxDao().updateResult(
                                    id = outbox.id,
                                    status = "failed",
                                    error = errorMsg
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Network exception or failure while handling the response.
                    // Treated as transient: mark the batch failed without
                    // counting an attempt so the next drain re-sends it.
                    Log.w(TAG, "Push sync network error (transient, won't count attempt): " +
                        "${e.message} — ${entries.size} entries")
                    FileLogger.w(TAG, "Push sync network error (transient, won't count attempt): " +
                        "${e.message} — ${entries.size} entries")
                    entries.forEach { outbox ->
                        offlineDatabase.syncOutboxDao().updateTransientFailure(
                            id = outbox.id,
                            status = "failed",
                            error = e.message ?: "Network error"
                        )
                    }
                }
                } // end else (pushEntries not empty)

                // The counter advances whether the batch succeeded, failed, or could not be built.
                // A server that keeps failing therefore ends the drain after MAX_DRAIN_CYCLES.
                // That is at most 20 × 10 = 200 entries per drain.
                cycle++
                // Small pause so a brief network blip doesn't burn all the
                // loop iterations in milliseconds. Cheap insurance.
                if (cycle < MAX_DRAIN_CYCLES) {
                    // delay() suspends while still holding drainMutex, so each pause also keeps
                    // any other drain waiting. A full run of 20 cycles spends 19 × 10 s = 190 s
                    // just in pauses.
                    delay(BETWEEN_CYCLE_DELAY_MS)
                }
            }

            // Clean up synced and rejected entries beyond their retention windows.
            val now = System.currentTimeMillis()
            // Cleanup runs however the loop ended: empty outbox, offline, or cycle cap. It is
            // skipped when an exception reaches the outer catch.
            val deleted = offlineDatabase.syncOutboxDao().cleanupOld(
                syncedBefore = now - RETENTION_MS,
                rejectedBefore = now - REJECTED_RETENTION_MS
            )
            if (deleted > 0) {
                Log.d(TAG, "Cleaned up $deleted old outbox entries")
                FileLogger.i(
                    TAG,
                    "Outbox retention: deleted $deleted entries " +
                    "(synced >2d, rejected >90d) " +
                    "— their FIC survives only on offline_invoices.fic",
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Outbox drain error", e)
            FileLogger.e(TAG, "Outbox drain error", e)
        } finally {
            // Clear sync progress indicator
            _syncProgress.value = _syncProgress.value.let {
                // The flow is only written when it is active, which avoids emitting a copy of an
                // already-inactive state.
                if (it.active) it.copy(active = false) else it
            }
            // Run the hook; its exceptions are logged, never propagated.
            try {
                // The hook runs while drainMutex is still held, so a hook that starts another
                // drain on the same mutex would wait for this one to finish.
                onDrainCycleComplete()
            } catch (e: Exception) {
                FileLogger.w(TAG, "onDrainCycleComplete hook threw: ${e.message}")
            }
        }

        } // end drainMutex.withLock
    }

}
