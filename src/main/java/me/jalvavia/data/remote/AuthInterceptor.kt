/*
 * Decorates every outgoing OkHttp request with fixed client headers, a fresh random request id and
 * headers that forbid caching. It also adds a bearer token from SessionManager when one is stored.
 */
package me.jalvavia.data.remote

import me.jalvavia.data.local.SessionManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.UUID

class AuthInterceptor(private val sessionManager: SessionManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // A null or empty token leaves Authorization off, and the request still goes out,
        // unauthenticated.
        sessionManager.getAccessToken()?.let { token ->
            if (token.isNotEmpty()) {
                builder.addHeader("Authorization", "Bearer $token")
            }
        }

        builder
            .addHeader("x-client-locale", "me")
            .addHeader("X-Client-Version", "3.0.6")
            .addHeader("X-Client-Platform", "capacitor")
            .addHeader("X-Request-ID", UUID.randomUUID().toString())
            .addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
            .addHeader("Pragma", "no-cache")
            .addHeader("Expires", "0")

        // Only the rebuilt copy is sent on; the original request is left unchanged.
        return chain.proceed(builder.build())
    }
}
