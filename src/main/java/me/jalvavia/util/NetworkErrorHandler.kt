/*
 * Classifies a Throwable from a network call into an ErrorType plus a user-facing local-language
 * message, a technical message and a retry flag, testing the exception's class first and falling
 * back to substrings of its message. parseException builds the full NetworkError; isNetworkError
 * and getShortMessage apply their own shorter rules to the same input, so for one exception the
 * three need not agree. The object holds no state, so its functions can be called in any order.
 */
package me.jalvavia.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

/**
 * Utility class for handling network errors consistently across the app
 */
object NetworkErrorHandler {
    
    /**
     * Error types that can occur during network operations
     */
    enum class ErrorType {
        NO_INTERNET,           // No internet connection
        DNS_FAILURE,           // Cannot resolve domain
        CONNECTION_REFUSED,    // Server refused connection
        TIMEOUT,               // Request timed out
        SSL_ERROR,             // SSL/TLS certificate error
        SERVER_ERROR,          // Server returned error
        UNKNOWN                // Unknown error
    }
    
    /**
     * Parsed error with user-friendly message
     */
    data class NetworkError(
        val userMessage: String,
        val technicalMessage: String,
        val isRetryable: Boolean,
        val errorType: ErrorType
    )
    
    /**
     * Parse exception and return user-friendly error information
     */
    fun parseException(exception: Throwable): NetworkError {
        /**
         * A null message becomes empty, so every contains test below is false and the
         * technicalMessage simply ends after its prefix.
         */
        val message = exception.message ?: ""
        
        /**
         * The first matching branch wins, so subclasses must be tested before their superclasses:
         * UnknownHostException, SocketTimeoutException, SSLException and SocketException all
         * extend IOException, and ConnectException extends SocketException. The message-only tests
         * at the end are reached only by throwables that are not IOExceptions at all, for example
         * a RuntimeException whose text says "Unable to resolve host".
         */
        return when {
            // No internet connection
            exception is UnknownHostException -> {
                // Reported as DNS_FAILURE, the type for a host name that cannot be resolved, while
                // the user text points at the device connection.
                NetworkError(
                    userMessage = "Nije moguće povezati se sa serverom.\n\n" +
                            "• Provjerite internet konekciju\n" +
                            "• Provjerite da li je WiFi ili mobilni podaci uključen",
                    technicalMessage = "DNS resolution failed: $message",
                    isRetryable = true,
                    errorType = ErrorType.DNS_FAILURE
                )
            }
            
            // Timeout
            exception is SocketTimeoutException -> {
                // Needs its own branch ahead of IOException: a typical message such as "Read timed
                // out" contains "timed out" but not "timeout", so the IOException branch would
                // label it UNKNOWN instead of TIMEOUT.
                NetworkError(
                    userMessage = "Prekoračeno vrijeme čekanja na odgovor servera.\n\n" +
                            "Server je možda preopterećen ili imate sporu internet konekciju.\n\n" +
                            "Pokušajte ponovo.",
                    technicalMessage = "Socket timeout: $message",
                    isRetryable = true,
                    errorType = ErrorType.TIMEOUT
                )
            }
            
            // Connection refused
            exception is ConnectException -> {
                // ConnectException is a SocketException, so moving this below the SocketException
                // branch would turn refusals into NO_INTERNET.
                NetworkError(
                    userMessage = "Server trenutno nije dostupan.\n\n" +
                            "Pokušajte ponovo za nekoliko sekundi.",
                    technicalMessage = "Connection refused: $message",
                    isRetryable = true,
                    errorType = ErrorType.CONNECTION_REFUSED
                )
            }
            
            // SSL/TLS errors
            exception is SSLHandshakeException || exception is SSLException -> {
                // SSLHandshakeException is itself an SSLException, and both are IOExceptions, so
                // this must precede the IOException branch. Certificate validity is checked
                // against the device clock, which is why the text asks to verify date and time.
                NetworkError(
                    userMessage = "Nije moguće uspostaviti sigurnu vezu sa serverom.\n\n" +
                            "• Provjerite internet konekciju (WiFi)\n" +
                            "• Provjerite datum i vrijeme na uređaju\n\n" +
                            "Pokušajte ponovo.",
                    technicalMessage = "SSL error: $message",
                    isRetryable = true,
                    errorType = ErrorType.SSL_ERROR
                )
            }
            
            // Socket errors (e.g., network changed)
            exception is SocketException -> {
                // Every socket failure here maps to NO_INTERNET; only the user and technical texts
                // vary. The substrings are checked in order, ignoring case, so "Connection reset
                // by peer" takes the first branch and "Broken pipe" the second.
                when {
                    message.contains("reset", ignoreCase = true) -> NetworkError(
                        userMessage = "Konekcija je prekinuta.\n\n" +
                                "Provjerite internet konekciju i pokušajte ponovo.",
                        technicalMessage = "Connection reset: $message",
                        isRetryable = true,
                        errorType = ErrorType.NO_INTERNET
                    )
                    message.contains("broken pipe", ignoreCase = true) -> NetworkError(
                        userMessage = "Konekcija je izgubljena.\n\n" +
                                "Pokušajte ponovo.",
                        technicalMessage = "Broken pipe: $message",
                        isRetryable = true,
                        errorType = ErrorType.NO_INTERNET
                    )
                    else -> NetworkError(
                        userMessage = "Problem sa mrežnom konekcijom.\n\n" +
                                "Provjerite internet i pokušajte ponovo.",
                        technicalMessage = "Socket error: $message",
                        isRetryable = true,
                        errorType = ErrorType.NO_INTERNET
                    )
                }
            }
            
            // IO errors
            exception is IOException -> {
                when {
                    // Catches IOExceptions whose text mentions timeout without being
                    // SocketTimeoutException; it is tested first, so a message like "network
                    // timeout" becomes TIMEOUT rather than NO_INTERNET.
                    message.contains("timeout", ignoreCase = true) -> NetworkError(
                        userMessage = "Prekoračeno vrijeme čekanja.\n\n" +
                                "Pokušajte ponovo.",
                        technicalMessage = "IO timeout: $message",
                        isRetryable = true,
                        errorType = ErrorType.TIMEOUT
                    )
                    message.contains("network", ignoreCase = true) ||
                    message.contains("internet", ignoreCase = true) -> NetworkError(
                        userMessage = "Nema internet konekcije.\n\n" +
                                "Provjerite WiFi ili mobilne podatke.",
                        technicalMessage = "Network unavailable: $message",
                        isRetryable = true,
                        errorType = ErrorType.NO_INTERNET
                    )
                    // Both spellings of canceled are matched; a cancellation is still reported as
                    // UNKNOWN and retryable, like every other result of parseException.
                    message.contains("canceled", ignoreCase = true) ||
                    message.contains("cancelled", ignoreCase = true) -> NetworkError(
                        userMessage = "Zahtjev je prekinut.\n\n" +
                                "Pokušajte ponovo.",
                        technicalMessage = "Request canceled: $message",
                        isRetryable = true,
                        errorType = ErrorType.UNKNOWN
                    )
                    else -> NetworkError(
                        userMessage = "Greška u komunikaciji sa serverom.\n\n" +
                                "Provjerite internet konekciju i pokušajte ponovo.",
                        technicalMessage = "IO error: $message",
                        isRetryable = true,
                        errorType = ErrorType.UNKNOWN
                    )
                }
            }
            
            // General "no address associated" / name resolution errors
            message.contains("no address associated", ignoreCase = true) ||
            message.contains("unable to resolve host", ignoreCase = true) -> NetworkError(
                userMessage = "Nije moguće pronaći server.\n\n" +
                        "Provjerite internet konekciju.",
                technicalMessage = "Host resolution failed: $message",
                isRetryable = true,
                errorType = ErrorType.DNS_FAILURE
            )
            
            // Timeout in message
            message.contains("timeout", ignoreCase = true) -> NetworkError(
                userMessage = "Prekoračeno vrijeme čekanja.\n\n" +
                        "Pokušajte ponovo.",
                technicalMessage = "Timeout: $message",
                isRetryable = true,
                errorType = ErrorType.TIMEOUT
            )
            
            // Connection refused in message
            message.contains("refused", ignoreCase = true) -> NetworkError(
                userMessage = "Server trenutno nije dostupan.\n\n" +
                        "Pokušajte ponovo za nekoliko sekundi.",
                technicalMessage = "Connection refused: $message",
                isRetryable = true,
                errorType = ErrorType.CONNECTION_REFUSED
            )
            
            // Default for unknown errors
            else -> NetworkError(
                userMessage = "Došlo je do greške.\n\n" +
                        "Provjerite internet konekciju i pokušajte ponovo.",
                technicalMessage = "Unknown error: ${exception.javaClass.simpleName} - $message",
                isRetryable = true,
                errorType = ErrorType.UNKNOWN
            )
        }
    }
    
