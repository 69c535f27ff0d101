package me.jalvavia.data.remote

import com.google.gson.Gson

import me.jalvavia.data.model.ApiError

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
