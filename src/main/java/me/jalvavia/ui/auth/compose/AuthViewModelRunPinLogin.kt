/*
 * Runs a PIN login for the current terminal as a blocking call with a 10-second timeout, then
 * branches on the response. A 2xx reply with a body saves the app session, triggers provisioning,
 * leaves a breadcrumb and calls onPinLoginSuccess. Any other reply is reported to Bugsnag and
 * passed to onPinLoginFailed with the parsed error code and message. Any exception other than a
 * cancellation goes to an offline path: if offline mode is on and the offline store is hydrated,
 * the PIN is checked against cached users and a LoginResponse is built from the match. Every on…
 * callback runs on Dispatchers.Main, and each Bugsnag call is wrapped so its failure never changes
 * the login outcome.
 */
package me.jalvavia.ui.auth.compose

import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.User
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.data.model.auth.PinLoginRequest
import me.jalvavia.data.remote.parseApiErrorCode
import me.jalvavia.data.sync.OfflinePinAuth
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

/**
 * PIN login run. Online request first, with an offline PIN check against cached users when the
 * server can't be reached.
 */
internal suspend fun AuthViewModel.loginWithPinWork(pin: String, currentState: AuthState.PinLogin) {
        // Any exception inside this try, not only a network one, lands in the offline fallback
        // below, except a cancellation.
        try {
            val request = PinLoginRequest(pin, currentState.terminal.id)
            val call = authService.pinLogin(request)
            // The 10-second limit applies to this one call; if it runs out, execute throws and
            // control falls into the offline fallback below.
            call.timeout().timeout(10L, TimeUnit.SECONDS)
            val response = call.execute()

            // A 2xx reply with a null body is not a success; it takes the failure branch, where
            // the error body is usually empty.
            if (response.isSuccessful && response.body() != null) {
                val loginResponse = response.body()!!.data
                // The session is saved before provisioning and before the success callback, so
                // both see the new session.
                sessionManager.saveAppSession(loginResponse, currentState.terminal.id)
                triggerProvisioningIfNeeded()

                try {
                    Bugsnag.leaveBreadcrumb(
                        "PIN login success",
                        mapOf(
                            "terminalId" to currentState.terminal.id.toString(),
                            "schemaName" to (sessionManager.getSchemaName() ?: "unknown")
                        ),
                        BreadcrumbType.STATE
                    )
                } catch (ignored: Exception) {}
                withContext(Dispatchers.Main) { onPinLoginSuccess() }
                me.jalvavia.util.observability.ApprovalObservability.report("pin-online-625")

            } else {
                var errorBody: String? = null
                // Reading the error body can throw; the exception is swallowed and errorBody stays
                // null, so the parsers below get null.
                try { errorBody = response.errorBody()?.string() } catch (ignored: Exception) {}
                val errorCode = parseApiErrorCode(errorBody)
                val errorMsg = me.jalvavia.util.AuthErrorHandler.getErrorMessageFromBody(getApplication(), errorBody)

                // Report API errors to Bugsnag (fail-open)
                try {
                    Bugsnag.notify(Exception("PIN login failed")) { event ->
                        event.setSeverity(Severity.INFO)
                        event.addMetadata("pin_login", "httpCode", response.code())
                        event.addMetadata("pin_login", "terminalId", currentState.terminal.id)
                        event.addMetadata("pin_login", "fiscalCode", currentState.fiscalCode)
                        event.addMetadata("pin_login", "schemaName", sessionManager.getSchemaName() ?: "unknown")
                        event.addMetadata("pin_login", "errorMsg", errorMsg)
                        true
                    }
                } catch (ignored: Exception) {}
                // This flag is read here, before the switch to the main thread, and handed to
                // onPinLoginFailed with the response.
                val lastRefreshRejected = sessionManager.lastRefreshRejected
                withContext(Dispatchers.Main) { onPinLoginFailed(response, errorCode, lastRefreshRejected, currentState, errorMsg) }
            }
        } catch (e: Exception) {
            // Rethrowing keeps a cancelled coroutine from being treated as a network failure and
            // logged in offline.
            if (e is CancellationException) throw e
            val app = JalvaViaApplication.getInstance()
            val configStore = app.getTerminalConfigStore()
            val offlineStore = app.getOfflineDataStore()

            // Both conditions are required; otherwise the code only logs and falls through to the
            // network-error report below.
            if (configStore.isOfflineModeEnabled && offlineStore.isHydrated()) {
                val offlineAuth = OfflinePinAuth(offlineStore)
                // verifyPin returns null when no cached user matches the PIN, which selects the
                // rejection branch.
                val offlineSession = offlineAuth.verifyPin(pin)
                if (offlineSession != null) {
                    Log.i("AuthViewModel", "Offline PIN login success: userId=${offlineSession.userId}")
                    FileLogger.i("AuthViewModel", "PIN_LOGIN_OFFLINE accepted against cached users " +
                        "(userId=${offlineSession.userId}, cacheSyncedAt=${offlineStore.getSyncedAt()}, " +
                        "network=${e.javaClass.simpleName})")

                    // With no stored access token, a placeholder is built from the current time,
                    // e.g. 12345 ms gives "_offline_12345".
                    val accessToken = sessionManager.getAccessToken() ?: "_offline_${System.currentTimeMillis()}"
                    val schema = sessionManager.getSchemaName() ?: "unknown"
                    val user = User(
                        offlineSession.userId,
                        offlineSession.firstName ?: "",
                        offlineSession.lastName ?: "",
                        sessionManager.getEmail() ?: "",
                        offlineSession.fiscalCode,
                        0,
                        offlineSession.permissionGroupId,
                        offlineSession.scopes
                    )
                    val offlineLoginResponse = LoginResponse(
                        accessToken,
                        schemaName = schema,
                        state = "app",
                        user = user,
                        scopes = offlineSession.scopes,
                        permissionGroupId = offlineSession.permissionGroupId,
                        navigationSettings = offlineSession.navigationSettings
                    )

                    // Saved through the same call as an online login, so later code reads an
                    // offline session the same way.
                    sessionManager.saveAppSession(offlineLoginResponse, currentState.terminal.id)
                    withContext(Dispatchers.Main) { onOfflinePinLoginSuccess() }
                    me.jalvavia.util.observability.ApprovalObservability.report("pin-offline-679")
                    // Returning here skips the Bugsnag network-error report and
                    // onPinLoginNetworkError.
                    return
                } else {
                    FileLogger.w("AuthViewModel", "PIN_LOGIN_OFFLINE rejected \u2014 no cached user matches " +
                        "(cachedUsers=${offlineStore.getUsers().size}, " +
                        "cacheSyncedAt=${offlineStore.getSyncedAt()}, network=${e.javaClass.simpleName})")
                    withContext(Dispatchers.Main) {
                        onOfflinePinLoginRejected(currentState)
                    }
                    // A wrong PIN while offline ends here, so it is not reported as a network
                    // error.
                    return
                }
            } else {
                FileLogger.w("AuthViewModel", "PIN_LOGIN_FAILED network error and no offline PIN fallback " +
                    "(offlineMode=${configStore.isOfflineModeEnabled}, " +
                    "hydrated=${offlineStore.isHydrated()}, error=${e.javaClass.simpleName})")
            }

            // Reached only when no offline fallback was possible; the parsed error sets the
            // Bugsnag errorType and the state shown on screen.
            val networkError = NetworkErrorHandler.parseException(e)
            try {
                Bugsnag.notify(e) { event ->
                    event.setSeverity(Severity.WARNING)
                    event.addMetadata("pin_login", "action", "pinLogin")
                    event.addMetadata("pin_login", "errorType", networkError.errorType.name)
                    event.addMetadata("pin_login", "terminalId", currentState.terminal.id)
                    event.addMetadata("pin_login", "schemaName", sessionManager.getSchemaName() ?: "unknown")
                    true
                }
            } catch (ignored: Exception) {}
            withContext(Dispatchers.Main) { onPinLoginNetworkError(currentState, networkError) }
        }
}
