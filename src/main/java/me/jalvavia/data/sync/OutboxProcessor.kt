package me.jalvavia.data.sync

import android.util.Log
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.sync.FicStatusRequest
import me.jalvavia.data.model.sync.PushCashDepositPayload
import me.jalvavia.data.model.sync.PushInvoicePayload
import me.jalvavia.data.model.sync.PushSyncEntry
import me.jalvavia.data.model.sync.PushSyncEntryResult
import me.jalvavia.data.model.sync.PushSyncRequest
import me.jalvavia.data.remote.SyncService
import me.jalvavia.data.sync.fiscal.FiscalXmlBuilder
import me.jalvavia.data.sync.fiscal.InvoiceCalculation
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.clock.ClockSkewNotifier
import me.jalvavia.util.log.FileLogger

/**
 * The buyer columns of an offline invoice as wire-payload key/value pairs.
 */
fun OfflineInvoice.pushBuyerFields(): Array<Pair<String, Any?>> = arrayOf(
    "customer_name" to customerName,
    "customer_id_number" to customerIdNumber,
    "customer_identification_type" to customerIdentificationType,
    "customer_secondary_vat_number" to customerSecondaryVatNumber,
    "customer_tax_card_number" to customerTaxCardNumber,
    "customer_address" to customerAddress,
    "customer_city" to customerCity,
    "customer_country" to customerCountry,
    "customer_postal_code" to customerPostalCode,
)

/**
 * Write an invoice's current buyer onto its signed-XML params.
 */
fun FiscalXmlBuilder.InvoiceXmlParams.withSignedBuyerOf(
    invoice: OfflineInvoice,
): FiscalXmlBuilder.InvoiceXmlParams = copy(
    customerName = invoice.customerName,
    customerIdNumber = invoice.customerIdNumber,
    customerIdentificationType = invoice.customerIdentificationType,
    customerTaxCardNumber = invoice.customerTaxCardNumber,
    customerAddress = invoice.customerAddress,
    customerCity = invoice.customerCity,
    customerCountry = invoice.customerCountry,
)

/** The wire payload maps leave out null values, which Gson would drop anyway. */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.withoutNulls(): Map<String, Any> = filterValues { it != null } as Map<String, Any>

/**
 * Drains the local sync outbox through the backend: pushes offline invoices and deposits in
 * batches, polls the FIC of accepted invoices, recovers ordinal collisions by re-signing, and
 * guards TCR/terminal switches until the outbox is clear. A periodic loop backs up the triggers.
 */
