package me.jalvavia.data.sync

import android.util.Log
import com.bugsnag.android.Bugsnag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.util.log.FileLogger

/**
 * Processes the local sync outbox: drains pending entries and polls entries
 * that are awaiting FIC, with a periodic fallback loop via startPeriodicCheck().
 */
class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope,
    private val isOffline: () -> Boolean,
) {
    companion object {
        private val FATAL_CATEGORIES: Set<String> = setOf(ErrorCategory.BUSINESS_RULE, ErrorCategory.DUPLICATE)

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

    enum class DepositResultAction {
        CLOCK_SKEW_REJECT,
        TRANSIENT_RETRY,
        FATAL_REJECT,
        RETRYABLE_FAIL,
    }

    enum class DrainTrigger {
        STARTED,
        JITTER_WAIT_BYPASSED,
        ALREADY_RUNNING,
    }

    data class SwitchVerdict(
        val blocked: Boolean,
        val blockingCount: Int,
        val awaitingFicCount: Int,
        val rejectedCount: Int,
    )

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
                delay(60_000L)
                // Ticks without a schema are skipped and not counted.
                val schemaName = sessionManager.schemaName ?: continue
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
