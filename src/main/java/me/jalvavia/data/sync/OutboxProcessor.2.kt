package me.jalvavia.data.sync

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.remote.SyncService
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val syncService: SyncService,
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope,
    private val isOffline: () -> Boolean = { OfflineSimulator.isOffline },
    private val onDrainCycleComplete: () -> Unit = {},
) {
    companion object {
        private const val TAG = "OutboxProcessor"
        private const val BATCH_SIZE = 10
        private const val PERIODIC_CHECK_MS = 60_000L
        private const val RECONNECT_JITTER_MS = 120_000L
        private const val CYCLE_PAUSE_MS = 10_000L
        // Safety valve: maximum number of sync cycles in one drain.
        private const val MAX_CYCLES = 20
        private const val RETENTION_MS = 2L * 24 * 3_600_000 // 2 days
        private const val REJECTED_RETENTION_MS = 90L * 24 * 3_600_000 // 90 days
        // Failure categories that retrying won't fix.
        private val FATAL_CATEGORIES = setOf("FATAL_VALIDATION", "FATAL_CERTIFICATE", "FATAL_CONFIG")
        private const val STALE_AWAITING_FIC_MS = 30 * 60_000L // 30 min
        private const val STALE_THRESHOLD_MS = 5 * 60_000L // 5 min
    }

    private var processingJob: Job? = null
    private var periodicJob: Job? = null
    private var periodicFailures = 0 // Consecutive periodic drain failures.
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
}
