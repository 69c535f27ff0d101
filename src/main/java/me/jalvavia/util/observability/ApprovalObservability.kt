/*
 * Sends best-effort telemetry about a terminal's API key and registration state to a remote
 * endpoint, and writes one log line per report that gets past the filter and throttle. `report`
 * launches `reportInternal` on a background scope, which reads key, terminal and session state
 * through the `safe` helper, skips healthy cases, de-duplicates by signature, then posts an
 * `ApprovalObservabilityRequest` synchronously through a lazily built Retrofit service. The
 * throttle fields are shared by every report and read and written only under the object's lock.
 * `markEverApproved` sets a persisted flag that later reports send as `everApproved`.
 */
package me.jalvavia.util.observability

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.remote.ApprovalObservabilityRequest
import me.jalvavia.data.remote.AuthInterceptor
import me.jalvavia.data.remote.TelemetryService
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.terminal.TerminalState

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client-side reporter of terminal registration / approval health.
 *
 * Best-effort and silent: it never blocks the caller and never changes
 * registration / approval state. Any failure is swallowed after at most a
 * single FileLogger line. Reports sharing the same signature are sent at
 * most once per THROTTLE_MS.
 */
object ApprovalObservability {

    private const val TAG = "ApprovalObs"
    private const val PREFS = "approval_obs_prefs"
    private const val KEY_EVER_APPROVED = "ever_approved"

    // Stable client markers identifying the report site.
    const val SITE_SALES = "board-sales"
    const val SITE_TABLES = "board-tables"
    const val SITE_LEZALJKE = "board-lezaljke"
    const val SITE_SELECT = "select-737"
    const val SITE_DIRECT = "direct-784"
    const val SITE_RESUME = "resume-109"
    const val SITE_PIN_ONLINE = "pin-online-625"
    const val SITE_PIN_OFFLINE = "pin-offline-679"

    private const val SITE_SCREEN_PREFIX = "screen-"
    private const val SITE_ACTION_PREFIX = "action-"
    private const val SITE_STUCK_PREFIX = "stuck-"

    /**
     * Builders for the prefixed site families; for example, `stuckSite(15)` yields "stuck-15",
     * which `isStuckSite` and `isRegistrationSite` both recognise.
     */
    fun screenSite(marker: String) = "$SITE_SCREEN_PREFIX$marker"
    fun actionSite(marker: String) = "$SITE_ACTION_PREFIX$marker"
    fun stuckSite(minutes: Long) = "$SITE_STUCK_PREFIX$minutes"

    // Minimum spacing between reports sharing the SAME signature.
    private const val THROTTLE_MS = 60L * 60L * 1000L

    /**
     * Holds only the most recent signature, so alternating signatures A, B, A within an hour are
     * all sent; only a direct repeat is suppressed.
     */
    private var lastSignature: String? = null
    private var lastReportAtMs: Long = 0L

    /**
     * SupervisorJob keeps one failed report from cancelling other reports running in the same
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Built once on first use; if construction throws, null is cached for the object's lifetime,
     * and every later send logs "HTTP null". Timeouts of 5 seconds bound each blocking call.
     */
    private val telemetry: TelemetryService? by lazy {
        runCatching {
            val client = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(JalvaViaApplication.instance.sessionManager))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build()
            Retrofit.Builder()
                .baseUrl(System.getProperty("jalvavia.telemetry.url") ?: "https://api.pos-vendor.example/api/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TelemetryService::class.java)
        }.getOrNull()
    }

    /** Records that the terminal has been approved at least once. */
    fun markEverApproved() {
        // Writes only when the flag is still false; `apply` persists asynchronously.
        safe {
            val p = prefs() ?: return@safe
            if (!p.getBoolean(KEY_EVER_APPROVED, false)) {
                p.edit().putBoolean(KEY_EVER_APPROVED, true).apply()
            }
        }
    }

    /**
     * Returns at once; all work, including the blocking HTTP call, runs on Dispatchers.IO.
     */
    fun report(site: String) {
        scope.launch { reportInternal(site) }
    }

