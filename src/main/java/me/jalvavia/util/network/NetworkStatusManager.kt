package me.jalvavia.util.network

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.util.log.FileLogger

/**
 * Single source of truth for network/server availability in the app.
 *
 * ## How connectivity is actually checked
 * The endpoints in [CONNECTIVITY_CHECK_URLS] are probed in order with a HEAD
 * request. Any HTTP response counts — even 403 proves the network path works.
 *
 * ## States
 * - [NetworkStatus.AVAILABLE] connected — everything normal.
 * - [NetworkStatus.LOSING] connection is being lost — a self-heal timer
 *   re-checks connectivity after [LOSING_SELF_HEAL_MS] and settles on
 *   AVAILABLE or LOST.
 * - [NetworkStatus.LOST] no connection.
 * - [NetworkStatus.SERVER_ERROR] server answered 5xx on a real request;
 *   auto-clears after 10 s.
 */
object NetworkStatusManager {

    private const val TAG = "NetworkStatusManager"

    /** Connect/read timeout for a single connectivity probe. */
    private const val CONNECTIVITY_TIMEOUT_MS = 5000

    /**
     * Endpoints probed in order; the first one that answers with any HTTP
     * response wins.
     */
    internal val CONNECTIVITY_CHECK_URLS get() = System.getProperty("jalvavia.connectivity.urls")?.split(',') ?: listOf(
        "https://clients3.google.com/generate_204",
        "https://www.google.com/favicon.ico",
        System.getProperty("jalvavia.health.url") ?: "https://api.pos-backend.example/health"
    )

    /**
     * How long a LOSING state may last before it is re-checked with a full
     * connectivity probe.
     */
    private const val LOSING_SELF_HEAL_MS = 8_000L

    /** Auto-clear SERVER_ERROR after this long. */
    private val SERVER_ERROR_CLEAR_DELAY_MS = 10_000L

    // ── Observable state ────────────────────────────────────────────────────

    private val _status = MutableStateFlow(NetworkStatus.AVAILABLE)
    val status: StateFlow<NetworkStatus> = _status.asStateFlow()

    private val _serverErrorMessage = MutableStateFlow<String?>(null)
    val serverErrorMessage: StateFlow<String?> = _serverErrorMessage.asStateFlow()

    /** Background jobs owned by this singleton (LOSING self-heal, SERVER_ERROR auto-clear). */
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Pending self-heal for a LOSING state; cancelled when the state changes. */
    private var losingSelfHealJob: Job? = null

    /** Pending auto-clear for SERVER_ERROR; reset by each new 5xx. */
    private var serverErrorClearJob: Job? = null

    /**
     * Single choke point for [_status] changes. Logs the transition so the
     * status timeline can be reconstructed from the log.
     * No-op re-assignments of the same state stay silent.
     */
    internal fun setStatus(newStatus: NetworkStatus, cause: String) {
        val old = _status.value
        // Assigning an equal value emits nothing, because StateFlow skips values equal to the
        // current one.
        _status.value = newStatus
        if (old != newStatus) {
            FileLogger.i(TAG, "Network status $old → $newStatus ($cause)")
        }
    }

    /**
     * Update network status from Android’s network callbacks.
     * Network changes and server errors are different things — a network
     * callback must NEVER clear a server error. Only [clearServerError] or the
     * auto-clear ends SERVER_ERROR.
     */
    fun updateNetworkStatus(newStatus: NetworkStatus, cause: String = "network callback") {
        // A network callback reporting AVAILABLE is dropped entirely while SERVER_ERROR holds. The
        // pending LOSING self-heal is not cancelled and the message stays. LOST and LOSING still
        // replace SERVER_ERROR.
        if (newStatus == NetworkStatus.AVAILABLE && _status.value == NetworkStatus.SERVER_ERROR) return

        setStatus(newStatus, cause)
        // A good network makes any noted server-error message stale.
        if (newStatus == NetworkStatus.AVAILABLE) _serverErrorMessage.value = null

        if (newStatus == NetworkStatus.LOSING) {
            // Repeated LOSING callbacks restart the 8 s window instead of stacking timers.
            losingSelfHealJob?.cancel()
            losingSelfHealJob = scope.launch {
                delay(LOSING_SELF_HEAL_MS)
                // The state may have moved on during the delay. A 5xx report does not cancel this
                // job, so this check keeps SERVER_ERROR from being overwritten.
                if (_status.value == NetworkStatus.LOSING) {
                    // This can take a while. Each of the 3 endpoints allows a 5 s connect plus a 5
                    // s read, so the worst case is about 30 s.
                    val connected = checkRealConnectivity()
                    val recovered = if (connected) NetworkStatus.AVAILABLE else NetworkStatus.LOST
                    // The state may also have moved on during the probe.
                    if (_status.value == NetworkStatus.LOSING) {
                        setStatus(
                            recovered,
                            "still LOSING after ${LOSING_SELF_HEAL_MS / 1000} s, " +
                                    "connectivity check ${if (connected) "passed" else "failed"}"
                        )
                    }
                }
            }
        } else {
            // Any other state ends a pending self-heal. AVAILABLE during SERVER_ERROR never gets
            // here because of the early return above.
            losingSelfHealJob?.cancel()
        }
    }

