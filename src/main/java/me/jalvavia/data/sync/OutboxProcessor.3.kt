package me.jalvavia.data.sync

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase,
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
    private val retryPolicy: RetryPolicy,
    private val backoffPolicy: AdaptiveBackoffPolicy,
    private val conflictHandler: ConflictHandler,
    private val posManager: POSDeviceManagerInterface,
    private val notificationManager: SyncNotificationManager
) {
    data class DrainTrigger(val fired: Boolean, val reason: String)

    /**
     * Trigger a drain cycle. If a drain is already running, the pending flag is set
     * so the current drain re-loops once more instead of starting a second one.
     * Returns a [DrainTrigger] describing what happened.
     */
    fun triggerDrain(bypassJitter: Boolean = false): DrainTrigger {
        /**
         * The check and the launch below are two separate steps; processingJob always holds the
         * most recent drain launched here.
         */
        val current = processingJob
        if (current != null && current.isActive) {
            // While a drain is running, extra triggers collapse into this one flag, so any number
            // of them yields at most one more pass.
            drainPending.set(true)
            FileLogger.d(TAG, "[DRAIN-TRIGGER] queued (active drain) reason=${if (bypassJitter) "startup" else "policy"}")
            return DrainTrigger(fired = false, reason = "queued")
        }
        val reason = if (bypassJitter) "startup" else "policy"
        FileLogger.i(TAG, "[DRAIN-TRIGGER] firing reason=$reason")
        processingJob = scope.launch {
            try {
                if (!bypassJitter) {
                    // Unless bypassed, a drain waits until 30s after sessionStartTimeMs. For
                    // example, a trigger 12s into the session waits 18s before processLoop.
                    val startupAge = System.currentTimeMillis() -
                        me.jalvavia.util.log.FileLogger.sessionStartTimeMs
                    if (startupAge < 30_000L) {
                        val remaining = 30_000L - startupAge
                        FileLogger.i(TAG, "[DRAIN-GUARD] startup -30s guard active — delaying ${remaining}ms past trigger")
                        delay(remaining)
                    }
                }
                processLoop()
            } finally {
                lastDrainedAtMs.set(System.currentTimeMillis())
                if (drainPending.getAndSet(false)) {
                    FileLogger.d(TAG, "[DRAIN-TRIGGER] re-looping (pending flag was set during drain)")
                    // The extra pass runs on drainScope and is not stored in processingJob, so
                    // joining processingJob does not wait for it.
                    drainScope.launch { processLoop() }
                }
            }
        }
        return DrainTrigger(fired = true, reason = reason)
    }


    private var processingJob: Job? = null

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
            switchInProgress = false,
            invoicesUnderOtherTcr = invoicesUnderOtherTcr,
            depositsForOtherTerminal = depositsForOtherTerminal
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

}