class OutboxProcessor(
    private val syncService: SyncService,
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope,
    private val isOffline: () -> Boolean = { OfflineSimulator.isOffline },
    private val onDrainCycleComplete: () -> Unit = {},
) {
    /**
     * The retention values are Long because 90 days is 7,776,000,000 ms, which exceeds
     * Int.MAX_VALUE (2,147,483,647). Two days is 172,800,000 ms.
     */
    companion object {
        private const val TAG = "OutboxProcessor"
        /** Maximum number of outbox entries pushed per drain cycle. */
        private const val BATCH_SIZE = 10
        private const val PERIODIC_CHECK_MS = 60_000L
        private const val RECONNECT_JITTER_MS = 120_000L
        /** Brief pause between drain cycles — prevents tight-looping on network hiccups. */
        private const val CYCLE_PAUSE_MS = 10_000L
        // Safety valve: maximum number of sync cycles in one drain.
        /**
         * Upper bound on push cycles per drain, so a server that keeps
         * failing pushes can't keep the drain running indefinitely.
         * Each cycle ships up to [BATCH_SIZE] entries.
         */
        private const val MAX_CYCLES = 20
        /** Synced entries older than this get cleaned up (2 days). */
        private const val RETENTION_MS = 2L * 24 * 3_600_000 // 2 days
        /** Rejected entries older than this get hard-deleted (90 days). */
        private const val REJECTED_RETENTION_MS = 90L * 24 * 3_600_000 // 90 days
        // Failure categories that retrying won't fix.
        /** Error categories that are rejected outright instead of retried. */
        private val FATAL_CATEGORIES = setOf("FATAL_VALIDATION", "FATAL_CERTIFICATE", "FATAL_CONFIG") + setOf(
            "VALIDATION", "JSON_PARSE", "FISCAL_ENGINE",
            "USB_LATENCY", "TCP_LATENCY", "USB_TCP_DIVERGENCE", "AMBIGUOUS_DEFAULT",
            "EXTERNAL_TERMINAL_UNAUTHORIZED", "EXTERNAL_TERMINAL_INACTIVE",
            "EXTERNAL_TERMINAL_REVOKED", "EXTERNAL_TERMINAL_MISMATCH",
            "EXTERNAL_HOST_MISMATCH", "EXTERNAL_TERMINAL_HOST_MISMATCH",
            "FISCAL_ORDINAL_OUT_OF_RANGE"
        ) + setOf(ErrorCategory.BUSINESS_RULE, ErrorCategory.DUPLICATE)
        private const val STALE_AWAITING_FIC_MS = 30 * 60_000L // 30 min
        /** Entries left in `syncing` longer than this are re-queued (5 minutes). */
        private const val STALE_THRESHOLD_MS = 5 * 60_000L // 5 min

        /**
         * Triage of a failed deposit result. Device clock skew is rejected first;
         * error code 11 outside the fatal categories is retried as transient.
         */
        fun classifyFailedDepositResult(
            errorCode: Int?,
            errorCategory: String?,
            code: String?,
        ): DepositResultAction = when {
            code == "DEVICE_CLOCK_IN_FUTURE" ||
                code == "DEVICE_CLOCK_IN_PAST" -> DepositResultAction.CLOCK_SKEW_REJECT
            // Order matters here: code 11 in a fatal category falls through to FATAL_REJECT, and a
            // clock-skew code wins over any error code or category.
            errorCode == 11 && errorCategory !in FATAL_CATEGORIES -> DepositResultAction.TRANSIENT_RETRY
            errorCategory in FATAL_CATEGORIES -> DepositResultAction.FATAL_REJECT
            else -> DepositResultAction.RETRYABLE_FAIL
        }

        /** A switch is blocked without a schema or while another terminal still has blocking work. */
        fun evaluateSwitchBlocked(
            schemaNull: Boolean,
            blockingInvoicesOtherTcr: Int,
            blockingDepositsOtherTerminal: Int,
        ): Boolean = schemaNull || blockingInvoicesOtherTcr > 0 || blockingDepositsOtherTerminal > 0
    }


    private var processingJob: Job? = null
    // Serializes drains so only one runs at a time.
    private val drainMutex = Mutex()

    /** Atomic carrier for the drain Job during the jitter window: identity marks which Job awaits
     *  jitter; reset to null once the wait completes or is cancelled. */
    private val jitterWaitingJob = AtomicReference<Job?>(null)

    private val _syncProgress = MutableStateFlow(SyncProgress())
    /** Current sync progress. */
    val syncProgress: StateFlow<SyncProgress> = _syncProgress

    /** Start the periodic check loop. */
    fun start() {
        startPeriodicCheck()
    }

    /** Stop all background processing. */
    fun stop() {
        processingJob?.cancel()
        periodicJob?.cancel()
    }

    /**
     * Trigger immediate outbox drain (bypasses periodic schedule).
     *
     * @param bypassJitter When true, an in-flight reconnect-jitter wait is cancelled and the drain
     *   runs immediately. When false (default), nothing new is started while a drain is running.
     *
     * @return The trigger disposition — see [DrainTrigger].
     */
    fun triggerDrain(bypassJitter: Boolean = false): DrainTrigger {
        val waitingJob = processingJob
        val waitingOn = jitterWaitingJob.get()
        if (bypassJitter &&
            waitingJob != null && waitingJob.isActive &&
            waitingOn === waitingJob &&
            jitterWaitingJob.compareAndSet(waitingOn, null)
        ) {
            waitingOn?.cancel()
            processingJob = scope.launch(Dispatchers.IO) { drain() }
            FileLogger.i(TAG, "Drain triggered explicitly — cancelled the pending reconnect-jitter wait, draining now")
            return DrainTrigger.JITTER_WAIT_BYPASSED
        }
        if (waitingJob != null && waitingJob.isActive) {
            val msg = "Drain already in progress"
            Log.d(TAG, msg); FileLogger.d(TAG, msg)
            return DrainTrigger.ALREADY_RUNNING
        }
        processingJob = scope.launch(Dispatchers.IO) { drain() }
        return DrainTrigger.STARTED
    }

    /**
     * Trigger drain with a random 0-2 minute jitter delay.
     *
     * The jitter coroutine starts on [CoroutineStart.LAZY] — its Job identity is known synchronously
     * before execution starts. [jitterWaitingJob] is CAS'd with that exact Job so [triggerDrain]
     * with `bypassJitter=true` can decide bypass-or-defer atomically. During the wait,
     * [processingJob].isActive stays true so overlap guards block duplicates.
     */
    fun triggerDrainWithJitter() {
        val currentJob = processingJob
        if (currentJob != null && currentJob.isActive) {
            val msg = "Drain already in progress"
            Log.d(TAG, msg); FileLogger.d(TAG, msg)
            return
        }
        // LAZY start makes the Job exist before its body runs, so it is stored in jitterWaitingJob
        // first. Otherwise the body could reach its CAS before the set and skip the drain.
        val jitterJob = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            val selfJob = coroutineContext[Job]
            // Ranges over 0 to 120_000 ms. For example, a random value of 0.5 gives 60_000 ms,
            // logged as 60 s.
            val delayMs = (Math.random() * RECONNECT_JITTER_MS).toLong()
            val delaySeconds = delayMs / 1000
            val msg = "Reconnect drain in ${delaySeconds}s (jitter)"
            Log.i(TAG, msg); FileLogger.i(TAG, msg)
            delay(delayMs)
            // If the CAS fails, a bypass has already claimed this wait and launched its own drain,
            // so returning here keeps the drain from running twice.
            if (!jitterWaitingJob.compareAndSet(selfJob, null)) return@launch
            drain()
        }
        // Set before start so the body's compareAndSet(selfJob, null) can match.
        jitterWaitingJob.set(jitterJob)
        // processingJob stays active through the delay, so the overlap checks treat the wait as a
        // running drain.
        processingJob = jitterJob
        jitterJob.start()
    }

    /**
     * Check if any outbox entries are pending sync.
     */
    suspend fun hasUnsyncedEntries(): Boolean {
        // With no schema name there is nothing to count, so report no pending entries.
        val schemaName = sessionManager.getSchemaName() ?: return false
        val dao = offlineDatabase.syncOutboxDao()
        return dao.countUnsynced(schemaName) > 0
    }

    /**

     * Disposition of a drain trigger.
     */
    enum class DrainTrigger {
        STARTED,
        JITTER_WAIT_BYPASSED,
        ALREADY_RUNNING,
    }

    /**
     * Outcome of an [isSwitchBlocked] check. [blocked] is the block decision;
     * the counters report the work behind it.
     */
    data class SwitchVerdict(
        val blocked: Boolean,
        val blockingCount: Int,
        /** Invoices awaiting FIC under a TCR other than the target; reported, never blocks on its own. */
        val awaitingFicCount: Int = 0,
        val rejectedCount: Int = 0
    )

    /**
     * Guard check performed before allowing a TCR or terminal switch.
     * A switch is blocked when the outbox still holds
     *
     *   - invoices under a different TCR than the target
     *   - shift deposits for a different terminal than the target
     *
     * or when there is no schema or no target TCR. The awaiting-FIC and rejected
     * counts are reported alongside but do not affect the decision.
     */
    suspend fun isSwitchBlocked(
        targetFiscalCode: String?,
        targetTerminalId: Int
    ): SwitchVerdict {
        val schema = sessionManager.getSchemaName()
        // No schema or no target TCR: block to be safe.
        if (schema == null || targetFiscalCode.isNullOrBlank()) {
            Log.w(TAG, "[SwitchGuard] isSwitchBlocked → BLOCK (unsafe): schema=$schema targetTcr=$targetFiscalCode")
            FileLogger.w(TAG, "[SwitchGuard] isSwitchBlocked → BLOCK (unsafe): schema=$schema targetTcr=$targetFiscalCode")
            // The zero counts here do not mean the outbox is empty; only blocked is meaningful on
            // this path.
            return SwitchVerdict(true, 0, 0, 0)
        }

        val outboxDao = offlineDatabase.syncOutboxDao()
        val invoicesUnderOtherTcr = outboxDao.countBlockingInvoicesUnderOtherTcr(schema, targetFiscalCode)
        val depositsForOtherTerminal = outboxDao.countBlockingDepositsForOtherTerminal(schema, targetTerminalId)
        val awaitingFic = outboxDao.countBlockingAwaitingFicInvoicesUnderOtherTcr(schema, targetFiscalCode)
        val rejected = outboxDao.countRejected(schema)
        /**
         * blockingCount covers only other-TCR invoices and other-terminal deposits; awaiting-FIC
         * and rejected entries are excluded.
         */
        val count = invoicesUnderOtherTcr + depositsForOtherTerminal

        val blocked = evaluateSwitchBlocked(
            schemaNull = false,
            blockingInvoicesOtherTcr = invoicesUnderOtherTcr,
            blockingDepositsOtherTerminal = depositsForOtherTerminal
        )

        FileLogger.d(
            TAG,
            "[SwitchGuard] isSwitchBlocked target=$targetTerminalId/$targetFiscalCode " +
                "blocked=$blocked invOtherTcr=$invoicesUnderOtherTcr " +
                "depOtherTerm=$depositsForOtherTerminal awaitingFic=$awaitingFic " +
                "rejected=$rejected schema=$schema"
        )
        return SwitchVerdict(blocked, count, awaitingFic, rejected)
    }

    /**
     * Best-effort drain that loops `triggerDrain(bypassJitter = true)` + `processingJob?.join()`
     * until [isSwitchBlocked] reports false or [capMs] expires. Returns true on clean drain,
     * false on timeout.
     */
    suspend fun drainToClearForSwitch(
        targetFiscalCode: String?,
        targetTerminalId: Int,
        capMs: Long = 240_000L
    ): Boolean {
        val startMs = System.currentTimeMillis()
        var iteration = 0
        Log.i(
            TAG,
            "[SwitchGuard] drainToClearForSwitch START target=$targetTerminalId/$targetFiscalCode cap=${capMs}ms"
        )
        FileLogger.i(
            TAG,
            "[SwitchGuard] drainToClearForSwitch START target=$targetTerminalId/$targetFiscalCode cap=${capMs}ms"
        )
        while (true) {
            iteration++
            triggerDrain(bypassJitter = true)
            // If triggerDrain only queued, this waits for the drain already running rather than a
            // new one.
            processingJob?.join()
            // Poll entries awaiting FIC so the verdict below reflects their latest state.
            pollAwaitingFicEntries()
            val verdict = isSwitchBlocked(targetFiscalCode, targetTerminalId)
            val elapsed = System.currentTimeMillis() - startMs
            // A clear verdict is checked before the cap, so a drain that clears after capMs still
            // returns true.
            if (!verdict.blocked) {
                Log.i(TAG, "[SwitchGuard] CLEARED in ${elapsed}ms after $iteration iteration(s)")
                FileLogger.i(TAG, "[SwitchGuard] CLEARED in ${elapsed}ms after $iteration iteration(s)")
                return true
            }
            // The cap is checked only after a full drain, poll and verdict, so the first iteration
            // always runs and the total time can exceed capMs by one iteration.
            if (elapsed >= capMs) {
                Log.w(
                    TAG,
                    "[SwitchGuard] TIMEOUT after ${elapsed}ms ($iteration iterations) — blocking=${verdict.blockingCount} awaitingFic=${verdict.awaitingFicCount}"
                )
                FileLogger.w(
                    TAG,
                    "[SwitchGuard] TIMEOUT after ${elapsed}ms ($iteration iterations) — blocking=${verdict.blockingCount} awaitingFic=${verdict.awaitingFicCount}"
                )
                return false
            }
            FileLogger.d(
                TAG,
                "[SwitchGuard] iteration=$iteration still blocking=${verdict.blockingCount} awaitingFic=${verdict.awaitingFicCount} elapsed=${elapsed}ms — re-draining"
            )
            // Pause before the next drain.
            kotlinx.coroutines.delay(5_000)
        }
    }


    /**
     * Drains the outbox under [drainMutex] in batches of up to [BATCH_SIZE],
     * pausing [CYCLE_PAUSE_MS] between cycles, until the outbox is
     * empty, the device goes offline, or [MAX_CYCLES] is reached.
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
            _syncProgress.value = SyncProgress(active = true, totalEntries = initialTotal)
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
            while (cycle < MAX_CYCLES) {
                if (isOffline()) {
                    Log.d(TAG, "Drain ABORTED mid-cycle: went offline")
                    FileLogger.d(TAG, "Drain ABORTED mid-cycle: went offline")
                    break
                }

                val entries = offlineDatabase.syncOutboxDao().getPendingEntries(
                    schemaName = schemaName,
                    limit = BATCH_SIZE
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
                            errorMessage = "Could not build payload (missing data)"
                        )
                    }
                    // Terminal state for this batch — fall through to cycling
                    // logic so we can try any remaining pending entries.
                } else {
                val builtIds = pushEntries.map { it.outboxId }.toSet()
                entries.filter { it.id !in builtIds }.forEach { outbox ->
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = outbox.id,
                        status = "failed",
                        errorMessage = "Could not build payload (missing data)"
                    )
                }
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
                                    errorMessage = errorMsg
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
                                    errorMessage = errorMsg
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
                            errorMessage = e.message ?: "Network error"
                        )
                    }
                }
                } // end else (pushEntries not empty)

                // The counter advances whether the batch succeeded, failed, or could not be built.
                // A server that keeps failing therefore ends the drain after MAX_CYCLES.
                // That is at most 20 × 10 = 200 entries per drain.
                cycle++
                // Small pause so a brief network blip doesn't burn all the
                // loop iterations in milliseconds. Cheap insurance.
                if (cycle < MAX_CYCLES) {
                    // delay() suspends while still holding drainMutex, so each pause also keeps
                    // any other drain waiting. A full run of 20 cycles spends 19 × 10 s = 190 s
                    // just in pauses.
                    delay(CYCLE_PAUSE_MS)
                }
            }

            // Clean up synced and rejected entries beyond their retention windows.
            val now = System.currentTimeMillis()
            // Cleanup runs however the loop ended: empty outbox, offline, or cycle cap. It is
            // skipped when an exception reaches the outer catch.
            val deleted = offlineDatabase.syncOutboxDao().cleanupOld(
                retentionCutoff = now - RETENTION_MS,
                rejectedCutoff = now - REJECTED_RETENTION_MS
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

    /**
     * Persist the FIC assigned for an invoice outbox entry back onto the matching
     * offline invoice row.
     *
     * Best-effort: failures are logged, never thrown. If the lookup or update misses,
     * the gap is logged to the offline file log.
     */
    private suspend fun persistFicOnInvoice(outboxId: Long, fic: String?) {
        // A null or blank FIC returns before any database access, so updateFic is never called
        // with an empty value.
        if (fic == null || fic.isBlank()) return
        try {
            val outbox = offlineDatabase.syncOutboxDao().getById(outboxId)
            if (outbox == null) {
                FileLogger.w(
                    TAG,
                    "FIC not persisted: outbox=$outboxId disappeared before the invoice could record it"
                )
                return
            }
            // Entries of other types return without logging, since their entityId does not name an
            // offline invoice.
            if (outbox.entityType != "invoice") {
                // Defensive — never assume the outbox shape.
                return
            }
            val updated = offlineDatabase.offlineInvoiceDao().updateFic(outbox.entityId, fic)
            // Zero updated rows means no offline invoice matches entityId.
            if (updated == 0) {
                FileLogger.w(
                    TAG,
                    "FIC not persisted: no offline_invoices row for outbox=$outboxId entity=${outbox.entityId} — a local reprint of this invoice will print a blank JIKR"
                )
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "Failed to persist FIC on invoice for outbox=$outboxId: ${e.message}")
        }
    }

    /**
     * Handles an ordinal collision: re-signs the invoice XML with a freshly allocated
     * ordinal and resets the outbox item to 'pending' for retry. Recovery is abandoned
     * when required data is missing, and the item is rejected when a non-zero invoice
     * has no payment items.
     */
    suspend fun handleOrdinalCollision(outboxId: Long, entityId: Long, backendOrdinal: Int) {
        // Gives up on recovery for this outbox item.
        suspend fun abandon(reason: String) {
            // Records the item as 'failed' with a fixed error code, so it is no longer picked up
            // as pending by this path.
            FileLogger.e("OutboxProcessor", "Ordinal collision recovery abandoned for outbox $outboxId: $reason")
            offlineDatabase.syncOutboxDao().updateResult(
                id = outboxId,
                status = "failed",
                errorMessage = "Ordinal collision unrecoverable: $reason",
                errorCode = "ORDINAL_COLLISION_UNRECOVERABLE"
            )
        }

        // Any exception in recovery lands in the catch below, which reports the failure but does
        // not change the outbox item's status.
        try {
            val invoice = offlineDatabase.offlineInvoiceDao().getById(entityId)
                ?: return abandon("no offline invoice row for entityId=$entityId")

            val fiscalConfig = offlineDataStore.getFiscalConfig()
                ?: return abandon("no fiscal config cached")
            val session = offlineDataStore.getSessionMe()
                ?: return abandon("no session")
            val certData = offlineDataStore.getCertificate()
                ?: return abandon("no certificate cached")

            // Validate TCR/PIB before doing any fiscal work.
            val terminalCode = session.terminal?.fiscalCode
                ?: return abandon("terminal has no fiscalCode (TCR) — fly terminal?")
            val companyTaxNumber = session.company?.taxNumber
                ?: return abandon("company has no taxNumber (PIB)")

            // Fiscal year derived from the invoice issue date (falls back to now if
            // the date cannot be parsed).
            val sdfYear = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            // Keeps the leading yyyy-MM-dd part of the RFC 3339 datetime and drops the time and
            // offset.
            val firstPart = invoice.issueDatetime.take(10)
            val invoiceDate = sdfYear.parse(firstPart) ?: java.util.Date()
            // The year is taken in the Europe/Podgorica zone and selects the terminal's per-year
            // counter row used below.
            val calYear = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Podgorica"))
                .apply { time = invoiceDate }
                .get(java.util.Calendar.YEAR)

            // The certificate is stored as Base64; the PFX password is needed to extract the key
            // and certificate.
            val pfxBytes = android.util.Base64.decode(certData.pfx, android.util.Base64.DEFAULT)
            val (privateKey, cert) = me.jalvavia.data.sync.fiscal.FiscalCrypto.extractFromPfx(
                pfxBytes,
                certData.password
            )

            // Reconstruct payment items with safe parsing; unparseable JSON
            // yields an empty list.
            val paymentItems = try {
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                // A null or malformed string throws, either inside Gson or on assignment to the
                // non-null list, and ends in the catch below with an empty list.
                val raw: List<Map<String, Any>> = com.google.gson.Gson().fromJson(invoice.paymentMethods, type)
                raw.map {
                    // A missing "type" defaults to BANKNOTE and a missing or non-numeric "amount"
                    // to 0. Gson reads JSON numbers in an untyped map as Double, which the Number
                    // cast accepts.
                    FiscalXmlBuilder.PaymentItem(
                        type = it["type"] as? String ?: "BANKNOTE",
                        amount = java.math.BigDecimal.valueOf((it["amount"] as? Number)?.toDouble() ?: 0.0)
                    )
                }
            } catch (e: Exception) {
                FileLogger.e("OutboxProcessor", "Collision re-sign: paymentMethods JSON unparseable for outbox $outboxId", e)
                emptyList<FiscalXmlBuilder.PaymentItem>()
            }

            // Only a non-zero total without payment items is stopped here; a zero-total invoice
            // with an empty payment list goes on to be re-signed.
            if (paymentItems.isEmpty() && invoice.totalPrice != 0.0) {
                // Abort before the ordinal is allocated, so no fiscal number is
                // burned on a re-sign that would violate CHK-PAY-TOTAL.
                FileLogger.e(
                    "OutboxProcessor",
                    "Ordinal collision recovery REJECTED outbox $outboxId — no payment items for a " +
                        "${invoice.totalPrice} invoice; re-signing would violate CHK-PAY-TOTAL (CIS Code=11) " +
                        "and the invoice would be permanently unregisterable. Stood down BEFORE the ordinal " +
                        "was allocated, so no fiscal number is burned."
                )
                // Writing the rejection is wrapped on its own so a failed database write is only
                // logged. It does not reach the outer catch, so it is not reported as a failed
                // recovery.
                runCatching {
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = outboxId,
                        status = "rejected",
                        errorMessage = "Collision re-sign blocked: paymentMethods empty/corrupt, would violate CHK-PAY-TOTAL",
                        errorCode = "ORDINAL_COLLISION_NO_PAYMENTS",
                        rejectionSource = "outbox_processor"
                    )
                }.exceptionOrNull()?.let {
                    FileLogger.e("OutboxProcessor", "Could not reject outbox $outboxId — it stays unreachable in 'syncing'", it)
                }
                // Returns before the counter is touched, so the invoice row and ordinal counter
                // stay unchanged.
                return
            }

            // Seed the local counter from the backend-confirmed ordinal and
            // allocate the next one.
            val newOrdinal = seedAndAllocateNextOrdinal(
                offlineDatabase, terminalCode, calYear, backendOrdinal
            ) ?: return abandon(
                "no counter row for $terminalCode/$calYear (hydration has not seeded it)"
            )

            // The new invoice number combines the fresh ordinal with the original invoice date,
            // not the current time.
            val newInvoiceNumber = me.jalvavia.data.sync.fiscal.FiscalDateTime.buildInvoiceNumber(
                businessUnitCode = fiscalConfig.businessUnitCode,
                ordinal = newOrdinal,
                tcrCode = terminalCode,
                date = invoiceDate
            )

            // The same formatted total goes into both the IKOF and the QR URL, so the two stay
            // consistent with each other.
            val totalPriceBd = java.math.BigDecimal.valueOf(invoice.totalPrice)
            val fmtTotal = me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.fmt2(totalPriceBd)
            val newIkof = me.jalvavia.data.sync.fiscal.FiscalCrypto.generateIKOF(
                issuerTIN = companyTaxNumber,
                issueDatetime = invoice.issueDatetime,
                invoiceNumber = newInvoiceNumber,
                businessUnitCode = fiscalConfig.businessUnitCode,
                tcrCode = terminalCode,
                softCode = fiscalConfig.softCode,
                totalAmount = fmtTotal
            )
            // The JIKR is a signature over the new IKOF, so it must be computed after it and never
            // reused from the old invoice.
            val newJikr = me.jalvavia.data.sync.fiscal.FiscalCrypto.signIKOF(newIkof, privateKey)
            val newQrUrl = me.jalvavia.data.sync.fiscal.FiscalDateTime.generateQrUrl(
                isTestMode = fiscalConfig.isTestMode,
                ikof = newIkof,
                companyPib = companyTaxNumber,
                issueDatetime = invoice.issueDatetime,
                ordinal = newOrdinal,
                businessUnitCode = fiscalConfig.businessUnitCode,
                tcrCode = terminalCode,
                softCode = fiscalConfig.softCode,
                totalPrice = fmtTotal
            )

            // Rebuild signed XML with fresh ordinal
            val lineRows = offlineDatabase.offlineInvoiceLineDao().getByInvoiceId(entityId)
            // Lines are rebuilt from stored values, not recalculated. A missing measure unit
            // defaults to "piece".
            val calculatedLines = lineRows.map { row ->
                me.jalvavia.data.sync.fiscal.InvoiceCalculation.CalculatedLine(
                    name = row.name,
                    code = row.code,
                    measureUnitCode = row.measureUnitCode ?: "piece",
                    quantity = java.math.BigDecimal.valueOf(row.quantity),
                    unitPriceBeforeVat = java.math.BigDecimal.valueOf(row.unitPriceBeforeVat),
                    unitPriceAfterVat = java.math.BigDecimal.valueOf(row.unitPriceAfterVat),
                    priceBeforeVat = java.math.BigDecimal.valueOf(row.priceBeforeVat),
                    vatAmount = java.math.BigDecimal.valueOf(row.vatAmount),
                    priceAfterVat = java.math.BigDecimal.valueOf(row.priceAfterVat),
                    vatRate = java.math.BigDecimal.valueOf(row.vatRate),
                    discountPercent = java.math.BigDecimal.valueOf(row.discountPercent),
                    exemptionCode = row.vatExemptionCode
                )
            }

            val sameTaxes: List<InvoiceCalculation.SameTax> = try {
                val type = object : TypeToken<List<InvoiceCalculation.SameTax>>() {}.type
                // A null sameTaxes string makes Gson return null, which becomes an empty list.
                com.google.gson.Gson().fromJson<List<InvoiceCalculation.SameTax>>(invoice.sameTaxes, type) ?: emptyList()
            } catch (e: Exception) {
                FileLogger.e("OutboxProcessor", "Collision re-sign: sameTaxes JSON unparseable for outbox $outboxId, using empty", e)
                emptyList()
            }

            // A missing city becomes an empty string rather than null in the XML params.
            val sellerCity = session.company?.address?.city ?: ""

            val params = me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.InvoiceXmlParams(
                invoiceNumber = newInvoiceNumber,
                ordinal = newOrdinal,
                typeOfInv = invoice.invoiceType,
                invType = invoice.invType,
                companyPIN = companyTaxNumber,
                businessUnitCode = fiscalConfig.businessUnitCode,
                tcrCode = terminalCode,
                softwareCode = fiscalConfig.softCode,
                operatorCode = invoice.operatorCode,
                vatEnabled = invoice.isIssuerInVat,
                invoiceIssueDateTime = invoice.issueDatetime,
                issueDateTime = invoice.sendDatetime,
                totalPriceWithoutVat = java.math.BigDecimal.valueOf(invoice.totalPriceWithoutVat),
                totalVatAmount = java.math.BigDecimal.valueOf(invoice.totalVatAmount),
                totalPrice = java.math.BigDecimal.valueOf(invoice.totalPrice),
                ikof = newIkof,
                iic = newJikr,
                calculatedLines = calculatedLines,
                sameTaxes = sameTaxes,
                payments = paymentItems,
                sellerName = session.company?.name ?: "",
                sellerAddress = session.company?.address?.streetAndNumber ?: "",
                sellerTown = sellerCity,
                subseqDelivType = invoice.subseqDelivType,
                iicRef = invoice.iicRef,
                originalIssueDateTime = invoice.originalIssueDatetime,
                correctiveType = invoice.correctiveType,
                notes = invoice.notes,
                payDeadline = invoice.payDeadline,
                supplyDate = invoice.supplyDate,
                currentTaxPeriod = invoice.taxPeriod
            ).withSignedBuyerOf(invoice)

            val newSignedXml = me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.buildSignedXml(params, privateKey, cert)

            // The invoice's fiscal data must be written before the outbox item goes back to
            // 'pending', so the next push never sends the old ordinal or XML.
            offlineDatabase.offlineInvoiceDao().updateFiscalData(
                id = entityId,
                invoiceNumber = newInvoiceNumber,
                ordinal = newOrdinal,
                ikof = newIkof,
                iic = newJikr,
                signedXml = newSignedXml,
                qrUrl = newQrUrl
            )

            // Reset outbox item to pending; the next push attempt uses the
            // corrected ordinal.
            offlineDatabase.syncOutboxDao().updateResult(
                id = outboxId,
                status = "pending",
                errorMessage = "Collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber"
            )

            // Success is logged to both logcat and the file log before it is reported.
            Log.i("OutboxProcessor", "Ordinal collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber")
            me.jalvavia.util.log.FileLogger.i("OutboxProcessor", "Ordinal collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber")
            me.jalvavia.util.ApiErrorHelper.reportOrdinalCollision(
                source = "outbox_push",
                invoiceNumber = invoice.invoiceNumber,
                requestedOrdinal = invoice.invoiceNumber.split("/").getOrNull(1)?.toIntOrNull(),
                backendOrdinal = backendOrdinal,
                tcrCode = terminalCode,
                year = calYear,
                recoveredInvoiceNumber = newInvoiceNumber,
                outboxId = outboxId,
                recovered = true
            )
        } catch (e: Exception) {
            // Invoice number, terminal and year are sent as null because the failure may happen
            // before any of them are known.
            Log.e("OutboxProcessor", "Ordinal collision recovery failed", e)
            me.jalvavia.util.log.FileLogger.e("OutboxProcessor", "Ordinal collision recovery failed", e)
            me.jalvavia.util.ApiErrorHelper.reportOrdinalCollision(
                source = "outbox_push",
                invoiceNumber = null,
                requestedOrdinal = null,
                backendOrdinal = backendOrdinal,
                tcrCode = null,
                year = null,
                outboxId = outboxId,
                recovered = false,
                serverMessage = e.message
            )
        }
    }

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

    /**
     * Builds one push entry per outbox row, in input order. Rows whose entity is missing, whose
     * type is unknown or whose build throws are left out, so the result can be shorter than the
     * input. Empty input gives an empty list.
     */
    private suspend fun buildPushEntries(outboxEntries: List<SyncOutbox>): List<PushSyncEntry> {
        val entries = mutableListOf<PushSyncEntry>()
        for (outbox in outboxEntries) {
            try {
                // Only "invoice" and "cash_deposit" are handled. Any other entityType falls
                // through and adds no entry for that row.
                when (outbox.entityType) {
                    "invoice" -> {
                        val invoice = offlineDatabase.offlineInvoiceDao().getById(outbox.entityId)
                            ?: continue
                        val lines = offlineDatabase.offlineInvoiceLineDao()
                            .getByInvoiceId(outbox.entityId)

                        // Self-heal invoices whose posTerminalId was never set, using the
                        // terminal id of the currently logged-in session.
                        //
                        // Heal only when the invoice's TCR code matches the session's
                        // terminal fiscal_code. Otherwise leave pos_terminal_id as it is
                        // and let the backend handle the mismatch.
                        var resolvedPosTerminalId = invoice.posTerminalId
                        // Zero and negative ids both count as unset. Any positive id is sent
                        // unchanged, even if it differs from the session terminal.
                        if (invoice.posTerminalId <= 0) {
                            val sessionTerminal = offlineDataStore.getSessionMe()?.terminal
                            // The -1 fallback fails the > 0 check below, so a missing session or
                            // terminal never heals.
                            val sessionTerminalId = sessionTerminal?.id ?: -1
                            val sessionFeskal = sessionTerminal?.fiscalCode
                            // A null session fiscal code never matches, even when the invoice's
                            // tcrCode is also null.
                            val tcrMatches = sessionFeskal != null && sessionFeskal == invoice.tcrCode
                            if (sessionTerminalId > 0 && tcrMatches) {
                                // Persist the healed id.
                                offlineDatabase.offlineInvoiceDao()
                                    .updatePosTerminalId(invoice.id, sessionTerminalId)
                                // invoice is not reloaded, so invoice.posTerminalId still holds
                                // the old value. The log below prints it as the "from" id, and the
                                // payload uses resolvedPosTerminalId.
                                resolvedPosTerminalId = sessionTerminalId
                                FileLogger.w(
                                    "OutboxProcessor",
                                    "Self-healed pos_terminal_id ${invoice.posTerminalId} -> $sessionTerminalId for invoice ${invoice.invoiceNumber} (tcr=${invoice.tcrCode})"
                                )
                            } else {
                                FileLogger.e(
                                    "OutboxProcessor",
                                    "Cannot self-heal pos_terminal_id=${invoice.posTerminalId} for invoice ${invoice.invoiceNumber}: resolvedId=$sessionTerminalId sessionTcr=$sessionFeskal invoiceTcr=${invoice.tcrCode} — leaving for backend heal"
                                )
                            }
                        }

                        // Invoice snapshot, empty JSON object when missing
                        val invoiceSnapshotObj: String = invoice.invoiceSnapshot ?: "{}"

                        // Format receiptPrintedAt as ISO 8601 string if present
                        val receiptPrintedAtStr: String? = invoice.receiptPrintedAt?.let { ts ->
                            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                            // UTC is required because the pattern writes a literal 'Z' instead of
                            // the real offset. For example, ts = 0 formats as
                            // "1970-01-01T00:00:00.000Z". A fresh formatter per invoice avoids
                            // sharing SimpleDateFormat, which is not thread-safe.
                            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            fmt.format(java.util.Date(ts))
                        }

                        // Booleans are sent as 1/0, not true/false. offline_idempotency_key comes
                        // from the outbox row, not the invoice.
                        val invoiceMap: Map<String, Any?> = mapOf(
                            "id" to invoice.id,
                            "invoice_number" to invoice.invoiceNumber,
                            "invoice_ordinal" to invoice.invoiceOrdinal,
                            "invoice_type" to invoice.invoiceType,
                            "inv_type" to invoice.invType,
                            "issue_datetime" to invoice.issueDatetime,
                            "send_datetime" to invoice.sendDatetime,
                            "fiscal_date" to invoice.fiscalDate,
                            "total_price" to invoice.totalPrice,
                            "total_price_without_vat" to invoice.totalPriceWithoutVat,
                            "total_vat_amount" to invoice.totalVatAmount,
                            "total_discount" to invoice.totalDiscount,
                            "ikof" to invoice.ikof,
                            "iic" to invoice.iic,
                            "signed_xml" to invoice.signedXml,
                            "qr_url" to invoice.qrUrl,
                            "business_unit_code" to invoice.businessUnitCode,
                            "tcr_code" to invoice.tcrCode,
                            "operator_code" to invoice.operatorCode,
                            "soft_code" to invoice.softCode,
                            "company_pib" to invoice.companyPib,
                            "is_issuer_in_vat" to if (invoice.isIssuerInVat) 1 else 0,
                            // Buyer fields
                            *invoice.pushBuyerFields(),
                            // Offline extras
                            "contact_id" to invoice.contactId,
                            "table_id" to invoice.tableId,
                            "payment_methods" to remapPaymentMethodsKey(invoice.paymentMethods),
                            "same_taxes" to invoice.sameTaxes,
                            "approvals" to invoice.approvals,
                            "invoice_snapshot" to invoiceSnapshotObj,
                            "notes" to invoice.notes,
                            // Refund/correction fields
                            "iic_ref" to invoice.iicRef,
                            "iic_refs" to invoice.iicRefs,
                            "original_issue_datetime" to invoice.originalIssueDatetime,
                            "corrective_type" to invoice.correctiveType,
                            // Pay-deadline and sale fields
                            "pay_deadline" to invoice.payDeadline,
                            "tax_period" to invoice.taxPeriod,
                            "supply_date" to invoice.supplyDate,
                            "business_unit_id" to invoice.businessUnitId,
                            "pos_terminal_id" to resolvedPosTerminalId,
                            "operator_user_id" to invoice.operatorUserId,
                            "subseq_deliv_type" to invoice.subseqDelivType,
                            "offline_idempotency_key" to outbox.offlineIdempotencyKey,
                            // Receipt print timing
                            "receipt_printed_at" to receiptPrintedAtStr
                        )

                        // An invoice with no lines still produces an entry, with an empty lines
                        // list.
                        val linesPayload: List<Map<String, Any?>> = lines.map { line ->
                            // Default measure_unit_code when missing
                            val uomCode = line.measureUnitCode ?: "KOM"
                            mapOf(
                                "id" to line.id,
                                "offline_invoice_id" to line.offlineInvoiceId,
                                "line_number" to line.lineNumber,
                                "product_id" to line.productId,
                                "vat_group_id" to line.vatGroupId,
                                "measure_unit_id" to line.measureUnitId,
                                "name" to line.name,
                                "code" to line.code,
                                "barcode" to line.barcode,
                                "quantity" to line.quantity,
                                "unit_price_before_vat" to line.unitPriceBeforeVat,
                                "unit_price_after_vat" to line.unitPriceAfterVat,
                                "price_before_vat" to line.priceBeforeVat,
                                "vat_amount" to line.vatAmount,
                                "price_after_vat" to line.priceAfterVat,
                                "vat_rate" to line.vatRate,
                                "is_vat_exempt" to if (line.isVatExempt) 1 else 0,
                                "vat_exemption_code" to line.vatExemptionCode,
                                "discount_percent" to line.discountPercent,
                                "original_unit_price_after_vat" to line.originalUnitPriceAfterVat,
                                "measure_unit_code" to uomCode,
                                "rebate_reducing_base" to if (line.rebateReducingBase) 1 else 0,
                                // Per-line operator note
                                "note" to line.note
                            )
                        }

                        // ikof and signedXml are sent both at the top level and inside the invoice
                        // map.
                        val payload = PushInvoicePayload(
                            ikof = invoice.ikof,
                            signedXml = invoice.signedXml,
                            invoiceData = invoiceMap.withoutNulls(),
                            lineItems = linesPayload.map { it.withoutNulls() }
                        )

                        // The entry id is the outbox row id, not the invoice id, so push results
                        // map back to outbox rows.
                        entries.add(
                            PushSyncEntry(
                                outboxId = outbox.id,
                                entityType = "invoice",
                                payload = payload
                            )
                        )
                    }

                    "cash_deposit" -> {
                        // A missing deposit row is skipped the same way as a missing invoice, with
                        // no entry and no log.
                        val deposit = offlineDatabase.offlineCashDepositDao().getById(outbox.entityId)
                            ?: continue

                        val payload = PushCashDepositPayload(
                            requestUuid = deposit.requestUuid,
                            operation = deposit.operation,
                            amount = deposit.amount,
                            posTerminalId = deposit.posTerminalId,
                            operatorUserId = deposit.operatorUserId,
                            changeDateTime = deposit.changeDatetime
                        )

                        entries.add(
                            PushSyncEntry(
                                outboxId = outbox.id,
                                entityType = "cash_deposit",
                                payload = payload
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // A failure on one row is logged and skipped. The remaining rows are still built.
                Log.e("OutboxProcessor", "Failed to build push entry for outbox ${outbox.id}", e)
                FileLogger.e("OutboxProcessor", "Failed to build push entry for outbox ${outbox.id}", e)
            }
        }
        return entries
    }

    /**
     * Only CLOCK_SKEW_REJECT and TRANSIENT_RETRY get their own deposit branches in processResults.
     * A deposit classified as FATAL_REJECT or RETRYABLE_FAIL falls through to the generic
     * errorCategory check.
     */
    enum class DepositResultAction {
        CLOCK_SKEW_REJECT,
        TRANSIENT_RETRY,
        FATAL_REJECT,
        RETRYABLE_FAIL
    }

    /**
     * Renames the "type" key of each payment method to "paymentType" unless "paymentType" is
     * already present. Returns the input unchanged when it is blank or cannot be parsed.
     */
    private fun remapPaymentMethodsKey(paymentMethodsJson: String?): String? {
        if (paymentMethodsJson.isNullOrBlank()) return paymentMethodsJson
        return try {
            val listType = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            // With Any as the value type, Gson reads JSON numbers as Double, so an amount of 2 is
            // written back as 2.0. A top-level JSON null breaks the non-null declaration and lands
            // in the catch.
            val list: MutableList<MutableMap<String, Any?>> = Gson().fromJson(paymentMethodsJson, listType)
            for (map in list) {
                if (map.containsKey("type") && !map.containsKey("paymentType")) {
                    // remove returns the old value, so the key is moved rather than copied. A
                    // "type" holding null becomes a "paymentType" holding null.
                    map["paymentType"] = map.remove("type")
                }
            }
            Gson().toJson(list)
        } catch (e: Exception) {
            Log.w(TAG, "remapPaymentMethodsKey failed: ${e.message}")
            FileLogger.w(TAG, "remapPaymentMethodsKey failed: ${e.message}")
            // Fall back to the untouched input so a malformed list is still sent rather than
            // dropped.
            paymentMethodsJson
        }
    }

    // ========== PUSH RESULT PROCESSING ==========

    /**
     * Process backend batch results — classify each entry and route to appropriate terminal state.
     * Also persists FIC from invoice sync responses.
     */
    private suspend fun processResults(
        results: List<PushSyncEntryResult>,
        entries: List<SyncOutbox>
    ) {
        var synced = 0
        var failed = 0

        // Only entries that have a result are updated. Entries without one keep their current
        // status, and entries is used only for the ordinal-collision lookup.
        for (result in results) {
            try {
                // Async fiscalization: accepted by the backend, no FIC yet — park as 'awaiting_fic'.
                if (result.entityType == "invoice" && result.success && result.accepted == true && result.fic == null) {
                    // An entry parked as awaiting_fic counts toward syncedEntries even though it
                    // is not yet marked synced.
                    synced++
                    Log.i(TAG, "Accepted (async, no FIC yet): outbox=${result.outboxId} — parked awaiting_fic")
                    FileLogger.i(TAG, "Accepted (async, no FIC yet): outbox=${result.outboxId} — parked awaiting_fic")
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        id = result.outboxId,
                        status = "awaiting_fic",
                        errorMessage = null
                    )
                    continue
                }

                if (result.success) {
                    synced++
                    Log.i(TAG, "Synced: outbox=${result.outboxId} fic=${result.fic}")
                    FileLogger.i(TAG, "Synced: outbox=${result.outboxId} fic=${result.fic}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "synced",
                        fic = result.fic,
                        errorMessage = null
                    )
                    // fic can still be null here for non-invoice entities, or when accepted is not
                    // true.
                    persistFicOnInvoice(result.outboxId, result.fic)
                }
                // Ordinal collision: recover via handleOrdinalCollision when the entry and the
                // current ordinal are known, otherwise mark as failed and report it.
                else if (result.errorCategory == "ORDINAL_COLLISION") {
                    Log.w(TAG, "Ordinal collision: outbox=${result.outboxId}, currentOrdinal=${result.currentOrdinal}")
                    FileLogger.w(TAG, "Ordinal collision: outbox=${result.outboxId}, currentOrdinal=${result.currentOrdinal}")
                    val entry = entries.find { it.id == result.outboxId }
                    if (entry != null && result.currentOrdinal != null) {
                        handleOrdinalCollision(result.outboxId, entry.entityId, result.currentOrdinal)
                    } else {
                        offlineDatabase.syncOutboxDao().updateResult(
                            id = result.outboxId,
                            status = "failed",
                            errorMessage = "Ordinal collision but no recovery data",
                            errorCode = result.errorCategory
                        )
                        ApiErrorHelper.reportOrdinalCollision(
                            source = "outbox_push_no_recovery_data",
                            invoiceNumber = null,
                            requestedOrdinal = null,
                            backendOrdinal = result.currentOrdinal,
                            tcrCode = null,
                            year = null,
                            outboxId = result.outboxId,
                            recovered = false,
                            serverMessage = "Ordinal collision but no recovery data (entry/currentOrdinal missing)"
                        )
                    }
                }
                // Skipped entries (deposit failed for this fiscal day) — mark as failed.
                else if (result.skipped == true) {
                    Log.w(TAG, "Skipped (deposit failed): outbox=${result.outboxId}")
                    FileLogger.w(TAG, "Skipped (deposit failed): outbox=${result.outboxId}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "failed",
                        errorMessage = "Skipped: deposit failed for this fiscal day"
                    )
                }
                // Deposit failures — clock-skew rejection.
                else if (result.entityType == "cash_deposit" &&
                    classifyFailedDepositResult(result.errorCode, result.errorCategory, result.code) == DepositResultAction.CLOCK_SKEW_REJECT) {
                    failed++
                    Log.e(TAG, "Deposit clock-skew ${result.code} → rejected: outbox=${result.outboxId}")
                    FileLogger.e(TAG, "Deposit clock-skew ${result.code} → rejected: outbox=${result.outboxId}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId, status = "rejected",
                        errorMessage = result.error,
                        errorCode = result.code, rejectionSource = "outbox_processor"
                    )
                    // The user is notified only after the rejection has been stored.
                    ClockSkewNotifier.notify(result.code, result.error)
                }
                // Deposit TCR-not-valid — transient, kept as failed so it is retried.
                else if (result.entityType == "cash_deposit" &&
                    classifyFailedDepositResult(result.errorCode, result.errorCategory, result.code) == DepositResultAction.TRANSIENT_RETRY) {
                    failed++
                    Log.w(TAG, "Deposit Code=11 (TCR not valid — transient): outbox=${result.outboxId}")
                    FileLogger.w(TAG, "Deposit Code=11 (TCR not valid — transient): outbox=${result.outboxId}")
                    // A transient failure keeps status failed so the entry is picked up again.
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        id = result.outboxId,
                        status = "failed",
                        errorMessage = "TCR not valid (propagating on tax office, will retry)"
                    )
                }
                // Policy-based classification for standard sync failures
                else if (result.errorCategory in FATAL_CATEGORIES) {
                    failed++
                    Log.e(TAG, "Rejected (fatal): outbox=${result.outboxId} error=${result.error}")
                    FileLogger.e(TAG, "Rejected (fatal): outbox=${result.outboxId} error=${result.error}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "rejected",
                        errorMessage = result.error,
                        errorCode = result.errorCategory,
                        rejectionSource = "outbox_processor"
                    )
                } else {
                    failed++
                    Log.w(TAG, "Failed (retryable): outbox=${result.outboxId} error=${result.error}")
                    FileLogger.w(TAG, "Failed (retryable): outbox=${result.outboxId} error=${result.error}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "failed",
                        errorMessage = result.error,
                        errorCode = result.errorCategory
                    )
                }
            } catch (e: Exception) {
                // One bad result is logged and skipped. The loop carries on, and that entry keeps
                // whatever status it had before.
                Log.e(TAG, "Error processing result for outbox ${result.outboxId}", e)
                FileLogger.e(TAG, "Error processing result for outbox ${result.outboxId}", e)
            }
        }

        // Progress is written only when at least one result was counted.
        if (synced > 0 || failed > 0) {
            _syncProgress.value = _syncProgress.value.copy(
                syncedEntries = _syncProgress.value.syncedEntries + synced,
                failedEntries = _syncProgress.value.failedEntries + failed
            )
        }
    }

    /**
     * Poll the backend for FIC values on entries that are in awaiting_fic status.
     * Acquires the drain mutex to avoid racing with an in-progress drain.
     */
    private suspend fun pollAwaitingFicEntries() {
        // Kotlin's Mutex is not reentrant, so calling this while already holding drainMutex
        // suspends forever. withLock is inline, so each bare return below leaves the whole
        // function and still releases the lock.
        drainMutex.withLock {
            // Without a schema name nothing is polled.
            val schemaName = sessionManager.getSchemaName() ?: return
            try {
                val awaiting = offlineDatabase.syncOutboxDao().getAwaitingFic(schemaName)
                if (awaiting.isEmpty()) return

                // Build IKOF → outboxId mapping.
                // Only map IKOFs for invoice entries (entityId must exist in offline_invoices).
                val ikofToOutboxId = mutableMapOf<String, Long>()
                for (entry in awaiting) {
                    val invoice = offlineDatabase.offlineInvoiceDao().getById(entry.entityId)
                    if (invoice != null) {
                        // Two entries sharing an IKOF map to the later one. The earlier one gets
                        // no poll result and can only leave awaiting_fic through stale detection.
                        ikofToOutboxId[invoice.ikof] = entry.id
                    }
                }
                // If no IKOFs to poll, skip.
                if (ikofToOutboxId.isEmpty()) return

                // At most 50 IKOFs per request
                val ikofList = ikofToOutboxId.keys.toList().take(50)

                Log.i(TAG, "FIC poll: checking ${ikofList.size} awaiting entries")
                FileLogger.i(TAG, "FIC poll: checking ${ikofList.size} awaiting entries")

                // Only the first 50 IKOFs are sent. The rest get no result this pass but are still
                // checked for staleness below.
                val request = FicStatusRequest(ikofs = ikofList)
                val response = syncService.ficStatus(request).execute()
                val body = if (response.isSuccessful) response.body()?.data else null

                // A failed or empty response returns before stale detection, so entries are only
                // reverted after a successful poll.
                if (body == null) {
                    Log.w(TAG, "FIC poll failed: HTTP ${response.code()}")
                    FileLogger.w(TAG, "FIC poll failed: HTTP ${response.code()}")
                    return
                }

                val results = body.results
                val entriesById = awaiting.associateBy { it.id }
                var received = 0
                var failed = 0
                // Outbox ids in the backend's Code=44 retry; excluded from stale detection below.
                val code44PendingIds = mutableSetOf<Long>()
                // Outbox ids given a final status in this pass; excluded from stale detection below.
                val resolvedIds = mutableSetOf<Long>()

                for (result in results) {
                    // Results for IKOFs that were not in this request are ignored.
                    val outboxId = ikofToOutboxId[result.ikof] ?: continue

                    when (result.status) {
                        "fiscalized" -> {
                            // A fiscalized result without a FIC leaves the entry awaiting_fic,
                            // where it can later go stale.
                            val fic = result.fic ?: continue
                            Log.i(TAG, "FIC received: outbox=$outboxId fic=$fic")
                            FileLogger.i(TAG, "FIC received: outbox=$outboxId fic=$fic")
                            offlineDatabase.syncOutboxDao().updateResult(
                                outboxId,
                                "synced",
                                fic = fic
                            )
                            // The outbox row is marked synced before the FIC is copied onto the
                            // invoice.
                            persistFicOnInvoice(outboxId, fic)
                            resolvedIds.add(outboxId)
                            received++
                        }
                        "failed" -> {
                            // Only these three categories give "rejected". Any other value, null
                            // included, gives "failed".
                            val isFatal = result.errorCategory in setOf(
                                "FATAL_VALIDATION",
                                "FATAL_CERTIFICATE",
                                "FATAL_CONFIG"
                            )
                            val newStatus = if (isFatal) "rejected" else "failed"
                            Log.w(TAG, "FIC poll $newStatus: outbox=$outboxId error=${result.error}")
                            FileLogger.w(TAG, "FIC poll $newStatus: outbox=$outboxId error=${result.error}")
                            offlineDatabase.syncOutboxDao().updateResult(
                                outboxId,
                                newStatus,
                                errorMessage = result.error,
                                errorCode = result.errorCategory,
                                // Only rejected entries record the outbox processor as failure owner.
                                rejectionSource = if (isFatal) {
                                    "outbox_processor"
                                } else {
                                    null
                                }
                            )
                            resolvedIds.add(outboxId)
                            failed++
                        }
                        "pending" -> {
                            // Entries the backend keeps retrying stay awaiting_fic with a
                            // restarted stale timer, so they are not pushed again.
                            val action = VatStatusOnlineOnly.ficPendingAction(
                                result.status,
                                result.pendingReason,
                                entriesById[outboxId]?.errorCode == "code44_retry",
                            )
                            // With NONE nothing is written, so the entry stays subject to stale
                            // detection.
                            if (action != VatStatusOnlineOnly.FicPendingAction.NONE) {
                                offlineDatabase.syncOutboxDao().markCode44RetryPending(outboxId)
                                code44PendingIds.add(outboxId)
                                if (action == VatStatusOnlineOnly.FicPendingAction.CODE44_RETRY_FIRST) {
                                    FileLogger.i(TAG, "[vat-status] FIC poll: outbox=$outboxId is in the backend's Code=44 retry (up to 15 days) — kept awaiting_fic, stale timer restarted so it is not re-pushed")
                                }
                            }
                        }
                    }
                }

                Log.i(TAG, "FIC poll complete: received=$received failed=$failed")
                FileLogger.i(TAG, "FIC poll complete: received=$received failed=$failed")

                // Stale detection: entries still in awaiting_fic past timeout
                // get reverted to "failed" for re-drain.
                // Entries in the backend's Code=44 retry are skipped here.
                val staleThreshold = System.currentTimeMillis() - STALE_AWAITING_FIC_MS
                // An entry last attempted at time t, or updated at t if never attempted, is stale
                // once now passes t + 1,800,000 ms.
                val stale = awaiting.filter {
                    it.id !in code44PendingIds && it.id !in resolvedIds &&
                        (it.lastAttemptAt ?: it.updatedAt) < staleThreshold
                }
                for (entry in stale) {
                    Log.w(TAG, "Stale awaiting_fic: outbox=${entry.id} — reverting to failed for re-drain")
                    FileLogger.w(TAG, "Stale awaiting_fic: outbox=${entry.id} — reverting to failed for re-drain")
                    // The error text says 30 minutes and must be kept in step with
                    // STALE_AWAITING_FIC_MS.
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        id = entry.id,
                        status = "failed",
                        errorMessage = "FIC not received within 30 minutes — re-queuing for drain"
                    )
                }
                if (stale.isNotEmpty()) {
                    Log.w(TAG, "Reverted ${stale.size} stale awaiting_fic entries to failed")
                    FileLogger.w(TAG, "Reverted ${stale.size} stale awaiting_fic entries to failed")
                }

            } catch (e: Exception) {
                // Updates made before the exception stay applied, and stale detection is skipped
                // for this pass.
                Log.e(TAG, "FIC poll error", e)
                FileLogger.e(TAG, "FIC poll error", e)
            }
        }
    }

    data class SyncProgress(
        val active: Boolean = false,
        val totalEntries: Int = 0,
        val syncedEntries: Int = 0,
        val failedEntries: Int = 0,
    )

    /** Job for the periodic drain loop (cancelled and relaunched in startPeriodicCheck()). */
    private var periodicJob: Job? = null
    /** Periodic-tick failure count; every 10th failure is logged and reported to Bugsnag. */
    private var periodicFailures = 0

    private fun startPeriodicCheck() {
        // Cancel any earlier loop so one processor never runs two periodic loops at once.
        periodicJob?.cancel()
        periodicJob = scope.launch(Dispatchers.IO) {
            Log.i("OutboxProcessor", "Periodic drain loop started (interval=60s)")
            FileLogger.i("OutboxProcessor", "Periodic drain loop started (interval=60s)")
            var tick = 0
            while (isActive) {
                // The delay sits outside the try, so cancelling during the wait ends the loop
                // instead of being counted as a tick failure. The first check runs 60s after
                // launch.
                delay(PERIODIC_CHECK_MS)
                // Ticks without a schema are skipped and not counted.
                val schemaName = sessionManager.getSchemaName() ?: continue
                try {
                    val pending = offlineDatabase.syncOutboxDao().countUnsynced(schemaName)
                    if (pending > 0) {
                        Log.d("OutboxProcessor", "Periodic check: $pending pending entries \u2014 triggering drain")
                        FileLogger.d("OutboxProcessor", "Periodic check: $pending pending entries \u2014 triggering drain")
                        drain()
                    }
                    // FIC polling runs on every tick with a schema, after any drain, whether or
                    // not a drain ran.
                    val awaitingFic = offlineDatabase.syncOutboxDao().countAwaitingFic(schemaName)
                    if (awaitingFic > 0) {
                        Log.d("OutboxProcessor", "Periodic check: $awaitingFic awaiting FIC \u2014 polling")
                        FileLogger.d("OutboxProcessor", "Periodic check: $awaitingFic awaiting FIC \u2014 polling")
                        pollAwaitingFicEntries()
                    }
                    // tick starts at 0, so the first counted tick logs a heartbeat, then every
                    // tenth one.
                    if (tick % 10 == 0) {
                        FileLogger.d(
                            "OutboxProcessor",
                            "Periodic drain alive (pending=$pending awaitingFic=$awaitingFic offline=${isOffline()})",
                        )
                    }
                } catch (e: Exception) {
                    // Post-increment hands back the count before this failure, so failures #1,
                    // #11, #21… are reported, while the message shows the count including this
                    // one.
                    val previousFailures = periodicFailures++
                    if (previousFailures % 10 == 0) {
                        FileLogger.e(
                            "OutboxProcessor",
                            "OUTBOX_TICK_FAILED (#$periodicFailures) \u2014 loop continues: " +
                                "${e.javaClass.simpleName}: ${e.message}",
                            e,
                        )
                        // Reporting errors are swallowed so a Bugsnag failure cannot end the loop.
                        try {
                            Bugsnag.notify(e) { event ->
                                event.addMetadata("outbox", "consecutiveTickFailures", periodicFailures)
                                event.addMetadata("outbox", "impact", "periodic drain tick skipped; entries remain queued")
                                // Returning true lets the event be sent.
                                true
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
                // Failed ticks still advance the heartbeat count.
                tick++
            }
        }
    }
}