    /**
     * Real connectivity test — Android's transport flag can lie. Any completed
     * HTTP response (even 403/404) proves the network path works; only the full
     * endpoint sequence failing counts as no internet.
     */
    suspend fun checkRealConnectivity(): Boolean = withContext(Dispatchers.IO) {
        for (urlString in CONNECTIVITY_CHECK_URLS) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = CONNECTIVITY_TIMEOUT_MS
                connection.readTimeout = CONNECTIVITY_TIMEOUT_MS
                connection.requestMethod = "HEAD"
                // No cached response, no redirect following.
                connection.useCaches = false
                // A 3xx is counted as an answer from the first host, and no second hop is made.
                connection.instanceFollowRedirects = false

                // This sends the request. A connect, timeout or DNS failure throws, and the loop
                // moves on to the next URL.
                val code = try {
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }

                // Any HTTP response means we reached the server — network works
                if (code in 100..599) {
                    Log.d(TAG, "Connectivity check passed: $urlString returned $code")
                    return@withContext true
                }
            } catch (e: Exception) {
                Log.w(TAG, "Connectivity check failed for $urlString: ${e.message}")
                // Continue to try next URL
            }
        }

        Log.w(TAG, "All connectivity checks failed - no internet access")
        // This is reached only when every endpoint threw or returned a code outside 100..599.
        false
    }

    /**
     * Real-world check: is the device actually online?
     *
     * A `false` result promotes status to [NetworkStatus.LOST].
     *
     * A successful check does NOT clear SERVER_ERROR — reaching the probe
     * endpoints does not prove the backend is healthy; only [clearServerError]
     * or the auto-clear ends it.
     *
     * @return true if we have REAL internet access, false if not
     */
    suspend fun verifyConnectivity(): Boolean {
        val isConnected = checkRealConnectivity()

        // Success leaves the status untouched. It neither sets AVAILABLE nor clears SERVER_ERROR.
        if (!isConnected) {
            // Network is down - promote to the hard state
            updateNetworkStatus(NetworkStatus.LOST, "connectivity check failed")
        }

        return isConnected
    }

    /**
     * Report a server (5xx) error (see [ServerErrorInterceptor]).
     * Auto-clears after 10s.
     */
    fun reportServerError(statusCode: Int, message: String? = null) {
        val errorMsg = when (statusCode) {
            500 -> "Greška na serveru (500)"
            502 -> "Server nije dostupan (502)"
            503 -> "Server u održavanju (503)"
            504 -> "Server timeout (504)"
            else -> "Greška servera ($statusCode)"
        }
        // A caller-supplied message takes precedence over the built-in text for the code.
        _serverErrorMessage.value = message ?: errorMsg
        // This replaces any state, including LOST and LOSING.
        setStatus(NetworkStatus.SERVER_ERROR, "server answered $statusCode")

        // Auto-clear after 10s so the banner doesn't stick around forever
        synchronized(this) {
            serverErrorClearJob?.cancel()
            // Each new 5xx restarts the window, so the clear happens 10 s after the last 5xx.
            serverErrorClearJob = scope.launch {
                delay(SERVER_ERROR_CLEAR_DELAY_MS)
                // If LOST or LOSING replaced SERVER_ERROR in the meantime, that state is kept.
                if (_status.value == NetworkStatus.SERVER_ERROR) {
                    setStatus(NetworkStatus.AVAILABLE, "server error cleared after ${SERVER_ERROR_CLEAR_DELAY_MS / 1000} s")
                    _serverErrorMessage.value = null
                }
            }
        }
    }

    /**
     * Clear the SERVER_ERROR state (called when server returns 2xx).
     * Only clears if currently in SERVER_ERROR - preserves LOSING/LOST.
     */
    fun clearServerError() {
        // The timer is cancelled even when the status is no longer SERVER_ERROR.
        serverErrorClearJob?.cancel()
        if (_status.value == NetworkStatus.SERVER_ERROR) {
            setStatus(NetworkStatus.AVAILABLE, "server error cleared")
            _serverErrorMessage.value = null
        }
    }
}
