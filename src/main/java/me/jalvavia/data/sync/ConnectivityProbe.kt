package me.jalvavia.data.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.data.remote.SyncService
import me.jalvavia.util.log.FileLogger
import retrofit2.awaitResponse

/**
 * Background probe that periodically pings the backend.
 *
 * On start, immediately probes the backend, then probes every 15 seconds. After enough
 * consecutive failures it marks the state as offline and invokes the [onOffline] callback.
 * When the backend becomes reachable again, marks as online and invokes the [onOnline] callback.
 *
 * If offline for more than [MAX_OFFLINE_DURATION_MS] (24 hours), the probe flags the state
 * as "offline expired".
 *
 * Runs as a coroutine on the provided [scope].
 *
 * Uses 2 consecutive failures before marking offline.
 */
class ConnectivityProbe(
    context: Context,
    private val syncService: SyncService,
    private val scope: CoroutineScope,
    private val onOnline: () -> Unit = {},
    private val onOffline: () -> Unit = {}
) {
    companion object {
        private const val TAG = "ConnectivityProbe"
        private const val PROBE_INTERVAL_MS = 15_000L
        private const val FAILURE_THRESHOLD = 2

        /** 24 hours in milliseconds. */
        private const val MAX_OFFLINE_DURATION_MS = 24L * 60 * 60 * 1000

        private const val PREFS_NAME = "atlas_connectivity"
        private const val KEY_WENT_OFFLINE_AT = "went_offline_at"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    /** Whether the device has exceeded the 24-hour offline limit. */
    private val _isOfflineExpired = MutableStateFlow(false)
    val isOfflineExpiredFlow: StateFlow<Boolean> = _isOfflineExpired.asStateFlow()

    /** Checks whether the offline duration has exceeded 24 hours. */
    val isOfflineExpired: Boolean
        get() {
            val wentOfflineAt = this.wentOfflineAt ?: return false
            // The comparison is >=, so exactly 86,400,000 ms offline already counts as expired.
            return System.currentTimeMillis() - wentOfflineAt >= MAX_OFFLINE_DURATION_MS
        }

    /** Time (epoch ms) when the device went offline, persisted across restarts, or null if online. */
    private var wentOfflineAt: Long? = prefs.getLong(KEY_WENT_OFFLINE_AT, 0L).takeIf { it > 0L }

    // This block must stay below the wentOfflineAt declaration, because initializers run in
    // textual order and wentOfflineAt would otherwise still be null here.
    init {
        // Restore persisted offline timestamp on startup
        wentOfflineAt?.let { savedAt ->
            _isOffline.value = true
            _isOfflineExpired.value = isOfflineExpired
            val hoursOffline = String.format("%.2f", (System.currentTimeMillis() - savedAt) / 3_600_000.0)
            Log.i(TAG, "Restored offline state from prefs: wentOfflineAt=$savedAt (${hoursOffline}h ago, expired=${_isOfflineExpired.value})")
            FileLogger.i(TAG, "Restored offline state from prefs: wentOfflineAt=$savedAt (${hoursOffline}h ago, expired=${_isOfflineExpired.value})")
        }
    }

    private var consecutiveFailures = 0
    private var probeJob: Job? = null

    /** Starts the periodic probe loop. */
    fun start() {
        // Stopping first means a repeated start() never leaves two loops probing at once.
        stop()
        probeJob = scope.launch(Dispatchers.IO) {
            Log.i(TAG, "Started")
            FileLogger.i(TAG, "Started")

            // Immediate first probe (no delay)
            if (!isActive) return@launch
            probe()

            // Then loop at the configured interval
            while (true) {
                // Check offline expiry on every iteration
                _isOfflineExpired.value = isOfflineExpired
                // Expiry is only rechecked before each wait, so the flow can turn true up to one
                // interval plus the ping timeout after 24 hours pass.
                delay(PROBE_INTERVAL_MS)
                if (!isActive) break
                probe()
            }
        }
    }

    /** Stops the probe loop. */
    fun stop() {
        probeJob?.cancel()
        probeJob = null
        Log.i(TAG, "Stopped")
        FileLogger.i(TAG, "Stopped")
    }

    private suspend fun probe() {
        try {
            val response = withTimeout(5000L) {
                syncService.ping().awaitResponse()
            }
            // Note: any response is treated as "reachable" for the purpose of clearing offline
            // state regardless of HTTP success. The non-2xx case is logged.
            if (!response.isSuccessful) {
                FileLogger.w(TAG, "Ping answered HTTP ${response.code()} — still being treated as " +
                    "REACHABLE, which clears wentOfflineAt and restarts the 24h offline budget. " +
                    "If this repeats, the backend is answering but not serving.")
            }
            // Any response means the server is reachable
            val wasOffline = _isOffline.value
            // Any HTTP answer resets the streak, even non-2xx, so one answered ping between
            // failures keeps the device online.
            consecutiveFailures = 0

            if (wasOffline) {
                val downDuration = wentOfflineAt?.let {
                    (System.currentTimeMillis() - it) / 1000
                } ?: 0L
                Log.i(TAG, "Backend reachable — going online (was offline ${downDuration}s)")
                FileLogger.i(TAG, "Backend reachable — going online (was offline ${downDuration}s)")
                wentOfflineAt = null
                // Removing the key makes the next startup restore the online state; a stored value
                // of 0 or less is also read as online.
                prefs.edit().remove(KEY_WENT_OFFLINE_AT).apply()
                // The flows are updated before the Main-thread callback, so the callback sees the
                // new state.
                _isOffline.value = false
                _isOfflineExpired.value = false
                // Notify caller on the main thread
                withContext(Dispatchers.Main) { onOnline() }
            }
        } catch (e: Exception) {
            // A stop() during the ping cancels it and is no failure.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            // withTimeout throws TimeoutCancellationException, an Exception, so a ping over 5 s
            // lands here and counts as a failure like any network error.
            consecutiveFailures++
            // Only mark offline after FAILURE_THRESHOLD consecutive failures
            if (consecutiveFailures >= FAILURE_THRESHOLD && !_isOffline.value) {
                Log.w(TAG, "Backend unreachable ($consecutiveFailures failures) — going offline")
                FileLogger.w(TAG, "Backend unreachable ($consecutiveFailures failures) — going offline")
                val now = System.currentTimeMillis()
                wentOfflineAt = now
                // Persisting the timestamp keeps the 24-hour clock running from the original
                // outage after a restart instead of starting it again.
                prefs.edit().putLong(KEY_WENT_OFFLINE_AT, now).apply()
                _isOffline.value = true
                _isOfflineExpired.value = isOfflineExpired
                withContext(Dispatchers.Main) { onOffline() }
            }
        }
    }

    /** How long the device has been offline, in hours. Returns 0.0 if currently online. */
    val hoursOffline: Double
        get() {
            val started = wentOfflineAt ?: return 0.0
            // For example, 5,400,000 ms offline gives 1.5 hours.
            return (System.currentTimeMillis() - started).toDouble() / 3_600_000.0
        }
}
