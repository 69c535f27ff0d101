/*
 * Runs the pre-PIN sign-in steps, a credential login and a fetch of the user's available
 * terminals, as blocking Retrofit calls on the IO dispatcher with a per-call timeout. Each step
 * maps its outcome to a sealed result (success, HTTP rejection or thrown exception) so callers
 * branch without handling exceptions. A successful login saves the pre-app session in
 * SessionManager. A successful terminals fetch writes canSkipPin to that session, then compares
 * the selected terminal with the fresh list. If that terminal now reports a platform type other
 * than "capacitor" or "web", it clears the offline store and the app session.
 */
package me.jalvavia.data.sync

import com.bugsnag.android.Bugsnag
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.LoginRequest
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.remote.AuthService
import me.jalvavia.data.remote.PersistentCookieJar
import me.jalvavia.data.remote.parseApiErrorCode
import me.jalvavia.util.AuthErrorHandler
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * Owns the pre-PIN auth flow — the credential login call and the
 * available-terminals call that feeds the picker, together with their
 * error classification, the canSkipPin update and platform-drift handling.
 *
 * ── Public surface ─────────────────────────────────────────────────
 * loginWithCredentials(...) + fetchAvailableTerminals() only.
 */
class AuthFlowService(
    private val authService: AuthService,
    private val sessionManager: SessionManager,
    private val cookieJar: PersistentCookieJar,
) {

    /**
     * Each timeout is set on the call's own okio Timeout, which bounds the whole call rather than
     * a single read or connect.
     */
    companion object {
        private const val TAG = "AuthFlow"
        // Per-call timeouts, in seconds.
        private const val LOGIN_TIMEOUT_S = 10L
        /**
         * The terminals fetch gets a shorter limit than login.
         */
        private const val TERMINALS_TIMEOUT_S = 8L
    }

    /** Result of a credential POST. */
    sealed class LoginResult {
        /**
         * Holds the `data` field of the response body, not the whole body.
         */
        data class Success(val response: LoginResponse) : LoginResult()
        /**
         * Used for a non-2xx status and also for a 2xx response with a null body.
         */
        data class Rejected(val httpStatus: Int, val message: String) : LoginResult()
        /**
         * Produced only when the call or the handling after it throws; the error type comes from
         * NetworkErrorHandler.parseException.
         */
        data class NetworkError(val errorType: NetworkErrorHandler.ErrorType) : LoginResult()
    }

    /** Result of a terminals-list GET. */
    sealed class TerminalsResult {
        /**
         * canSkipPin is false whenever the server sent none.
         */
        data class Success(val terminals: List<Terminal>, val canSkipPin: Boolean) : TerminalsResult()
        /**
         * errorCode is whatever parseApiErrorCode finds in the error body, and is null when the
         * body could not be read.
         */
        data class Rejected(val httpStatus: Int, val message: String, val errorCode: String? = null) : TerminalsResult()
        /**
         * Unlike LoginResult.NetworkError, this also carries the user-facing message from the
         * parsed exception.
         */
        data class NetworkError(val message: String, val errorType: NetworkErrorHandler.ErrorType) : TerminalsResult()
        /**
         * The previously-selected terminal now reports a `platformType` other
         * than "capacitor" or "web". The offline store and app session have
         * already been cleared internally.
         */
        data class PlatformDrift(val previousType: String?, val currentType: String) : TerminalsResult()
    }

    /**
     * Logs in with the given credentials. Clears any stale cookies first,
     * then saves the pre-app session on success.
     */
    suspend fun loginWithCredentials(email: String, password: String): LoginResult =
        withContext(Dispatchers.IO) {
            // Clear any stale cookies before login.
            cookieJar.clear()
            // Only the first three characters of the email are logged, here and in the Bugsnag
            // metadata.
            FileLogger.i(TAG, "login START: email=${email.take(3)}***, cookies cleared")
            try {
                val call = authService.login(LoginRequest(email, password))
                // The limit has to be set before execute(); afterwards it has no effect on this
                // call.
                call.timeout().timeout(LOGIN_TIMEOUT_S, TimeUnit.SECONDS)

                // execute() blocks the thread, so the withContext(Dispatchers.IO) wrapper is
                // needed.
                val response = call.execute()
                FileLogger.i(TAG, "login response: HTTP ${response.code()} success=${response.isSuccessful}")

                // A 2xx response with no body falls to the else branch and becomes Rejected, so
                // the `!!` on the next line cannot fail.
                if (response.isSuccessful && response.body() != null) {
                    val loginData = response.body()!!.data
                    // Save pre-app session
                    sessionManager.savePreAppSession(loginData, SessionManager.PreAppSource.LOGIN)
                    FileLogger.i(TAG, "login OK: schema=${loginData.schemaName}, " +
                            "isPowerUser=${sessionManager.isPowerUser()}, " +
                            "state=${loginData.state}, " +
                            "hasToken=${!loginData.accessToken.isNullOrBlank()}")
                    LoginResult.Success(loginData)
                } else {
                    // Reading the error body can throw. Catching it here yields null, so the
                    // response stays a Rejected result instead of jumping to the exception
                    // handler.
                    val errorBody = try { response.errorBody()?.string() } catch (_: Exception) { null }
                    // The logged body is capped at 300 characters.
                    FileLogger.e(TAG, "login FAILED: HTTP ${response.code()} ${response.message()}; body=${errorBody?.take(300)}")
                    // Report to Bugsnag
                    Bugsnag.notify(Exception("Login failed: ${response.code()}")) { event ->
                        event.addMetadata("auth", "action", "login")
                        event.addMetadata("auth", "httpStatus", response.code())
                        event.addMetadata("auth", "email", email.take(3) + "***")
                        true
                    }
                    LoginResult.Rejected(
                        httpStatus = response.code(),
                        message = AuthErrorHandler.getErrorMessage(JalvaViaApplication.instance, response),
                    )
                }
            } catch (e: Exception) {
                // Timeouts and I/O failures from execute() land here. So does anything thrown by
                // savePreAppSession or the logging, and all of them are reported as a
                // NetworkError.
                FileLogger.e(TAG, "login EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
                val errorInfo = NetworkErrorHandler.parseException(e)
                // Report to Bugsnag
                Bugsnag.notify(e) { event ->
                    event.addMetadata("auth", "action", "login")
                    event.addMetadata("auth", "errorType", errorInfo.errorType.name)
                    event.addMetadata("auth", "technicalMessage", errorInfo.technicalMessage)
                    true
                }
                // The technical message goes only to Bugsnag; the caller gets just the error type.
                LoginResult.NetworkError(errorInfo.errorType)
            }
        }

    /**
     * Fetches the terminals available to the signed-in user and persists
     * `canSkipPin` to the session. If the selected terminal's platform type
     * has drifted, clears the offline store and app session and returns
     * [TerminalsResult.PlatformDrift].
     */
    suspend fun fetchAvailableTerminals(): TerminalsResult =
        withContext(Dispatchers.IO) {
            FileLogger.i(TAG, "fetchTerminals START: schema=${sessionManager.getSchemaName()}, " +
                    "state=${sessionManager.getState()}, preAppSource=${sessionManager.getPreAppSource()}, " +
                    "hasAccessToken=${!sessionManager.getAccessToken().isNullOrBlank()}")
            try {
                // The first argument is passed as null, and "warehouse.businessUnit" is passed as
                // the second.
                val call = authService.getAvailableTerminals(null, "warehouse.businessUnit")
                call.timeout().timeout(TERMINALS_TIMEOUT_S, TimeUnit.SECONDS)

                val response = call.execute()
                FileLogger.i(TAG, "fetchTerminals response: HTTP ${response.code()} success=${response.isSuccessful}")

                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!.data
                    val terminals = data.terminals
                    // A null flag from the server becomes false. For example, a null flag with two
                    // terminals yields Success(terminals, false).
                    val canSkip = data.canSkipPin ?: false
                    val activeCount = terminals.count { it.isActive }
                    FileLogger.i(TAG, "fetchTerminals OK: count=${terminals.size}, active=$activeCount, " +
                            "canSkipPin=$canSkip, isPowerUser=${sessionManager.isPowerUser()}")

                    // This is written before the drift check, so canSkipPin is updated on the
                    // drift path too.
                    sessionManager.updateCanSkipPin(canSkip)

                    // Platform-drift guard — if the selected terminal now
                    // reports a platform type other than capacitor or web,
                    // clear the cache and session and report the drift.
                    val previousType = sessionManager.getSelectedTerminal()
                    // The saved terminal is matched by id against the fresh list. If that id is
                    // absent, currentType is null and no drift is reported.
                    val currentTerminal = terminals.find { it.id == previousType?.id }
                    val currentType = currentTerminal?.platformType
                    // For example, a saved terminal with id 7 whose list entry now says "web"
                    // gives Success. If it now says any other non-null type, the result is
                    // PlatformDrift. With no saved terminal, the result is always Success.
                    if (previousType != null && currentType != null
                        && currentType != "capacitor"
                        && currentType != "web"
                    ) {
                        FileLogger.w(TAG, "Selected terminal platform drift detected " +
                            "(was=${previousType.platformType}, now=$currentType) — clearing selection")
                        // The offline store is cleared first, then the app session, so no cached
                        // data remains for a terminal that is no longer selected.
                        JalvaViaApplication.instance.offlineDataStore.clearAll()
                        sessionManager.clearAppSession(true)
                        // This returns from the withContext block early and skips the Success
                        // result.
                        return@withContext TerminalsResult.PlatformDrift(
                            previousType = previousType.platformType,
                            currentType = currentType,
                        )
                    }
                    // canSkip is returned as well as persisted, so callers need not read it back
                    // from the session.
                    TerminalsResult.Success(terminals, canSkip)
                } else {
                    val errorBody = try { response.errorBody()?.string() } catch (_: Exception) { null }
                    FileLogger.e(TAG, "fetchTerminals FAILED: HTTP ${response.code()} ${response.message()}; body=${errorBody?.take(300)}")
                    // When the error body could not be read, the message falls back to the HTTP
                    // reason phrase.
                    TerminalsResult.Rejected(
                        httpStatus = response.code(),
                        message = errorBody ?: response.message(),
                        errorCode = parseApiErrorCode(errorBody),
                    )
                }
            } catch (e: Exception) {
                FileLogger.e(TAG, "fetchTerminals EXCEPTION: ${e.javaClass.simpleName}: ${e.message}", e)
                // Unlike login, this failure path sends no Bugsnag report. It only logs and
                // classifies the exception.
                val errorInfo = NetworkErrorHandler.parseException(e)
                TerminalsResult.NetworkError(errorInfo.userMessage, errorInfo.errorType)
            }
        }

}
