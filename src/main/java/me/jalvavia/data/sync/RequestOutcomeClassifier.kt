package me.jalvavia.data.sync

import com.google.gson.JsonParseException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * Decides whether a thrown throwable represents an UNKNOWN outcome —
 * meaning the request may or may not have reached the server before
 * the error surfaced.
 *
 * Predicted transport failures (connection refused, DNS failure, no
 * route to host) are NOT unknown — the TCP handshake never completed,
 * so the request never hit the wire.
 */
object RequestOutcomeClassifier {

    /**
     * Returns true if the error, or any of its suppressed errors, is in
     * the UNKNOWN bucket (request may have reached the server; outcome
     * indeterminate).
     */
    fun isOutcomeUnknown(e: Throwable): Boolean {
        // Only the direct suppressed errors are checked; the cause chain is not followed.
        if (isUnknown(e)) return true
        // Walk the suppressed list too.
        return e.suppressed.any { isUnknown(it) }
    }

    private fun isUnknown(e: Throwable): Boolean {
        // The first matching branch wins, so the IOException subclasses must stay above the
        // generic IOException branch, or DNS failures and refused connections would count as
        // unknown. Any type not listed counts as known.
        return when (e) {
            is UnknownHostException -> false   // DNS never resolved → never reached POS
            is ConnectException -> false       // TCP refused → never reached POS
            is NoRouteToHostException -> false // no path → never reached POS
            is SSLHandshakeException -> false  // pre-HTTP handshake failed
            is SocketTimeoutException -> {
                // A connect timeout means the connection was never
                // established. A read/response timeout means the request
                // may already have been sent. Distinguish by message text.
                !isConnectTimeout(e)
            }
            is IOException, is JsonParseException -> true
            else -> false
        }
    }

    private fun isConnectTimeout(e: SocketTimeoutException): Boolean {
        // A null message becomes empty and counts as a read timeout, so the outcome is unknown.
        val msg = e.message?.lowercase().orEmpty()
        return msg.startsWith("failed to connect") ||
            msg.contains("connect timed out")
    }
}
