package me.jalvavia.data.sync

import android.util.Log
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OrdinalCounter
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.sync.SyncOrdinalState
import me.jalvavia.data.remote.SyncService
import me.jalvavia.util.log.FileLogger

/**
 * Hydration service.
 *
 * Fetches POS data via [SyncService] and writes it via OfflineDataStore.
 * Trigger semantics:
 * - freshness check (<10 min), shape check, terminal-change check, forced
 * - 6h periodic timer with ±30 min jitter
 * - MutableStateFlow flag guards against concurrent runs
 */
class HydrationService(
    private val syncService: SyncService,
    private val offlineDataStore: OfflineDataStore,
    private val offlineDatabase: OfflineDatabase,
    private val scope: CoroutineScope,
    private val vatStatusFlag: VatStatusFlagStore,
    private val isSignedIn: () -> Boolean = { JalvaViaApplication.getInstance().sessionManager.isLoggedIn() }
) {
    companion object {
        private const val TAG = "HydrationService"
        private const val PERIODIC_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours
        private const val JITTER_MS = 30 * 60 * 1000L // ±30 min
        private const val FRESHNESS_THRESHOLD_MS = 10 * 60 * 1000L // 10 minutes

        /** Failed reason when a hydration is skipped because no session is signed in. */
        const val NO_SESSION_REASON = "no_session"
    }

    // Until init runs, dataAgeMs is Long.MAX_VALUE, which reads as never hydrated.
    private val _status = MutableStateFlow(HydrationStatus())
    val status: StateFlow<HydrationStatus> = _status.asStateFlow()

    // Skips hydration while no session is signed in.
    private val sessionGate = SignedOutHydrationGate()

    // Set while a hydration runs; compareAndSet guards against concurrent runs.
    private val running = MutableStateFlow(false)

    private var periodicJob: Job? = null

    /**
     * Initialize hydration.
     */
    fun init() {
        // Set initial status
        _status.value = HydrationStatus(
            lastHydratedAt = offlineDataStore.getSyncedAt(),
            dataAgeMs = offlineDataStore.getDataAgeMs()
        )

        startPeriodicTimer()

        // Async: seed ordinal counter (suspend function)
        scope.launch(Dispatchers.IO) { seedOrdinalFromCache() }

        Log.i(TAG, "Initialized (lastSync=${offlineDataStore.getSyncedAt()})")
        FileLogger.i(TAG, "Initialized (lastSync=${offlineDataStore.getSyncedAt()})")
    }

    /**
     * Evaluate hydration trigger conditions.
     * Checks freshness before fetching (skip if < 10 min old unless forced).
     */
    fun triggerHydration(force: Boolean = false) {
        // The decision reads the cached session and data age off the calling thread.
        scope.launch(Dispatchers.IO) {
            when (val decision = decideHydration(force)) {
                is HydrationDecision.Skip -> {
                    Log.d(TAG, "Skipping hydration — data is fresh (${decision.ageSeconds}s old)")
                    FileLogger.d(
                        TAG,
                        "Skipping hydration — data is fresh (${decision.ageSeconds}s old)"
                    )
                }

                is HydrationDecision.CacheShapeOutdated -> {
                    // The cache holds an older shape — hydrate even though data is fresh, so
                    // this build never reads it as empty (once per device).
                    FileLogger.i(
                        TAG,
                        "Hydrating — the offline cache was written in shape ${decision.cached}, this " +
                            "build needs ${decision.current} (once per device; freshness skip " +
                            "bypassed, cache ${decision.ageSeconds}s old)"
                    )
                    performHydration()
                }

                is HydrationDecision.TerminalChanged -> {
                    Log.w(
                        TAG,
                        "Terminal changed (cached=${decision.cached} → session=" +
                            "${decision.current}) — forcing hydration to refresh fiscal config"
                    )
                    FileLogger.w(
                        TAG,
                        "Terminal changed (cached=${decision.cached} → session=" +
                            "${decision.current}) — forcing hydration to refresh fiscal config"
                    )
                    performHydration()
                }

                HydrationDecision.ManualForce -> {
                    FileLogger.d(TAG, "Hydrating — manual force")
                    performHydration()
                }

                HydrationDecision.FreshnessExpired -> {
                    FileLogger.d(TAG, "Hydrating — freshness threshold expired")
                    performHydration()
                }
            }
        }
    }

    /**
     * Hydration for a certificate refetch; suspends until the hydration ends.
     */
    suspend fun hydrateForCertificateRefetch(): HydrationResult = withContext(Dispatchers.IO) {
        FileLogger.d(TAG, "Hydrating — certificate refetch")
        // This goes through the same gate as every other trigger. If another run is in flight, it
        // returns AlreadyInProgress without waiting, unlike hydrateForced.
        performHydration()
    }

    /**
     * Forced hydration after a data change. If a hydration is already running, waits for it
     * to end and then hydrates again, since the running one may have read the data before
     * the change. Suspends until done, so the caller only proceeds once the caches are fresh.
     */
    suspend fun hydrateForced(reason: String?): HydrationResult = withContext(Dispatchers.IO) {
        // The wait is reported on every outcome, not just Completed.
        val outcome = runAfterRunningHydration(
            running = running,
            onWait = {
                FileLogger.i(
                    TAG,
                    "Forced hydration ($reason): a hydration is running — waiting for it to end, " +
                        "then hydrating again (it may have read the data before the change)"
                )
            }
        ) {
            FileLogger.d(TAG, "Hydrating — forced ($reason)")
            performHydration()
        }
        // waitedForRunningMs is set only when a running hydration had to be waited for.
        outcome.waitedForRunningMs?.let {
            FileLogger.i(
                TAG,
                "Forced hydration ($reason) after waiting ${it}ms for the running one: " +
                    outcome.result.javaClass.simpleName
            )
        }
        // This is the result of the rerun, not of the hydration that was waited for.
        outcome.result
    }

    /**
     * Runs a forced hydration for [reason]. A skipped run (another hydration in flight) is
     * logged without a verdict because every hydration's save runs the same signer comparison
     * itself. Fire-and-forget.
     */
    fun triggerSignerRefresh(reason: String) {
        scope.launch(Dispatchers.IO) {
            when (val result = performHydration()) {
                is HydrationResult.AlreadyInProgress -> FileLogger.i(
                    TAG,
                    "[vat-status] forced hydration ($reason) skipped — a hydration is already " +
                        "running; its save runs the same signer comparison"
                )

                is HydrationResult.Failed -> FileLogger.w(
                    TAG,
                    "[vat-status] forced hydration ($reason) failed: ${result.reason} — the " +
                        "online-only flag stays as it is"
                )

                HydrationResult.Completed -> Unit
            }
        }
    }

    /**
     * Handle a reconnect event — hydrate after a random delay of up to 5 minutes.
     */
    fun handleReconnect() {
        scope.launch(Dispatchers.IO) {
            // The delay is uniform from 0 to 300000 ms. This spreads out terminals that reconnect
            // at the same moment.
            val delayMs = (Math.random() * 5 * 60 * 1000).toLong() // 0-5 min random delay
            Log.d(TAG, "Reconnect hydration in ${delayMs / 1000}s")
            FileLogger.d(TAG, "Reconnect hydration in ${delayMs / 1000}s")
            delay(delayMs)
            performHydration("reconnect")
        }
    }

    /**
     * Perform the actual hydration fetch.
     * Guards against concurrent runs.
     */
    private suspend fun performHydration(trigger: String = "on-demand"): HydrationResult {
        // Single gate for every caller — the periodic timer, reconnect and on-demand
        // triggers all come through here.
        when (sessionGate.check(isSignedIn())) {
            SignedOutHydrationGate.Decision.SKIP_FIRST -> {
                FileLogger.i(
                    TAG,
                    "Hydration skipped ($trigger) — no signed-in session (logged out, or still " +
                        "choosing a company/terminal); the next sign-in hydrates. Further skips " +
                        "log at debug until a session is back"
                )
                // This returns Failed and not AlreadyInProgress, so triggerSignerRefresh logs a
                // signed-out skip as a failure.
                return HydrationResult.Failed(NO_SESSION_REASON)
            }

            SignedOutHydrationGate.Decision.SKIP_REPEAT -> {
                FileLogger.d(TAG, "Hydration skipped ($trigger) — still no signed-in session")
                return HydrationResult.Failed(NO_SESSION_REASON)
            }

            else -> Unit
        }

        // The flag is taken only after the session gate, so a signed-out skip never holds it. Any
        // caller that loses the race gets AlreadyInProgress at once rather than waiting; only
        // hydrateForced waits.
        if (!running.compareAndSet(expect = false, update = true)) {
            Log.d(TAG, "Hydration already in progress, skipping")
            FileLogger.d(TAG, "Hydration already in progress, skipping")
            return HydrationResult.AlreadyInProgress
        }

        _status.value = _status.value.copy(isHydrating = true)

        try {
            Log.i(TAG, "Starting hydration...")
            FileLogger.i(TAG, "Starting hydration...")

            val logoHash = offlineDataStore.getLogoHash()
            val response = withContext(Dispatchers.IO) {
                syncService.getOfflineData(logoHash).execute()
            }

            // A non-2xx response, a missing body and a body without data are all treated as
            // failures. For a 2xx with no data, the reason still shows the success code.
            val data = if (response.isSuccessful) response.body()?.data else null

            if (data == null) {
                val reason = "HTTP ${response.code()}: ${response.message()}"
                Log.e(TAG, "Hydration failed: $reason")
                FileLogger.e(TAG, "Hydration failed: $reason")

                // Only isHydrating and lastError change here, so lastHydratedAt and dataAgeMs keep
                // describing the last good hydration.
                _status.value = _status.value.copy(isHydrating = false, lastError = reason)
                return HydrationResult.Failed(reason)
            }

            // Captured BEFORE the save overwrites it — see VatStatusFlagStore.onHydrated.
            val previousTaxEnabled = offlineDataStore.getSessionMe()?.company?.taxEnabled

            // This overwrites the cached session, so previousTaxEnabled must be read before this
            // line and not after.
            offlineDataStore.saveHydrationData(data)

            vatStatusFlag.onHydrated(
                previousSigner = previousTaxEnabled,
                newSigner = data.sessionMe?.company?.taxEnabled,
                schemaName = JalvaViaApplication.getInstance().sessionManager.getSchemaName()
            )

            // Seed ordinal counter from hydration data
            data.ordinalState?.let { seedOrdinalToRoom(it) }

            // The status is replaced as a whole. dataAgeMs is 0 because the data was just saved,
            // and the stale error is cleared.
            _status.value = HydrationStatus(
                isHydrating = false,
                lastHydratedAt = data.syncedAt,
                lastError = null,
                dataAgeMs = 0
            )

            Log.i(TAG, "Hydration complete (syncedAt=${data.syncedAt})")
            FileLogger.i(TAG, "Hydration complete (syncedAt=${data.syncedAt})")

            return HydrationResult.Completed
        } catch (e: Exception) {
            Log.e(TAG, "Hydration error", e)
            FileLogger.e(TAG, "Hydration error", e)

            // If the exception has no message, lastError becomes null, while the returned reason
            // falls back to the exception class name.
            _status.value = _status.value.copy(
                isHydrating = false,
                lastError = e.message
            )
            return HydrationResult.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            // This clears the flag on every exit: success, the early return after a failed
            // response, and any caught exception. Without it, every later hydration would return
            // AlreadyInProgress.
            running.value = false
        }
    }

    /**
     * Seed ordinal counter from hydration response.
     */
    private suspend fun seedOrdinalToRoom(ordinalState: SyncOrdinalState) {
        try {
            // Without a cached session or a terminal fiscal code, nothing is seeded.
            val session = offlineDataStore.getSessionMe() ?: return
            val fiscalCode = session.terminal?.fiscalCode ?: return
            // If the server sends no year, the current calendar year is used. The counter is keyed
            // by fiscal code and year.
            val year = ordinalState.lastInvOrdYear ?: Calendar.getInstance().get(Calendar.YEAR)

            val dao = offlineDatabase.ordinalCounterDao()
            val existing = dao.get(fiscalCode, year)

            if (existing == null) {
                // No counter yet — seed with server value
                dao.upsert(
                    OrdinalCounter(
                        tcrCode = fiscalCode,
                        year = year,
                        currentValue = ordinalState.currentInvOrdNum
                    )
                )
                Log.i(TAG, "Seeded ordinal counter: $fiscalCode/$year = ${ordinalState.currentInvOrdNum}")
                FileLogger.i(TAG, "Seeded ordinal counter: $fiscalCode/$year = ${ordinalState.currentInvOrdNum}")
            } else {
                // Update to GREATEST of our value and server value
                dao.seedToGreatest(fiscalCode, year, ordinalState.currentInvOrdNum)
                Log.i(TAG, "Updated ordinal counter to GREATEST: $fiscalCode/$year ≥ ${ordinalState.currentInvOrdNum}")
                FileLogger.i(TAG, "Updated ordinal counter to GREATEST: $fiscalCode/$year ≥ ${ordinalState.currentInvOrdNum}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to seed ordinal counter", e)
            FileLogger.e(TAG, "Failed to seed ordinal counter", e)
        }
    }

    /**
     * Seed ordinal from cache on init (no network call needed).
     */
    private suspend fun seedOrdinalFromCache() {
        val ordinalState = offlineDataStore.getOrdinalState() ?: return
        seedOrdinalToRoom(ordinalState)
    }

    /**
     * Start the 6h periodic timer with ±30 min jitter.
     */
    private fun startPeriodicTimer() {
        // Cancelling first keeps a repeated init from running two timers side by side.
        periodicJob?.cancel()
        periodicJob = scope.launch(Dispatchers.IO) {
            // The first periodic hydration runs only after the first full delay, not at start.
            while (isActive) {
                // The jitter is uniform in [-30, +30) minutes, so each wait lasts between 5h30 and
                // 6h30. For example, a random value of 0.75 gives +15 min, a 6h15 wait.
                val jitter = ((Math.random() * 2 - 1) * JITTER_MS).toLong()
                delay(PERIODIC_INTERVAL_MS + jitter)
                performHydration("periodic")
            }
        }
    }

    // Only the timer is cancelled. Hydrations already launched by triggers or reconnects run to
    // completion.
    fun stop() {
        periodicJob?.cancel()
        periodicJob = null
    }

    // ─── Types ──────────────────────────────────────────────────────────

    data class HydrationStatus(
        val isHydrating: Boolean = false,
        val lastHydratedAt: String? = null,
        val lastError: String? = null,
        val dataAgeMs: Long = Long.MAX_VALUE
    )

    sealed class HydrationResult {
        object Completed : HydrationResult()
        object AlreadyInProgress : HydrationResult()
        data class Failed(val reason: String) : HydrationResult()
    }

    private sealed class HydrationDecision {
        /** Cached data is still fresh — skip the fetch. */
        data class Skip(val ageSeconds: Long) : HydrationDecision()

        /** Outdated cache shape (migration hygiene) — hydrate even though data is fresh, so the
         *  new build never reads an older shape as empty (once per device). */
        data class CacheShapeOutdated(
            val cached: Int,
            val current: Int,
            val ageSeconds: Long
        ) : HydrationDecision()

        /** Terminal swapped since last hydration → fiscal config is for the wrong cash register. */
        data class TerminalChanged(val cached: Int?, val current: Int) : HydrationDecision()

        /** Caller asked for a forced hydration. */
        object ManualForce : HydrationDecision()

        /** Freshness threshold exceeded → refresh. */
        object FreshnessExpired : HydrationDecision()
    }

    /**
     * Decide whether to fetch fresh data.
     */
    private fun decideHydration(force: Boolean): HydrationDecision {
        // The terminal id comes from the live session manager, while cachedTerminalId comes from
        // the last hydration's saved session.
        val session = JalvaViaApplication.getInstance().sessionManager
        val current: Int = session.getTerminalId()
        val cachedTerminalId: Int? = offlineDataStore.getSessionMe()?.terminal?.id

        // Terminal check has the highest priority.
        if (current > 0 && cachedTerminalId != null && current != cachedTerminalId) {
            return HydrationDecision.TerminalChanged(cached = cachedTerminalId, current = current)
        }

        // force is checked after the terminal check, so a forced call after a terminal swap is
        // reported as TerminalChanged.
        if (force) return HydrationDecision.ManualForce

        val age = offlineDataStore.getDataAgeMs()

        // Reached only when the terminal did NOT change (the branch above returns first), so this
        // never skips the terminal-change self-heal.
        if (offlineDataStore.isCacheShapeOutdated()) {
            return HydrationDecision.CacheShapeOutdated(
                offlineDataStore.getCacheShape(),
                1,
                age / 1000
            )
        }

        // For example, data 9 min old is skipped, while data exactly 10 min old is fetched. With
        // an unknown age of Long.MAX_VALUE, the data always counts as expired.
        return if (age < FRESHNESS_THRESHOLD_MS) {
            HydrationDecision.Skip(ageSeconds = age / 1000)
        } else {
            HydrationDecision.FreshnessExpired
        }
    }
}
