package me.jalvavia.data.remote

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.auth0.android.jwt.JWT
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.ApiError
import me.jalvavia.data.model.auth.LoginResponse
import me.jalvavia.ui.auth.compose.CompanyInactiveComposeActivity
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.util.log.FileLogger
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Transient refresh failures (network errors, 408, 429, 5xx) must not wipe sessions.
 */
fun isTransientRefreshFailure(httpCode: Int?, failureReason: String?): Boolean {
    // Checked before the HTTP code, so a network-error reason counts as transient whatever code
    // comes with it.
    if (failureReason?.startsWith("NETWORK_ERROR") == true) return true
    return when (httpCode) {
        // Timeout and rate limit. A null code or any 4xx outside these falls through to false.
        408, 429 -> true
        in 500..599 -> true
        else -> false
    }
}

fun classifyRefreshFailure(httpCode: Int?, failureReason: String?, errorCode: String?): RefreshFailureAction = when {
    // The transient check comes first, so a 503 carrying COMPANY_INACTIVE still keeps the session.
    isTransientRefreshFailure(httpCode, failureReason) -> RefreshFailureAction.RETAIN_SESSION
    errorCode == "COMPANY_INACTIVE" -> RefreshFailureAction.COMPANY_DISABLED
    else -> RefreshFailureAction.CLEAR_AND_LOGIN
}

/**
 * Decides whether a pre-app session probe means the session is dead:
 * a 403 always does, a 401 only when the refresh was rejected.
 */
fun isPreAppSessionDead(httpStatus: Int, errorCode: String?, refreshRejected: Boolean): Boolean {
    // Dispatched error codes never count as a dead session.
    if (errorCode != null && errorCode in TokenAuthenticator.DISPATCHED_ERROR_CODES) return false
    return when (httpStatus) {
        // A 401 alone can still be recovered by a refresh.
        401 -> refreshRejected
        403 -> true
        else -> false
    }
}

/** Reads the `code` of an [ApiError] body, or null when the body is blank or not parseable. */
fun parseApiErrorCode(errorBody: String?): String? {
    if (errorBody.isNullOrBlank()) return null
    return try {
        // Valid JSON without a code, or the literal null, also yields null.
        Gson().fromJson(errorBody, ApiError::class.java)?.code
    } catch (_: Exception) {
        null
    }
}

/**
 * Whether a terminal should be kept in place when its session expires:
 * only when the user is neither a power user nor allowed to skip the PIN.
 */
fun shouldKeepTerminalOnExpiry(isPowerUser: Boolean, canSkipPin: Boolean): Boolean =
    !isPowerUser && !canSkipPin

/**
 * OkHttp Authenticator for handling 401 responses and token refresh.
 *
 * - When a request returns 401, attempt to refresh the access token
 * - The refresh token is stored in a cookie, so it's sent automatically by the cookie jar
 * - If refresh succeeds, retry the original request with the new access token
 * - If refresh fails, either keep the session (transient failures), show the
 *   company-inactive blocker, or clear the session and redirect to login
 *
 * OkHttp's Authenticator only fires for requests that received a server response;
 * client-side failures (timeouts, connect errors, DNS failures) surface as IOException
 * and do not reach this class.
 */