    /**
     * Check if the exception is a network-related error
     */
    fun isNetworkError(exception: Throwable): Boolean {
        // The class checks cover the same socket and TLS types as parseException, but a plain
        // IOException counts only when its message mentions timeout, network or connection, so
        // IOException("stream closed") gives false. Any non-IOException gives false, even one
        // whose message parseException would read as DNS_FAILURE.
        return when (exception) {
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SocketException,
            is SSLException -> true
            is IOException -> {
                // With no message none of the three words can match, so the result is false.
                val msg = exception.message ?: ""
                msg.contains("timeout", ignoreCase = true) ||
                msg.contains("network", ignoreCase = true) ||
                msg.contains("connection", ignoreCase = true)
            }
            else -> false
        }
    }
    
    /**
     * Get a short error message suitable for toast/snackbar
     */
    fun getShortMessage(exception: Throwable): String {
        // ConnectException must stay above SocketException, and all the specific types above
        // IOException, since the first matching case wins. UnknownHostException reads here as no
        // internet, whereas parseException types it DNS_FAILURE.
        return when (exception) {
            is UnknownHostException -> "Nema internet konekcije"
            is SocketTimeoutException -> "Prekoračeno vrijeme čekanja"
            is ConnectException -> "Server nije dostupan"
            is SSLException -> "Problem sa sigurnom vezom — provjerite WiFi i vrijeme"
            is SocketException -> "Konekcija prekinuta"
            is IOException -> {
                // Comparing with true makes a null message fall through to the generic text
                // instead of failing.
                if (exception.message?.contains("timeout", ignoreCase = true) == true)
                    "Prekoračeno vrijeme čekanja"
                else
                    "Greška u komunikaciji"
            }
            else -> "Došlo je do greške"
        }
    }
}
