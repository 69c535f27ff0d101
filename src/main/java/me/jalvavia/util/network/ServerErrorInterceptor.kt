package me.jalvavia.util.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp Interceptor that monitors for server errors (5xx status codes).
 *
 * When a 5xx response is received, it reports the error to NetworkStatusManager,
 * which can then trigger UI feedback without showing "No Internet".
 *
 * This provides clear distinction:
 * - No Internet: WiFi/signal issue - device truly offline
 * - Server Error: Backend issue - server not responding properly
 *
 * @see NetworkStatusManager for status management
 */
class ServerErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // A transport failure throws here and reports nothing.
        val response = chain.proceed(chain.request())

        // Check if response is a server error (5xx)
        if (response.code in 500..599) {
            // Any 5xx response switches the status to SERVER_ERROR.
            NetworkStatusManager.reportServerError(response.code)
        } else if (response.isSuccessful) {
            // Only clear server errors on a successful (2xx) response.
            // Client errors (4xx) must NOT clear the server-error state — a 4xx
            // means the server answered but the request was wrong, which is not
            // evidence the server is healthy.
            NetworkStatusManager.clearServerError()
        }

        // The response is passed on unchanged. 1xx, 3xx and 4xx responses leave the status as it
        // was.
        return response
    }
}