    private fun reportInternal(site: String) {
        safe {
            // Declared outside the try so the log line after it can read them; the catch returns,
            // so they are always assigned before that line.
            val keyState: KeyState
            val stateName: String
            val cause: String?
            val reached: Boolean
            val online: Boolean
            val result: String
            try {
                val app = JalvaViaApplication.instance
                keyState = computeKeyState(app.secureKeyStore)
                // Null when the state cannot be read; `stateLabel` then gives "unknown" and
                // `otherState` is false.
                val terminalState = safe { app.terminalManager.state.value }
                stateName = stateLabel(terminalState)
                // Only an Error state carries a cause.
                cause = (terminalState as? TerminalState.Error)?.cause

                // True for Provisioning, WaitingForApproval, Revoked, Inactive, KeyMissed and
                // Error.
                val otherState = terminalState != null &&
                    terminalState !is TerminalState.Active &&
                    terminalState !is TerminalState.Initializing
                // A board screen was reached without a usable key.
                reached = isBoardSite(site) && keyState != KeyState.USABLE

                // A healthy terminal is only reported from the stuck sites.
                if (!isStuckSite(site) && keyState == KeyState.USABLE && !otherState && !reached) {
                    return@safe
                }

                // Registration sites key the signature by site and cause;
                // all other sites by the observed fields only.
                val signature = if (isRegistrationSite(site)) {
                    "$site|$keyState|$stateName|$cause"
                } else {
                    "$keyState|$stateName|$reached"
                }
                val now = System.currentTimeMillis()
                // Several coroutines on Dispatchers.IO may get here at once, so
                // the dedup check and the advance happen under one lock.
                synchronized(this) {
                    // The window advances before the send, so a failed send still suppresses the
                    // same signature for an hour.
                    if (signature == lastSignature && now - lastReportAtMs < THROTTLE_MS) {
                        return@safe
                    }
                    lastSignature = signature
                    lastReportAtMs = now
                }

                val s = app.sessionManager
                // Each read is guarded on its own so one bad value never kills
                // the report; the booleans fall back to false.
                val selected = safe { s.getSelectedTerminal() }
                online = isOnline()
                val offlineMode: Boolean = safe { app.terminalConfigStore.isOfflineModeEnabled } ?: false
                val hydrated: Boolean = safe { app.offlineDataStore.isHydrated() } ?: false
                val deviceId = safe { app.secureKeyStore.getDeviceId() }

                val request = ApprovalObservabilityRequest(
                    keyState = keyState.name,
                    connectivity = if (online) "online" else "offline",
                    terminalState = stateName,
                    loginSite = site,
                    afterLogin = safe { s.getAfterLogin() },
                    reachedSalesWhileKeyless = reached,
                    isFlyTerminal = selected?.isFlyTerminal == true,
                    isMainTerminal = selected?.isMainTerminal == true,
                    everApproved = wasEverApproved(),
                    offlineModuleEnabled = offlineMode,
                    offlineHydrated = hydrated,
                    appVersion = "3.0.6",
                    versionCode = 146,
                    vendor = Build.MANUFACTURER,
                    model = Build.MODEL,
                    schemaName = s.getSchemaName(),
                    posTerminalId = selected?.id,
                    deviceId = deviceId,
                    errorCause = cause,
                )

                // A null service or a null call result becomes "HTTP null"; an exception becomes,
                // for example, "FAILED(SocketTimeoutException)".
                result = runCatching {
                    telemetry?.reportApprovalObservability(request)?.execute()?.let { resp ->
                        // Close the body so OkHttp can return the connection to
                        // the pool; a non-2xx response leaves it in errorBody.
                        val body = resp.body() ?: resp.errorBody()
                        body?.close()
                        "HTTP ${resp.code()}"
                    } ?: "HTTP null"
                }.getOrElse { "FAILED(${it.javaClass.simpleName})" }
            } catch (e: Throwable) {
                // Reached when an unguarded step throws, such as reading the application instance
                // or `getSchemaName`.
                FileLogger.w(TAG, "report failed: ${e.message}")
                return@safe
            }

            // The trailing space keeps the log line single-spaced whether or not a cause is
            // present.
            val causeTag = cause?.let { "cause=$it " } ?: ""
            FileLogger.i(TAG, "OBS site=$site keyState=$keyState state=$stateName $causeTag" +
                "reached=$reached online=$online -> $result")
        }
    }

    /**
     * A readable key means USABLE; a stored but unreadable key means PRESENT_UNDECRYPTABLE; any
     * exception while checking is treated as ABSENT.
     */
    private fun computeKeyState(store: SecureKeyStore): KeyState = runCatching {
        when {
            store.getApiKey() != null -> KeyState.USABLE
            store.hasApiKey() -> KeyState.PRESENT_UNDECRYPTABLE
            else -> KeyState.ABSENT
        }
    }.getOrDefault(KeyState.ABSENT)

    /**
     * Maps each subtype to a fixed label, so signatures and logs use these exact strings.
     */
    private fun stateLabel(state: TerminalState?): String = when (state) {
        is TerminalState.Initializing -> "Initializing"
        is TerminalState.Provisioning -> "Provisioning"
        is TerminalState.WaitingForApproval -> "WaitingForApproval"
        is TerminalState.Active -> "Active"
        is TerminalState.Revoked -> "Revoked"
        is TerminalState.Inactive -> "Inactive"
        is TerminalState.KeyMissed -> "KeyMissed"
        is TerminalState.Error -> "Error"
        null -> "unknown"
    }

    /**
     * Exact matches only; these are the sites for which `reached` can be true.
     */
    private fun isBoardSite(site: String) = site == SITE_SALES
        || site == SITE_TABLES || site == SITE_LEZALJKE
    // Sites whose dedup signature is keyed by the site itself.
    private fun isRegistrationSite(site: String) = site.startsWith(SITE_SCREEN_PREFIX)
        || site.startsWith(SITE_ACTION_PREFIX) || isStuckSite(site)
    private fun isStuckSite(site: String) = site.startsWith(SITE_STUCK_PREFIX)

    /**
     * False when there is no service, no active network, no capabilities or any exception; only
     * the INTERNET capability is checked, not validation.
     */
    private fun isOnline(): Boolean = runCatching {
        val app = JalvaViaApplication.instance
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val caps = if (network != null) cm.getNetworkCapabilities(network) else null
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)

    /**
     * Null if the application or its preferences cannot be reached; callers then treat the flag as
     * false or skip the write.
     */
    private fun prefs(): SharedPreferences? =
        runCatching { JalvaViaApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
            .getOrNull()

    private fun wasEverApproved(): Boolean =
        safe { prefs()?.getBoolean(KEY_EVER_APPROVED, false) } ?: false

    /**
     * Catches every Throwable and returns null, so a block that legitimately returns null looks
     * the same as one that failed.
     */
    private inline fun <T> safe(block: () -> T): T? = runCatching { block() }.getOrNull()

    /**
     * Sent by `name`, so renaming a constant changes the reported value and the throttle
     * signatures.
     */
    enum class KeyState { USABLE, PRESENT_UNDECRYPTABLE, ABSENT }
}
