package me.jalvavia.data.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the 401 handling rests on (TokenAuthenticator.kt's top-level functions). */
class TokenAuthenticatorRulesTest {

    @Test
    fun networkErrorsTimeoutsRateLimitsAndServerErrorsKeepTheSession() {
        assertTrue(isTransientRefreshFailure(null, "NETWORK_ERROR: SocketTimeoutException - timeout"))
        assertTrue(isTransientRefreshFailure(408, "HTTP_408"))
        assertTrue(isTransientRefreshFailure(429, "HTTP_429"))
        assertTrue(isTransientRefreshFailure(503, "HTTP_503"))
        assertFalse(isTransientRefreshFailure(401, "HTTP_401"))
        assertFalse(isTransientRefreshFailure(null, "EMPTY_TOKEN_IN_RESPONSE"))

        assertEquals(RefreshFailureAction.RETAIN_SESSION, classifyRefreshFailure(503, "HTTP_503", "COMPANY_INACTIVE"))
        assertEquals(RefreshFailureAction.COMPANY_DISABLED, classifyRefreshFailure(401, "HTTP_401", "COMPANY_INACTIVE"))
        assertEquals(RefreshFailureAction.CLEAR_AND_LOGIN, classifyRefreshFailure(401, "HTTP_401", "REFRESH_TOKEN_INVALID"))
    }

    @Test
    fun aPreAppSessionIsDeadOnA403OrOnA401AfterARejectedRefresh() {
        assertTrue(isPreAppSessionDead(403, null, refreshRejected = false))
        assertTrue(isPreAppSessionDead(401, "UNAUTHORIZED", refreshRejected = true))
        assertFalse(isPreAppSessionDead(401, "UNAUTHORIZED", refreshRejected = false))
        assertFalse(isPreAppSessionDead(403, "COMPANY_INACTIVE", refreshRejected = true))
        assertFalse(isPreAppSessionDead(500, null, refreshRejected = true))
    }

    @Test
    fun errorCodesAndTheTerminalKeptOnExpiry() {
        assertEquals("COMPANY_INACTIVE", parseApiErrorCode("""{"message":"x","code":"COMPANY_INACTIVE"}"""))
        assertNull(parseApiErrorCode("<html>502</html>"))
        assertNull(parseApiErrorCode(" "))

        assertTrue(shouldKeepTerminalOnExpiry(isPowerUser = false, canSkipPin = false))
        assertFalse(shouldKeepTerminalOnExpiry(isPowerUser = true, canSkipPin = false))
        assertFalse(shouldKeepTerminalOnExpiry(isPowerUser = false, canSkipPin = true))
    }
}
