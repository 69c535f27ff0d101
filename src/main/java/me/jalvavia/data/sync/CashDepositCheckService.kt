package me.jalvavia.data.sync

import com.bugsnag.android.Bugsnag
import java.io.IOException
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.cashdeposit.CheckDepositResponse
import me.jalvavia.data.remote.CashDepositService
import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.clock.ClockSkewNotifier
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.network.NetworkStatusManager
import org.json.JSONObject

/**
 * Answers "has this terminal registered today's initial cash deposit?" and registers it.
 *
 * What lives here:
 * - [check] — the strict check, returning a sealed [DepositCheckOutcome] so callers cannot
 *   confuse "registered" with "the check failed".
 * - [checkOnPageLoad] — the tolerant page-load variant which reports
 *   [PageLoadOutcome.Skipped] when the call fails, so the gate only fires on a clear
 *   not-registered response.
 * - [register] — the cash-deposit writer; in offline mode a network or transient failure
 *   falls back to an offline deposit. [RegisterOutcome] distinguishes an online success
 *   from an offline success.
 * - [currentShutoffCard] — turns the stored shut-off hints into the deposit screen's card.
 */
class CashDepositCheckService(
    private val cashDepositService: CashDepositService,
    private val sessionManager: SessionManager,
    private val settingsManager: SettingsManager,
    private val terminalConfigStore: TerminalConfigStore,
    private val offlineDataStore: OfflineDataStore,
    private val offlineDepositService: OfflineDepositService,
    private val connectivityProbe: ConnectivityProbe
) {

    sealed class DepositCheckOutcome {
        object Registered : DepositCheckOutcome()
        data class Required(
            val reason: Reason,
            val message: String? = null
        ) : DepositCheckOutcome()
    }

    enum class Reason(val description: String) {
        OFFLINE_NO_DEPOSIT_TODAY("offline mode and no cached/local deposit for today"),
        NO_INTERNET("connectivity probe says no internet — cannot verify"),
        API_REJECTED("/cash-deposit/check returned not-registered"),
        API_ERROR("/cash-deposit/check failed (HTTP non-2xx or exception)")
    }

    sealed class PageLoadOutcome {
        data class NotRegistered(val message: String) : PageLoadOutcome()
        data class Registered(val amount: String?, val message: String) : PageLoadOutcome()
        object Skipped : PageLoadOutcome()
    }

    /**
     * Strict version. Runs the registration check in layers:
     *   1. Fly-terminal guard (main terminal enforces; fly does not).
     *   2. SharedPrefs cache, then in offline mode the hydrated cache + local offline deposit.
     *   3. Connectivity check and network API call (5s timeout).
     *
     * A successful API call stamps SharedPrefs so future checks hit the cache.
     */
    suspend fun check(): DepositCheckOutcome = withContext(Dispatchers.IO) {
        val terminalId = sessionManager.getTerminalId()
        FileLogger.i(TAG, "Deposit check START: terminalId=$terminalId")

        // The fly guard runs before every cache and network step, so a fly terminal never calls
        // the backend here.
        val isFly = sessionManager.getSelectedTerminal()?.isFlyTerminal == true
        if (isFly) {
            FileLogger.i(TAG, "Deposit check SKIPPED (fly terminal — deposit enforced on main)")
            return@withContext DepositCheckOutcome.Registered
        }

        if (settingsManager.isCashDepositRegisteredToday(terminalId)) {
            FileLogger.i(TAG, "Deposit check PASSED (local SharedPrefs)")
            return@withContext DepositCheckOutcome.Registered
        }

        // Offline mode: the hydrated cache first, then the local offline deposit
        if (terminalConfigStore.isOfflineModeEnabled) {
            val cachedStatus = offlineDataStore.getCashDepositStatus()
            val today = todayString()
            // Both conditions are needed. A cached "registered" from an earlier day does not
            // count, because its date will not equal today.
            if (cachedStatus?.registered == true && cachedStatus.date == today) {
                FileLogger.i(TAG, "Deposit check PASSED (hydrated cache: date=$today)")
                // Stamping SharedPrefs lets the next check stop at the SharedPrefs step without
                // reading the offline store.
                settingsManager.saveCashDepositDate(terminalId, today)
                return@withContext DepositCheckOutcome.Registered
            }

            // A local offline deposit passes the check but is not stamped into SharedPrefs here,
            // so each check asks offlineDepositService again.
            if (offlineDepositService.hasDepositForToday(terminalId)) {
                FileLogger.i(TAG, "Deposit check PASSED (local offline deposit exists)")
                return@withContext DepositCheckOutcome.Registered
            }

            // In offline mode the strict check never calls the API. Without a cached or local
            // deposit it always blocks.
            FileLogger.w(TAG, "Deposit check BLOCKED (offline, no deposit for today=$today)")
            return@withContext DepositCheckOutcome.Required(
                Reason.OFFLINE_NO_DEPOSIT_TODAY,
                "Potrebna registracija početnog depozita za danas"
            )
        }

        // Outside offline mode a verified internet connection is required before asking the API.
        if (!NetworkStatusManager.checkRealConnectivity()) {
            FileLogger.w(TAG, "Deposit check BLOCKED (no internet)")
            return@withContext DepositCheckOutcome.Required(
                Reason.NO_INTERNET,
                "No internet connection - unable to verify deposit status"
            )
        }

        try {
            val call = cashDepositService.checkInitialDepositToday(terminalId)
            // Caps the whole check call, connect through body read, at API_TIMEOUT_S (5 s).
            // Hitting the cap throws, which lands in the catch below as API_ERROR.
            call.timeout().timeout(API_TIMEOUT_S, TimeUnit.SECONDS)
            val response = call.execute()
            // A 2xx with an empty body is treated like an HTTP failure, as API_ERROR.
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!.data
                // Hints are stored on every successful body, whether or not the deposit is
                // registered.
                rememberCertificateHint(data)
                rememberShutoffHint(data)
                if (data.isRegistered()) {
                    FileLogger.i(TAG, "Deposit check PASSED (API)")
                    settingsManager.saveCashDepositDate(terminalId, todayString())
                    DepositCheckOutcome.Registered
                } else {
                    FileLogger.w(TAG, "Deposit check BLOCKED (API: not registered)")
                    // No message is given here, so Required.message is null for this reason.
                    DepositCheckOutcome.Required(Reason.API_REJECTED)
                }
            } else {
                FileLogger.w(TAG, "Deposit check BLOCKED (API HTTP ${response.code()})")
                DepositCheckOutcome.Required(
                    Reason.API_ERROR,
                    "Unable to check deposit status - please enter deposit"
                )
            }
        } catch (e: Exception) {
            // Any failure, timeouts included, blocks here as API_ERROR. The page-load variant maps
            // the same failures to Skipped.
            FileLogger.w(TAG, "Deposit check BLOCKED (API exception: ${e::class.simpleName}: ${e.message})")
            DepositCheckOutcome.Required(
                Reason.API_ERROR,
                "Server error - unable to check deposit status"
            )
        }
    }

    /**
     * Page-load variant: errors/timeouts become [PageLoadOutcome.Skipped] rather than a
     * blocking outcome, so a flaky network on boot does not fire the gate.
     */
    suspend fun checkOnPageLoad(): PageLoadOutcome = withContext(Dispatchers.IO) {
        val terminalId = sessionManager.getTerminalId()

        // Fly terminal — no backend call.
        if (sessionManager.getSelectedTerminal()?.isFlyTerminal == true) {
            return@withContext PageLoadOutcome.Registered(
                amount = null,
                message = "Fly terminal — deposit handled by main terminal"
            )
        }

        if (settingsManager.isCashDepositRegisteredToday(terminalId)) {
            return@withContext PageLoadOutcome.Registered(
                amount = null,
                message = "Initial deposit already registered today"
            )
        }

        // Offline mode: a cached deposit for today counts as registered.
        if (terminalConfigStore.isOfflineModeEnabled) {
            val cachedStatus = offlineDataStore.getCashDepositStatus()
            val today = todayString()
            if (cachedStatus?.registered == true && cachedStatus.date == today) {
                settingsManager.saveCashDepositDate(terminalId, today)
                return@withContext PageLoadOutcome.Registered(
                    amount = null,
                    message = "Initial deposit registered (from offline cache)"
                )
            }
            // No cached deposit: skip when the probe reports no internet, otherwise ask the API.
            if (connectivityProbe.isOffline.value) {
                FileLogger.d(TAG, "Page-load deposit check skipped (offline + no internet)")
                return@withContext PageLoadOutcome.Skipped
            }
        }

        try {
            val call = cashDepositService.checkInitialDepositToday(terminalId)
            call.timeout().timeout(API_TIMEOUT_S, TimeUnit.SECONDS)
            val response = call.execute()
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!.data
                rememberCertificateHint(data)
                rememberShutoffHint(data)
                // Null when the body carries no deposit or no amount.
                val amount = data.deposit?.amount?.toString()
                if (data.isRegistered()) {
                    // Stamp the local cache so later checks pass without the API.
                    settingsManager.saveCashDepositDate(terminalId, todayString())
                    PageLoadOutcome.Registered(amount, "Initial deposit registered")
                } else {
                    PageLoadOutcome.NotRegistered("No initial deposit for today")
                }
            } else {
                // Non-2xx or an empty body is not treated as "not registered", so the gate does
                // not fire.
                PageLoadOutcome.Skipped
            }
        } catch (_: Exception) {
            PageLoadOutcome.Skipped
        }
    }

    /**
     * Cash-deposit registration.
     *
     *   - **Online success** stamps settings so the deposit gate lifts;
     *   - **400 "already registered today"** stamps settings too and counts as success;
     *   - in offline mode a **network failure or transient HTTP error** falls back to an
     *     offline deposit;
     *   - anything else is reported and returned as [RegisterOutcome.Failure]; a backend
     *     error code is passed to [ClockSkewNotifier].
     */
    suspend fun register(amount: BigDecimal): RegisterOutcome = withContext(Dispatchers.IO) {
        val terminalId = sessionManager.getTerminalId()
        // One id serves both the online request and any offline fallback below, so both attempts
        // carry the same client request id.
        val requestUuid = UUID.randomUUID().toString()
        val request = CashDepositRequest("INITIAL", amount.toDouble(), terminalId)
        request.clientRequestId = requestUuid

        val offlineModeEnabled = terminalConfigStore.isOfflineModeEnabled
        try {
            val call = cashDepositService.registerCashDeposit(request)
            // Outside offline mode the client's own timeouts apply. There is no fallback there, so
            // a slow answer is better than an early failure.
            if (offlineModeEnabled) {
                // Short cap so the app does not block long on a dead network.
                call.timeout().timeout(ONLINE_API_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }
            val response = call.execute()

            if (response.isSuccessful && response.body() != null) {
                settingsManager.saveCashDepositDate(terminalId, todayString())
                FileLogger.i(TAG, "Deposit registered (API): amount=$amount")
                RegisterOutcome.Success(
                    source = Source.API,
                    displayMessage = "Cash deposit registered successfully"
                )
            } else {
                val code = response.code()
                // Read the error body ONCE — errorBody() consumes it, so the string is
                // reused for the backend-message extraction and the later checks.
                val errorText = try {
                    response.errorBody()?.string()
                } catch (ioe: IOException) {
                    FileLogger.w(TAG, "Deposit error-body read failed (HTTP $code): ${ioe.message}")
                    null
                }
                val backendMsg = extractBackendMessage(errorText)

                // Idempotent re-entry: the backend rejects a second INITIAL deposit for today.
                // The deposit exists, so treat it as success.
                if (code == 400 && isAlreadyRegisteredToday(backendMsg ?: errorText)) {
                    settingsManager.saveCashDepositDate(terminalId, todayString())
                    FileLogger.i(TAG, "Deposit already registered today (idempotent) — treating as success, closing dialog")
                    return@withContext RegisterOutcome.Success(
                        source = Source.API,
                        displayMessage = "Depozit je već registrovan za danas"
                    )
                }

                // In offline mode a transient HTTP error falls back to an offline deposit.
                if (offlineModeEnabled && isTransientHttp(code, errorText)) {
                    FileLogger.w(TAG, "Deposit registration HTTP $code (transient) — offline outbox fallback (requestUuid=$requestUuid)")
                    tryOfflineDeposit(amount, terminalId, requestUuid)?.let { return@withContext it }
                }

                // Either argument may be null, for a non-JSON body or one without "code" or
                // "message".
                ClockSkewNotifier.notify(extractBackendCode(errorText), backendMsg)

                Bugsnag.notify(Exception("Cash deposit registration failed: $code")) { report ->
                    report.addMetadata("cashDeposit", "httpStatus", code)
                    report.addMetadata("cashDeposit", "message", backendMsg ?: response.message())
                    report.addMetadata("cashDeposit", "terminalId", terminalId)
                    true
                }
                FileLogger.e(TAG, "Deposit registration HTTP $code ${backendMsg ?: response.message()}")

                RegisterOutcome.Failure(backendMsg ?: "Registracija depozita nije uspjela ($code)")
            }
        } catch (e: Exception) {
            // In offline mode a network error falls back to an offline deposit.
            if (offlineModeEnabled && isNetworkException(e)) {
                FileLogger.w(TAG, "Network error during deposit — creating offline deposit (${e::class.simpleName}: ${e.message})")
                tryOfflineDeposit(amount, terminalId, requestUuid)?.let { return@withContext it }
                // Reached only when the fallback returned null. The original network exception is
                // still reported to Bugsnag below.
                FileLogger.e(TAG, "Offline deposit fallback did not complete after network error")
            }
            Bugsnag.notify(e) { report ->
                report.addMetadata("cashDeposit", "action", "registerCashDeposit")
                report.addMetadata("cashDeposit", "terminalId", terminalId)
                true
            }
            RegisterOutcome.Failure("Error registering cash deposit: ${e.message}")
        }
    }

    /**
     * Local fallback for deposit registration. Returns [RegisterOutcome.Success]
     * (source OFFLINE) when the offline deposit was created, the idempotent-success
     * outcome when one already existed, or null when the offline deposit failed.
     */
    private suspend fun tryOfflineDeposit(
        amount: BigDecimal,
        terminalId: Int,
        requestUuid: String
    ): RegisterOutcome? {
        val offlineResult = offlineDepositService.createOfflineDeposit(
            amount.toDouble(),
            terminalId,
            sessionManager.getUserId(),
            requestUuid
        )
        // Order matters: a created deposit wins over the already-registered flag.
        return when {
            offlineResult.success -> {
                settingsManager.saveCashDepositDate(terminalId, todayString())
                RegisterOutcome.Success(
                    source = Source.OFFLINE,
                    displayMessage = "Depozit registrovan offline — biće sinhronizovan"
                )
            }
            offlineResult.alreadyRegistered -> {
                settingsManager.saveCashDepositDate(terminalId, todayString())
                FileLogger.i(TAG, "Offline deposit already registered today (idempotent) — treating as success")
                RegisterOutcome.Success(
                    source = Source.OFFLINE,
                    displayMessage = "Depozit je već registrovan za danas"
                )
            }
            else -> {
                FileLogger.e(TAG, "Offline deposit failed: ${offlineResult.error}")
                // Null tells register() to continue to its failure path rather than report
                // success.
                null
            }
        }
    }

    /** Transient failures: all 5xx, 408, 429, or a backend error body marked transient. */
    private fun isTransientHttp(httpCode: Int, errorBody: String?): Boolean {
        // Example: 503, 408 and 429 are transient. 400 and 404 are transient only if the parsed
        // body says so.
        if (httpCode in 500..599 || httpCode == 408 || httpCode == 429) return true
        return FiscalErrorParser.isBackendTransient(errorBody)
    }

    /** IO errors, coroutine timeouts and DNS failures count as network errors. */
    private fun isNetworkException(e: Throwable): Boolean =
        e is IOException ||
        e is TimeoutCancellationException ||
        (e.message?.contains("Unable to resolve host") == true)

    /**
     * ISO yyyy-MM-dd in Europe/Podgorica whatever the device zone. Cached dates are compared to
     * this by plain string equality, so they must use the same format and zone.
     */
    private fun todayString(): String =
        LocalDate.now(ZoneId.of("Europe/Podgorica")).toString()

    /**
     * Persist the certificate expiry hint delivered in the deposit-check body; a response
     * without a certificate clears a stale hint.
     */
    private fun rememberCertificateHint(data: CheckDepositResponse) {
        val validUntil = data.certificate?.validUntil
        // Logs only on change, but the hint is saved on every call. A null validUntil therefore
        // overwrites an earlier expiry.
        if (validUntil != settingsManager.getCertificateExpiryHint()) {
            FileLogger.i(TAG, "Certificate expiry hint from backend: ${validUntil ?: "none (healthy)"}")
        }
        settingsManager.saveCertificateExpiryHint(validUntil)
    }

    /**
     * Persist the shut-off hint delivered in the deposit-check body, stamped with the
     * current time; a null hint clears it.
     */
    private fun rememberShutoffHint(data: CheckDepositResponse) {
        val schemaName = sessionManager.getSchemaName()
        val terminalId = sessionManager.getTerminalId()
        val previous = settingsManager.getShutoffCheckHint(schemaName, terminalId)?.hint
        val current = data.shutoff
        // Only reason and date are compared for logging. The save below always refreshes the
        // stored timestamp, even when nothing changed.
        if (previous?.reason != current?.reason || previous?.date != current?.date) {
            FileLogger.i(TAG, "Shut-off hint from backend: ${current?.let { "${it.reason} on ${it.date}" } ?: "none"}")
        }
        // A null shutoff is saved too, clearing any earlier hint for this schema and terminal.
        settingsManager.saveShutoffCheckHint(current, System.currentTimeMillis(), schemaName, terminalId)
    }

    /**
     * The shut-off card for the deposit screen, built from the stored check-response
     * hint and the offline data store's hint.
     */
    fun currentShutoffCard(): ShutoffCard? {
        val offline = terminalConfigStore.isOfflineModeEnabled
        val checkHint = settingsManager.getShutoffCheckHint(
            sessionManager.getSchemaName(),
            sessionManager.getTerminalId()
        )
        val localHint = offlineDataStore.getShutoffHint()
        val shutoff = pickShutoffHint(offline, checkHint, localHint)
        val now = ZonedDateTime.now(ZoneId.of("Europe/Podgorica"))
        val card = shutoffCard(shutoff, now)
        if (shutoff != null && card == null) {
            // A hint that yields no card is only logged: a stale DEBT day or an unusable hint.
            val debtDay = try { shutoff.hint?.date?.let { LocalDate.parse(it) } } catch (_: Throwable) { null }
            // This branch only picks the log wording. Both branches return a null card.
            if (shutoff.hint?.reason == "DEBT" && debtDay != null && isStaleDebtDay(debtDay, now)) {
                FileLogger.w(TAG, "Shut-off hint (${shutoff.source.name.lowercase()}) DEBT day is before yesterday — stale (no answer for two days or more), not shown")
            } else {
                FileLogger.w(TAG, "Shut-off hint (${shutoff.source.name.lowercase()}) not shown: reason unknown, date unreadable or a licence already past")
            }
        } else if (card != null && card.movedToNextRun) {
            // The DEBT day was carried forward to the next morning run.
            FileLogger.i(TAG, "Shut-off hint (${card.source.name.lowercase()}) DEBT day ${shutoff?.hint?.date} has come — shown as the next morning run's day, not as today")
        }
        return card
    }

    private fun extractBackendMessage(errorBody: String?): String? =
        errorBody?.takeIf { it.isNotBlank() }?.let {
            // optString returns "" for a missing key, so blank becomes null. A body that is not
            // JSON throws and also gives null.
            try { JSONObject(it).optString("message").takeIf { m -> m.isNotBlank() } }
            catch (_: Exception) { null }
        }

    private fun extractBackendCode(errorBody: String?): String? =
        errorBody?.takeIf { it.isNotBlank() }?.let {
            try { JSONObject(it).optString("code").takeIf { c -> c.isNotBlank() } }
            catch (_: Exception) { null }
        }

    /**
     * Case-insensitive substring match on either phrase. A null message counts as not registered.
     */
    private fun isAlreadyRegisteredToday(message: String?): Boolean =
        message?.let {
            it.contains("already registered today", ignoreCase = true) ||
                it.contains("INITIAL deposit already registered", ignoreCase = true)
        } ?: false

    sealed class RegisterOutcome {
        /**
         * The deposit is registered — online, via an idempotent "already registered"
         * response, or as an offline deposit; [source] tells which.
         */
        data class Success(val source: Source, val displayMessage: String) : RegisterOutcome()
        data class Failure(val message: String) : RegisterOutcome()
    }

    enum class Source { API, OFFLINE }

    companion object {
        private const val TAG = "CashDepositCheck"
        /**
         * Seconds, applied to both check() and checkOnPageLoad().
         */
        private const val API_TIMEOUT_S = 5L

        /** Timeout for the deposit registration call when offline mode is enabled. */
        private const val ONLINE_API_TIMEOUT_MS = 2000L
    }
}