class TokenAuthenticator(
    private val sessionManager: SessionManager,
    private val baseUrl: String,
    private val cookieJar: PersistentCookieJar
) : Authenticator {

    /**
     * Built on the first refresh, not when the authenticator is created.
     */
    private val refreshRetrofit: Retrofit by lazy {
        // This client has no authenticator of its own, so a 401 from the refresh endpoint comes
        // back as a failed response in refreshTokenWithAudience instead of re-entering
        // authenticate. It shares the cookie jar so the refresh cookies are sent.
        val client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    companion object {
        private const val TAG = "TokenAuthenticator"

        private val gson = Gson()

        /** Header for terminal context recovery retry loop guard */
        private const val HEADER_TERMINAL_CONTEXT_RETRY = "X-Atlas-Terminal-Context-Retry"

        // Terminal context errors: token lacks terminal binding, recoverable via refresh in app state
        private val TERMINAL_CONTEXT_ERRORS = setOf(
            "NO_TERMINAL_SELECTED",
            "NO_TERMINAL_CONTEXT"
        )

        // Terminal license errors: terminal deleted, inactive, or expired.
        // Offline-mode terminals drain their outbox instead of logging out, so handling
        // differs by network mode — see TERMINAL_LICENSE_REASON_BY_CODE.
        private val TERMINAL_LICENSE_ERRORS = setOf(
            "TERMINAL_INACTIVE",
            "LICENSE_EXPIRED",
            "NO_ACTIVE_TERMINALS",
            "TERMINAL_NOT_YET_ACTIVE"
        )

        // Maps TERMINAL_LICENSE_ERRORS codes to the blocker reason key
        // ("deleted" / "license_expired" / "not_yet_active"); codes without an entry
        // map to null.
        private val TERMINAL_LICENSE_REASON_BY_CODE = mapOf(
            "TERMINAL_INACTIVE" to "deleted",
            "LICENSE_EXPIRED" to "license_expired",
            "TERMINAL_NOT_YET_ACTIVE" to "not_yet_active"
        )

        // Terminal platform errors: wrong terminal type for the requested operation
        private val TERMINAL_PLATFORM_ERRORS = setOf(
            "INVALID_TERMINAL_TYPE"
        )

        // Whole-operator errors: the tenant's company is deactivated.
        // Routed to the in-app blocker; the session is retained so the operator resumes in place.
        private val COMPANY_DISABLED_ERRORS = setOf(
            "COMPANY_INACTIVE"
        )

        // All error codes handled by the dispatcher
        internal val DISPATCHED_ERROR_CODES = TERMINAL_CONTEXT_ERRORS + TERMINAL_LICENSE_ERRORS + TERMINAL_PLATFORM_ERRORS + COMPANY_DISABLED_ERRORS
    }

    /**
     * Result wrapper for token refresh that captures failure details.
     */
    private data class RefreshResult(
        val token: String? = null,
        val scopes: List<String>? = null,
        val permissionGroupId: Int = 0,
        val failureReason: String? = null,
        val httpCode: Int? = null,
        val errorBody: String? = null
    )

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only attempt refresh on 401 Unauthorized
        if (response.code != 401) {
            // Any other code, such as a 407 proxy challenge, is not answered, and OkHttp returns
            // the response as is.
            return null
        }

        val url = response.request.url.toString()
        Log.d(TAG, "Received 401 for URL: $url")
        FileLogger.d(TAG, "Received 401 for URL: $url")

        // Skip token refresh for terminal endpoints - they use API key auth, not JWT
        // If terminal returns 401, it's an API key issue not a session issue
        if (url.contains("hardware-terminals/")) {
            Log.d(TAG, "Skipping token refresh for terminal endpoint (uses API key auth)")
            FileLogger.d(TAG, "Skipping token refresh for terminal endpoint (uses API key auth)")
            return null
        }

        // Check if this is a terminal/company error response (not a token expiration)
        val terminalErrorCode = getTerminalErrorCode(response)
        if (terminalErrorCode != null) {
            return handleTerminalError(terminalErrorCode, response.request, url)
        }

        // Check how many times we've already tried to authenticate
        val authCount = responseCount(response)
        /**
         * The count includes this response, so 2 means the request was already retried once and
         * got another 401. First 401: count 1, refresh and retry. A 401 on that retry: count 2,
         * stop here. This check runs after the terminal error dispatch, so dispatched codes are
         * handled on any attempt.
         */
        if (authCount >= 2) {
            Log.w(TAG, "Max retry count reached, clearing session")
            FileLogger.w(TAG, "Max retry count reached, clearing session")
            // Track max retry exceeded
            trackLogoutReason("MAX_RETRY_EXCEEDED", "401 received after 2 retry attempts", url)
            val keepTerminal = shouldKeepTerminalOnExpiry(
                sessionManager.isPowerUser(), sessionManager.canSkipPin()
            )
            FileLogger.w(
                TAG,
                "AUTH_EXPIRY_DEMOTE_TO_PIN keepTerminal=$keepTerminal " +
                    "terminalId=${sessionManager.getTerminalId()} branch=MAX_RETRY_EXCEEDED"
            )
            // Mark the refresh as rejected before clearing the session.
            sessionManager.lastRefreshRejected = true
            // The flag passed is the inverse of keepTerminal. The terminal selection is dropped
            // only when the session cannot keep it.
            sessionManager.clearAppSession(!keepTerminal)
            navigateToLogin()
            return null
        }

        /**
         * The monitor is the instance, so concurrent 401s on the same authenticator are handled
         * one at a time. A thread that waited here finds the token already changed and skips its
         * own refresh. refreshAppScopesIfLegacy locks the same monitor.
         */
        synchronized(this) {
            val currentToken = sessionManager.getAccessToken()
            val requestAuthorization = response.request.header("Authorization")

            // If token has been refreshed by another request, retry with new token
            if (requestAuthorization != null && requestAuthorization != "Bearer $currentToken") {
                Log.d(TAG, "Token changed, retrying with new token")
                FileLogger.d(TAG, "Token changed, retrying with new token")
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentToken")
                    .build()
            }

            // Clear any stale rejection marker before this refresh attempt — it'll
            // be set again below if the new refresh also fails.
            sessionManager.lastRefreshRejected = false

            // Determine audience based on session state
            val audience = mapAudience(sessionManager.getState())
            val refreshResult = refreshTokenWithAudience(audience)
            val freshToken = refreshResult.token

            if (freshToken != null) {
                // Re-check state after refresh — logout could have changed it
                val currentState = mapAudience(sessionManager.getState())
                // The state is read again after the refresh. If the session moved between app and
                // pre-app while the call was in flight, the token belongs to the old audience and
                // is not stored. Returning null hands the original 401 to the caller.
                if (currentState != audience) {
                    Log.w(TAG, "State changed during refresh ($audience → $currentState), discarding refreshed token")
                    FileLogger.w(TAG, "State changed during refresh ($audience → $currentState), discarding refreshed token")
                    return null
                }

                Log.d(TAG, "Token refresh successful for audience: $audience")
                FileLogger.d(TAG, "Token refresh successful for audience: $audience")
                persistRefreshedSession(refreshResult, audience)

                return response.request.newBuilder()
                    .header("Authorization", "Bearer $freshToken")
                    .build()
            } else {
                // App refresh failed — try pre-app fallback
                // Only if we were refreshing with audience="app"
                if (audience == "app") {
                    val hasAppRt = cookieJar.hasCookie("app_rt")
                    val hasPreAppRt = cookieJar.hasCookie("preapp_rt")
                    Log.d(TAG, "App refresh failed (${refreshResult.failureReason}), cookies: app_rt=$hasAppRt, preapp_rt=$hasPreAppRt")
                    FileLogger.d(TAG, "App refresh failed (${refreshResult.failureReason}), cookies: app_rt=$hasAppRt, preapp_rt=$hasPreAppRt")

                    // While app_rt is present and the failure is transient, the session is kept and
                    // nothing is cleared. The next 401 tries the app refresh again.
                    if (hasAppRt && isTransientRefreshFailure(refreshResult.httpCode, refreshResult.failureReason)) {
                        // app_rt cookie exists — treat the failure as transient and keep
                        // the session intact; the next 401 retries the refresh.
                        Log.w(TAG, "App refresh failed but app_rt cookie exists — not downgrading (transient)")
                        FileLogger.w(TAG, "App refresh failed but app_rt cookie exists — not downgrading (transient)")
                        trackTransientAuthIssue(
                            "APP_REFRESH_FAILED_TRANSIENT",
                            "App refresh failed (${refreshResult.failureReason}, http=${refreshResult.httpCode})" +
                                " but app_rt cookie present — not downgrading",
                            url
                        )
                        return null
                    }

                    if (hasPreAppRt && hasAppRt) {
                        Log.d(TAG, "Clearing preapp_rt so backend uses app_rt fallback (preserves terminal context)")
                        FileLogger.d(TAG, "Clearing preapp_rt so backend uses app_rt fallback (preserves terminal context)")
                        cookieJar.clearByName("preapp_rt")
                    }

                    Log.d(TAG, "Trying pre-app fallback refresh")
                    FileLogger.d(TAG, "Trying pre-app fallback refresh")
                    // At this point app_rt is absent, or the app refresh failed for a reason other than a transient one.
                    val preAppResult = refreshTokenWithAudience("pre-app")
                    val preAppToken = preAppResult.token
                    if (preAppToken != null) {
                        // Pre-app refresh worked — demote to the PIN screen with the pre-app token
                        Log.d(TAG, "Pre-app fallback refresh successful — demoting to PIN screen")
                        FileLogger.d(TAG, "Pre-app fallback refresh successful — demoting to PIN screen")
                        // The pre-app token is stored before the app session is cleared.
                        // preAppSource is set before navigating, so the login screen opens with
                        // TERMINAL_RESELECT as the source.
                        sessionManager.updateAccessToken(preAppToken)
                        sessionManager.clearAppSession(false)
                        sessionManager.setPreAppSource(SessionManager.PreAppSource.TERMINAL_RESELECT)
                        trackLogoutReason(
                            "APP_REFRESH_FAILED_PREAPP_FALLBACK",
                            "App refresh failed (${refreshResult.failureReason}), demoted to pre-app. " +
                                "Cookies before fallback: app_rt=$hasAppRt, preapp_rt=$hasPreAppRt",
                            url,
                            refreshResult.httpCode
                        )
                        navigateToLogin()
                        return null
                    }
                }
            }
            // Reached when the refresh for a non-app audience failed, or when both the app refresh
            // and the pre-app fallback failed. The classification below uses the first (app)
            // refresh result, not the fallback's.
            Log.w(TAG, "All token refresh attempts failed: ${refreshResult.failureReason}")
            FileLogger.w(TAG, "All token refresh attempts failed: ${refreshResult.failureReason}")

            val errorCode = parseErrorCode(refreshResult.errorBody)
            // Three outcomes. A transient failure keeps the session. COMPANY_INACTIVE keeps the
            // session and shows the blocker. Anything else marks the refresh rejected, clears the
            // app session and goes to login.
            when (classifyRefreshFailure(refreshResult.httpCode, refreshResult.failureReason, errorCode)) {
                RefreshFailureAction.RETAIN_SESSION -> {
                    // Transient failure — keep the session alive and retry on the next request.
                    Log.w(TAG, "Transient refresh failure (reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}) — keeping session, will retry on next request")
                    FileLogger.w(TAG, "Transient refresh failure (reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}) — keeping session, will retry on next request")
                    trackTransientAuthIssue(
                        "TOKEN_REFRESH_TRANSIENT",
                        "reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}",
                        url
                    )
                    return null
                }
                RefreshFailureAction.COMPANY_DISABLED -> {
                    // Whole-operator failure: the tenant was deactivated. Retain the session
                    // and route to the blocker.
                    Log.w(TAG, "Refresh rejected with COMPANY_INACTIVE — SESSION RETAINED, showing company-inactive blocker (no logout)")
                    FileLogger.w(TAG, "Refresh rejected with COMPANY_INACTIVE — SESSION RETAINED, showing company-inactive blocker (no logout). Operator resumes in place when the tenant is reactivated.")
                    trackTransientAuthIssue(
                        "COMPANY_INACTIVE",
                        "Tenant deactivated; /auth/refresh returned 401 COMPANY_INACTIVE — session retained",
                        url
                    )
                    navigateToCompanyInactive()
                    return null
                }
                RefreshFailureAction.CLEAR_AND_LOGIN -> {
                    // Genuine auth failure — clear the session and go to login.
                    trackLogoutReason(
                        "TOKEN_REFRESH_FAILED",
                        refreshResult.failureReason ?: "Unknown failure",
                        url,
                        refreshResult.httpCode,
                        refreshResult.errorBody
                    )
                    val keepTerminalOnExpiry = shouldKeepTerminalOnExpiry(
                        sessionManager.isPowerUser(), sessionManager.canSkipPin()
                    )
                    FileLogger.w(
                        TAG,
                        "AUTH_EXPIRY_DEMOTE_TO_PIN keepTerminal=$keepTerminalOnExpiry " +
                            "terminalId=${sessionManager.getTerminalId()} branch=CLEAR_AND_LOGIN"
                    )
                    sessionManager.lastRefreshRejected = true
                    // This matches the max-retry branch: the rejection marker is set before
                    // clearing, with the same keep-terminal rule.
                    sessionManager.clearAppSession(!keepTerminalOnExpiry)
                    navigateToLogin()
                    return null
                }
            }
        }
    }

    /**
     * Maps session states to JWT audience values.
     */
    private fun mapAudience(state: String?): String = when (state) {
        "preApp" -> "pre-app"
        "app" -> "app"
        // No stored state refreshes as the app audience.
        null -> "app" // Default to app
        else -> state // Pass through any other state
    }

    private fun handleTerminalError(
        errorCode: String,
        originalRequest: Request,
        url: String
    ): Request? {
        when {
            errorCode in TERMINAL_CONTEXT_ERRORS -> {
                // Only handle terminal context errors in full app mode; in other states
                // they are expected during transitions and ignored.
                if (sessionManager.getState() != "app") {
                    Log.d(TAG, "Terminal context error in non-app state — ignoring (expected during transitions)")
                    FileLogger.d(TAG, "Terminal context error in non-app state — ignoring (expected during transitions)")
                    return null
                }
                // Check if we already tried recovery for this request (loop guard)
                val alreadyRetried = originalRequest.header(HEADER_TERMINAL_CONTEXT_RETRY) == "true"
                if (!alreadyRetried) {
                    when (val recovery = attemptTerminalContextRecovery(originalRequest, url)) {
                        is TerminalContextRecovery.Recovered -> return recovery.request
                        is TerminalContextRecovery.Transient -> return null
                        TerminalContextRecovery.Blocked -> return null
                        // Lost falls through to the clearing below. Transient and Blocked leave
                        // the session as it is.
                        TerminalContextRecovery.Lost -> {}
                    }
                } else {
                    Log.w(TAG, "Terminal context recovery already attempted for this request, clearing app session")
                    FileLogger.w(TAG, "Terminal context recovery already attempted for this request, clearing app session")
                }
                // Recovery failed or already attempted — clear app session only, redirect to terminal selection
                Log.w(TAG, "Terminal context lost — redirecting to terminal selection")
                FileLogger.w(TAG, "Terminal context lost — redirecting to terminal selection")
                trackLogoutReason(
                    "NO_TERMINAL_CONTEXT",
                    "JWT missing terminal context, clearing app session",
                    url
                )
                // true here, unlike the expiry branches, so the terminal selection is dropped and
                // the operator must pick a terminal again.
                sessionManager.clearAppSession(true)
                sessionManager.setPreAppSource(SessionManager.PreAppSource.TERMINAL_RESELECT)
                navigateToLogin()
            }
            errorCode in TERMINAL_LICENSE_ERRORS -> {
                // Reason key for the blocker; null for codes without a specific reason.
                val reason = TERMINAL_LICENSE_REASON_BY_CODE[errorCode]

                // Offline-enabled terminals with a known reason: mark the terminal inactive
                // and drain the outbox instead of logging out.
                val ctx = JalvaViaApplication.instance
                // NO_ACTIVE_TERMINALS has no reason key, so it always takes the logout path, even
                // on an offline-enabled terminal.
                if (reason != null && ctx.terminalConfigStore.isOfflineModeEnabled) {
                    Log.w(TAG, "Terminal license error: $errorCode on OFFLINE terminal — non-destructive blocker (preserve outbox drain), reason=$reason")
                    FileLogger.w(TAG, "Terminal license error: $errorCode on OFFLINE terminal — blocking + draining, NOT logging out")
                    // Returning null without clearing any session keeps the outbox drain possible.
                    ctx.terminalManager.markInactive(reason)
                    ctx.outboxProcessor.triggerDrain()
                    return null
                }
                // Everything else: clear all sessions and redirect to login.
                Log.w(TAG, "Terminal license error: $errorCode — redirecting to login")
                FileLogger.w(TAG, "Terminal license error: $errorCode — redirecting to login")
                trackLogoutReason(
                    errorCode,
                    "Terminal license issue, clearing all sessions",
                    url
                )
                // The message is set before the sessions are cleared and login is opened.
                sessionManager.setSessionExpiredMessage(getTerminalErrorMessage(errorCode))
                sessionManager.clearAllSessions(errorCode, false)
                navigateToLogin()
            }
            errorCode in TERMINAL_PLATFORM_ERRORS -> {
                // Wrong terminal type for this operation — clear all sessions and redirect to login.
                Log.w(TAG, "Terminal platform mismatch — redirecting to login")
                FileLogger.w(TAG, "Terminal platform mismatch — redirecting to login")
                trackLogoutReason(
                    "INVALID_TERMINAL_TYPE",
                    "Terminal platform mismatch, clearing all sessions",
                    url
                )
                sessionManager.setSessionExpiredMessage("Neispravan tip terminala za ovu operaciju.")
                sessionManager.clearAllSessions("INVALID_TERMINAL_TYPE", false)
                navigateToLogin()
            }
            errorCode in COMPANY_DISABLED_ERRORS -> {
                // Company deactivated: retain the session and route to the blocker.
                // No clearAppSession / setLastRefreshRejected / navigateToLogin here.
                Log.w(TAG, "Company deactivated on a gated request — SESSION RETAINED, showing full-screen blocker (no logout)")
                FileLogger.w(TAG, "Company deactivated on a gated request — SESSION RETAINED, showing full-screen blocker (no logout). Operator resumes in place when the tenant is reactivated.")
                trackTransientAuthIssue(
                    "COMPANY_INACTIVE",
                    "Tenant company toggled to Neaktivan — session retained, blocker shown",
                    url
                )
                navigateToCompanyInactive()
            }
        }
        // Only a recovered terminal context yields a retry. Every other dispatched error drops the
        // request after its side effects.
        return null
    }

    private fun attemptTerminalContextRecovery(
        originalRequest: Request,
        url: String
    ): TerminalContextRecovery {
        // With incomplete local terminal context there is nothing to restore, so no refresh is
        // attempted.
        if (!sessionManager.isTerminalContextValid()) {
            Log.w(TAG, "Skipping terminal context recovery because local terminal context is incomplete")
            FileLogger.w(TAG, "Skipping terminal context recovery because local terminal context is incomplete")
            return TerminalContextRecovery.Lost
        }

        val refreshResult = refreshTokenWithAudience("app")
        // Failures are checked in order: transient first, then a COMPANY_INACTIVE body, and
        // anything else counts as Lost.
        val refreshedToken = refreshResult.token ?: run {
            // Transient failures keep the session alive and let the next request retry.
            if (isTransientRefreshFailure(refreshResult.httpCode, refreshResult.failureReason)) {
                Log.w(TAG, "Terminal context recovery refresh failed transiently (reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}) — keeping session, will retry on next request")
                FileLogger.w(TAG, "Terminal context recovery refresh failed transiently (reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}) — keeping session, will retry on next request")
                trackTransientAuthIssue(
                    "TERMINAL_CONTEXT_RECOVERY_TRANSIENT",
                    "reason=${refreshResult.failureReason}, http=${refreshResult.httpCode}",
                    url
                )
                return TerminalContextRecovery.Transient
            }

            // Company deactivated: show the blocker and keep the session.
            if (parseErrorCode(refreshResult.errorBody) == "COMPANY_INACTIVE") {
                Log.w(TAG, "Terminal context recovery hit COMPANY_INACTIVE — routing to the blocker, session retained")
                FileLogger.w(TAG, "Terminal context recovery hit COMPANY_INACTIVE — routing to the blocker, session retained")
                navigateToCompanyInactive()
                return TerminalContextRecovery.Blocked
            }

            Log.w(TAG, "Terminal context recovery refresh failed: ${refreshResult.failureReason}")
            FileLogger.w(TAG, "Terminal context recovery refresh failed: ${refreshResult.failureReason}")
            return TerminalContextRecovery.Lost
        }

        // A state other than app after the refresh means the app session ended meanwhile. The
        // refreshed token is not persisted, and the caller clears the app session.
        if (sessionManager.getState() != "app") {
            Log.w(TAG, "State changed during terminal context recovery, skipping retry")
            FileLogger.w(TAG, "State changed during terminal context recovery, skipping retry")
            return TerminalContextRecovery.Lost
        }

        Log.i(TAG, "Recovered terminal context by refreshing app token")
        FileLogger.i(TAG, "Recovered terminal context by refreshing app token")
        FileLogger.i(TAG, "Session recovered (was 401 NO_TERMINAL_SELECTED) — checking for falsely-rejected outbox entries")

        trackTerminalContextRecovered(url, refreshResult.httpCode)

        // Persist the recovered app token and its server-issued scopes.
        persistRefreshedSession(refreshResult, "app")

        // Resurrect outbox entries that were rejected as unauthorized, and drain them
        // now that the session is valid again.
        try {
            val application = JalvaViaApplication.instance
            val schemaName = sessionManager.getSchemaName()
            if (schemaName != null) {
                // authenticate runs on the thread that made the request, so this blocks that
                // thread until the outbox update finishes. Any exception is caught below, so a
                // failed resurrect never stops the recovered request from being returned.
                runBlocking {
                    val dao = application.offlineDatabase.syncOutboxDao()
                    val resurrected = dao.resurrectAuthRejected(schemaName)
                    if (resurrected > 0) {
                        FileLogger.i(TAG, "Resurrected $resurrected outbox entries after session recovery — triggering drain")
                        application.outboxProcessor.triggerDrain()
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "Failed to resurrect rejected entries: ${e.message}")
        }

        // The retry carries both the new token and the loop guard header. A second terminal
        // context error on it skips recovery and clears the app session.
        val retryRequest = originalRequest.newBuilder()
            .header("Authorization", "Bearer $refreshedToken")
            .header(HEADER_TERMINAL_CONTEXT_RETRY, "true")
            .build()
        return TerminalContextRecovery.Recovered(retryRequest)
    }

    private fun persistRefreshedSession(refreshResult: RefreshResult, audience: String) {
        val freshToken = refreshResult.token ?: return
        val refreshScopes = refreshResult.scopes

        when (audience) {
            "app" -> {
                // App tokens carry the server-issued scopes for the active permission group.
                // Store them and log which scopes were added or removed.
                logIfRefreshIdentityMismatch(refreshResult)
                // A null or empty scope list updates only the token, and the previously stored
                // scopes stay.
                if (refreshScopes != null && refreshScopes.isNotEmpty()) {
                    val previous = sessionManager.getScopes()
                    sessionManager.updateAccessTokenAndScopes(
                        freshToken,
                        refreshScopes,
                        refreshResult.permissionGroupId
                    )
                    // Compared as sets, so order and duplicates do not count. For example, [a, b]
                    // against [b, a, a] logs as unchanged.
                    if (previous.toSet() != refreshScopes.toSet()) {
                        val added = refreshScopes.filterNot { it in previous }
                        val removed = previous.filterNot { it in refreshScopes }
                        FileLogger.i(
                            TAG,
                            "Refresh updated app scopes (group=${refreshResult.permissionGroupId}, ${refreshScopes.size} total)" +
                                (if (added.isNotEmpty()) " added=$added" else "") +
                                (if (removed.isNotEmpty()) " removed=$removed" else "")
                        )
                    } else {
                        FileLogger.d(
                            TAG,
                            "Refresh scopes unchanged (group=${refreshResult.permissionGroupId}, ${refreshScopes.size} total)"
                        )
                    }
                } else {
                    sessionManager.updateAccessToken(freshToken)
                }
            }
            else -> sessionManager.updateAccessToken(freshToken)
        }
    }

    /**
     * Proactively refreshes the app token when the stored scope snapshot has no permission
     * group stamp (-1), so the live server-issued scopes replace the legacy snapshot.
     *
     * Synchronized on the same monitor [authenticate] uses, and the state is re-checked after
     * acquiring the monitor and after the refresh. A failed refresh is a no-op and leaves the
     * session untouched.
     */
    fun refreshAppScopesIfLegacy() {
        // This unlocked check avoids taking the monitor in the common case. The check is repeated
        // inside, because an authenticate call holding the lock may have refreshed and stamped the
        // scopes meanwhile.
        if (sessionManager.getState() != "app") return
        if (sessionManager.getScopesGroupStamp() != -1) return
        synchronized(this) {
            if (sessionManager.getState() != "app") return
            if (sessionManager.getScopesGroupStamp() != -1) return
            val refreshResult = refreshTokenWithAudience("app")
            if (refreshResult.token == null) {
                // Any refresh failure is a no-op here; the 401 path in [authenticate] handles rejections.
                Log.d(TAG, "Proactive app-scope refresh: no-op (${refreshResult.failureReason}) — session + cache left intact")
                FileLogger.d(TAG, "Proactive app-scope refresh: no-op (${refreshResult.failureReason}) — session + cache left intact")
                return
            }
            // Like authenticate(): persist only if the session is still in app state after the refresh.
            if (mapAudience(sessionManager.getState()) != "app") {
                Log.w(TAG, "Proactive app-scope refresh: state changed mid-refresh — discarding refreshed scopes")
                FileLogger.w(TAG, "Proactive app-scope refresh: state changed mid-refresh — discarding refreshed scopes")
                return
            }
            persistRefreshedSession(refreshResult, "app")
            Log.i(TAG, "Proactive app-scope refresh: legacy scope snapshot healed from live server scopes")
            FileLogger.i(TAG, "Proactive app-scope refresh: legacy scope snapshot healed from live server scopes")
        }
    }

    /**
     * Logs and reports to Bugsnag when the refreshed token's userId or permission group
     * differs from the active session. Values of -1 (not set) in the session are ignored.
     */
    private fun logIfRefreshIdentityMismatch(refreshResult: RefreshResult) {
        val token = refreshResult.token ?: return
        val sessionUserId = sessionManager.getUserId()
        val sessionGroupId = sessionManager.getPermissionGroupId()
        val tokenGroupId = refreshResult.permissionGroupId
        // If the token cannot be decoded, the user id is null and only the group comparison
        // applies.
        val tokenUserId: Int? = try {
            val jwt = JWT(token)
            // The userId claim may be a number or a string.
            jwt.getClaim("userId").asInt() ?: jwt.getClaim("userId").asString()?.toIntOrNull()
        } catch (e: Exception) {
            null
        }

        // A group id of 0 means the refresh response carried none (the RefreshResult default), so
        // no group mismatch is reported. Session values of -1 are treated as unset.
        val groupMismatch = tokenGroupId > 0 &&
            sessionGroupId != -1 &&
            tokenGroupId != sessionGroupId
        val userMismatch = tokenUserId != null &&
            sessionUserId != -1 &&
            tokenUserId != sessionUserId

        if (!groupMismatch && !userMismatch) return

        val summary = "REFRESH_IDENTITY_MISMATCH: active session user=$sessionUserId " +
            "group=$sessionGroupId but refreshed token user=$tokenUserId " +
            "group=$tokenGroupId (cross-operator token persist — deferred fix; see docs/login-guide.md)"
        Log.w(TAG, summary)
        FileLogger.w(TAG, summary)
        try {
            Bugsnag.notify(Exception("Refresh identity mismatch")) { event ->
                event.severity = Severity.WARNING
                event.addMetadata("refresh_identity", "sessionUserId", sessionUserId)
                event.addMetadata("refresh_identity", "sessionGroupId", sessionGroupId)
                event.addMetadata("refresh_identity", "refreshedUserId", tokenUserId ?: -1)
                event.addMetadata("refresh_identity", "refreshedGroupId", tokenGroupId)
                event.addMetadata(
                    "refresh_identity",
                    "state",
                    sessionManager.getState() ?: "unknown"
                )
                event.addMetadata("refresh_identity", "terminalId", sessionManager.getTerminalId())
                true
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to notify refresh identity mismatch", ex)
        }
    }

    /**
     * Calls the refresh endpoint for the given audience with the cookie-bearing client.
     * Never throws; failures are described in the returned [RefreshResult].
     */
    private fun refreshTokenWithAudience(audience: String): RefreshResult {
        return try {
            val authService = refreshRetrofit.create(AuthService::class.java)
            Log.d(TAG, "Attempting token refresh for audience: $audience")
            FileLogger.d(TAG, "Attempting token refresh for audience: $audience")
            val refreshResponse = authService.refreshToken(audience).execute()

            // A successful response without an access token is still a failure
            // (EMPTY_TOKEN_IN_RESPONSE), and it keeps the HTTP code for classification.
            if (refreshResponse.isSuccessful && refreshResponse.body() != null) {
                val loginData: LoginResponse? = refreshResponse.body()?.data
                val accessToken = loginData?.accessToken
                if (accessToken != null) {
                    RefreshResult(
                        token = accessToken,
                        scopes = loginData.scopes,
                        permissionGroupId = loginData.permissionGroupId
                    )
                } else {
                    RefreshResult(
                        failureReason = "EMPTY_TOKEN_IN_RESPONSE",
                        httpCode = refreshResponse.code()
                    )
                }
            } else {
                // Keep at most 500 characters of the error body
                val errorBody = try {
                    // Reading the error body consumes it. If reading fails, the result keeps the
                    // code with a null body, which makes COMPANY_INACTIVE undetectable for that
                    // failure.
                    refreshResponse.errorBody()?.string()?.take(500)
                } catch (_: Exception) {
                    null
                }
                RefreshResult(
                    failureReason = "HTTP_${refreshResponse.code()}",
                    httpCode = refreshResponse.code(),
                    errorBody = errorBody
                )
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error during token refresh (aud=$audience)", e)
            FileLogger.e(TAG, "Network error during token refresh (aud=$audience)", e)
            RefreshResult(failureReason = "NETWORK_ERROR: ${e.javaClass.simpleName} - ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during token refresh (aud=$audience)", e)
            FileLogger.e(TAG, "Unexpected error during token refresh (aud=$audience)", e)
            RefreshResult(failureReason = "UNEXPECTED_ERROR: ${e.javaClass.simpleName} - ${e.message}")
        }
    }

    private fun navigateToLogin() {
        val activityRef = BaseComposeActivity.currentActivity
        val activity = activityRef?.get()
        // With no current activity, nothing is launched. The session has already been cleared by
        // the caller.
        if (activity != null) {
            // Loop guard: if we're already on LoginComposeActivity, do NOT recreate it.
            if (activity is LoginComposeActivity) {
                FileLogger.w(TAG, "NAV_TO_LOGIN_SUPPRESSED already on LoginComposeActivity — not recreating (loop guard)")
                return
            }
            // authenticate runs off the main thread, so the activity start is posted to the main
            // looper. The activity captured at call time is the one finished.
            Handler(Looper.getMainLooper()).post {
                val intent = Intent(activity, LoginComposeActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK replaces the whole back stack with the login
                    // screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    /**
     * Routes the operator to the full-screen [CompanyInactiveComposeActivity] on the main
     * thread. The current activity is not finished and the session is retained.
     */
    private fun navigateToCompanyInactive() {
        val activity = BaseComposeActivity.currentActivity?.get() ?: return
        if (activity is CompanyInactiveComposeActivity) {
            // Loop guard (mirrors navigateToLogin): don't re-launch while the blocker is already shown.
            FileLogger.w(TAG, "NAV_TO_COMPANY_INACTIVE_SUPPRESSED already on the blocker — not recreating")
            return
        }
        Handler(Looper.getMainLooper()).post {
            val intent = Intent(activity, CompanyInactiveComposeActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing blocker instance in the stack. The
                // current activity is not finished, so the operator returns to it after
                // reactivation.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            activity.startActivity(intent)
        }
    }

    private fun getTerminalErrorMessage(errorCode: String): String = when (errorCode) {
        "TERMINAL_INACTIVE" -> "Terminal je neaktivan ili obrisan. Kontaktirajte administratora."
        "LICENSE_EXPIRED" -> "Licenca terminala je istekla. Kontaktirajte administratora."
        "TERMINAL_NOT_YET_ACTIVE" -> "Licenca terminala još nije aktivna. Kontaktirajte administratora."
        "NO_ACTIVE_TERMINALS" -> "Nema aktivnih terminala. Kontaktirajte administratora."
        else -> "Sesija je istekla. Prijavite se ponovo."
    }

    /**
     * Returns the number of times this request has been attempted.
     * Counts prior responses in the chain.
     */
    private fun responseCount(response: Response): Int {
        // Starts at 1 for the response being handled, then adds one for each earlier response in
        // the chain.
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private sealed class TerminalContextRecovery {
        data class Recovered(val request: Request) : TerminalContextRecovery()
        /** Refresh failed transiently — session kept alive, main authenticate() should return null */
        object Transient : TerminalContextRecovery()
        /**
         * Refresh hit COMPANY_INACTIVE — the blocker navigation has been fired and the
         * request is dropped without clearing the session.
         */
        object Blocked : TerminalContextRecovery()
        object Lost : TerminalContextRecovery()
    }

    /**
     * Leaves a Bugsnag breadcrumb (not a notify) for a successful terminal context recovery.
     */
    private fun trackTerminalContextRecovered(requestUrl: String?, httpCode: Int?) {
        try {
            val metadata = buildMap<String, Any> {
                put("reason", "NO_TERMINAL_CONTEXT_RECOVERED")
                requestUrl?.let { put("request_url", it) }
                httpCode?.let { put("http_code", it.toString()) }
            }
            Bugsnag.leaveBreadcrumb(
                "Terminal context recovered",
                metadata,
                BreadcrumbType.STATE
            )
        } catch (_: Exception) {
            // Breadcrumb loss is acceptable.
        }
    }

    /**
     * Track a transient auth issue (e.g., token refresh failure due to network/server error)
     * that does NOT mean the user was actually logged out.
     */
    private fun trackTransientAuthIssue(reason: String, details: String?, requestUrl: String? = null) {
        try {
            val metadata = mutableMapOf<String, Any>(
                "reason" to reason,
                "details" to (details ?: "unknown"),
                "session_state" to (sessionManager.getState() ?: "unknown")
            )
            if (requestUrl != null) {
                metadata["request_url"] = requestUrl
            }
            Bugsnag.leaveBreadcrumb(
                "Auth transient issue",
                metadata,
                BreadcrumbType.STATE
            )
        } catch (_: Exception) {}
    }

    /**
     * Track logout reason to Bugsnag for reporting and analytics.
     * Called before clearing the session so we have the session context.
     */
    private fun trackLogoutReason(
        reason: String,
        details: String,
        requestUrl: String? = null,
        httpCode: Int? = null,
        errorBody: String? = null
    ) {
        try {
            // Capture current session state for context
            val sessionState = sessionManager.getState() ?: "unknown"
            val fiscalCode = sessionManager.getFiscalCode() ?: "unknown"
            // -1 marks an unset user id, reported as unknown.
            val userId = sessionManager.getUserId().takeIf { it != -1 }?.toString() ?: "unknown"
            val schemaName = sessionManager.getSchemaName() ?: "unknown"

            // Create a structured exception for grouping in Bugsnag dashboard
            val exception = Exception("Automatic logout: $reason")

            // Track as a handled notification, not a crash
            Bugsnag.notify(exception) { event ->
                event.severity = Severity.WARNING

                event.addMetadata("logout", "reason", reason)
                event.addMetadata("logout", "details", details)
                event.addMetadata("logout", "session_state", sessionState)
                event.addMetadata("logout", "fiscal_code", fiscalCode)
                event.addMetadata("logout", "user_id", userId)
                event.addMetadata("logout", "schema_name", schemaName)

                if (requestUrl != null) {
                    event.addMetadata("logout", "request_url", requestUrl)
                }
                if (httpCode != null) {
                    event.addMetadata("logout", "http_code", httpCode)
                }
                if (errorBody != null) {
                    event.addMetadata("logout", "error_body", errorBody)
                }

                // Returning false from this callback would drop the event.
                true  // Allow the event to be sent
            }

            Log.i(TAG, "Tracked logout reason to Bugsnag: $reason - $details")
            FileLogger.i(TAG, "Tracked logout reason to Bugsnag: $reason - $details")
        } catch (e: Exception) {
            // Don't let tracking failure affect the logout process
            Log.e(TAG, "Failed to track logout reason to Bugsnag", e)
            FileLogger.e(TAG, "Failed to track logout reason to Bugsnag", e)
        }
    }

    /**
     * Checks the response body for an error code in the ApiError format.
     * Returns the code if it is one of [DISPATCHED_ERROR_CODES], null otherwise.
     * Uses peekBody() to avoid consuming the response body.
     */
    private fun getTerminalErrorCode(response: Response): String? {
        try {
            // Only the first 1024 bytes are read. A longer body is cut off, fails to parse and is
            // treated as a plain expiry. peekBody leaves the body readable for the caller.
            val bodyString = response.peekBody(1024).string()
            val apiError = gson.fromJson(bodyString, ApiError::class.java)
            val code = apiError?.code
            // Codes outside DISPATCHED_ERROR_CODES return null, so the 401 goes through token
            // refresh.
            return if (code != null && code in DISPATCHED_ERROR_CODES) code else null
        } catch (_: Exception) {
            // Fall through to normal 401 handling
        }
        return null
    }

    /** ApiError body's `code`, or null if it can't be parsed. */
    private fun parseErrorCode(errorBody: String?): String? = parseApiErrorCode(errorBody)
}
