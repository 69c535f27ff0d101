package me.jalvavia.util

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.google.gson.Gson
import me.jalvavia.data.model.ApiError
import retrofit2.Response

/**
 * Helpers that turn a non-2xx Retrofit response into a message for the user, plus Bugsnag
 * reporting helpers; each report adds metadata to the event.
 */
object ApiErrorHelper {
    /**
     * Parse API error from Retrofit response.
     * Returns the server message, or [fallback] if reading or JSON parsing fails or the message is null.
     */
    fun parseApiError(response: Response<*>, fallback: String): String {
        return try {
            // string() consumes the body. A second read on the same response fails and yields the
            // fallback here.
            val errorBody = response.errorBody()?.string()
            parseApiErrorBody(errorBody, fallback)
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * Parse API error from a raw JSON string.
     * Returns the server message, or [fallback] if JSON parsing fails or the message is null.
     */
    fun parseApiErrorBody(errorBody: String?, fallback: String): String {
        if (errorBody == null) return fallback
        return try {
            val apiError = Gson().fromJson(errorBody, ApiError::class.java)
            // fromJson can return null, hence the safe call. A body without a message also gives
            // the fallback.
            apiError?.message ?: fallback
        } catch (e: Exception) {
            fallback
        }
    }

    /**
     * Report non-2xx Retrofit responses to Bugsnag and return a user-friendly message.
     *
     * Usage:
     * ```
     * if (response.isSuccessful) {
     *     callback.onSuccess(response.body())
     * } else {
     *     callback.onError(ApiErrorHelper.reportHttpError(response, "OperationName", fallback))
     * }
     * ```
     */
    fun reportHttpError(response: Response<*>, operation: String, fallback: String): String {
        val errorBody = try {
            response.errorBody()?.string()
        } catch (e: Exception) {
            // A read failure becomes null, which parses to the fallback, so the report below is
            // still sent.
            null
        }
        return reportHttpErrorBody(response.code(), errorBody, operation, fallback)
    }

    /**
     * Variant of [reportHttpError] for callers that only have the HTTP status code
     * and the raw error body. Does the same parse + Bugsnag report + message
     * formatting as the [Response]-based overload.
     */
    fun reportHttpErrorBody(statusCode: Int, errorBody: String?, operation: String, fallback: String): String {
        val serverMsg = parseApiErrorBody(errorBody, fallback)
        // The exception text carries only the operation and status; the server message goes into
        // metadata.
        Bugsnag.notify(Exception("$operation failed: HTTP $statusCode")) { event ->
            event.addMetadata("api", "operation", operation)
            event.addMetadata("api", "statusCode", statusCode)
            // This is the fallback itself when the body could not be read or parsed.
            event.addMetadata("api", "serverMessage", serverMsg)
            event.severity = Severity.ERROR
            // Returning true keeps the event. Returning false would make Bugsnag drop it.
            true
        }
        // Server message "Out of stock" with fallback "Greška" gives "Greška: Out of stock". If
        // parsing fails, status 500 gives "Greška (500)". A server message that equals the
        // fallback is also shown as the status-code form.
        return if (serverMsg != fallback) "$fallback: $serverMsg" else "$fallback ($statusCode)"
    }

    /**
     * Extract error code from API error response.
     * Returns null if parsing fails.
     */
    fun parseApiErrorCode(errorBody: String?): String? {
        // Returns null for a null body, for unparseable JSON, or when the body has no code.
        if (errorBody == null) return null
        return try {
            val apiError = Gson().fromJson(errorBody, ApiError::class.java)
            apiError?.code
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Report an exception to Bugsnag with ERROR severity.
     */
    fun reportException(e: Exception, operation: String) {
        Bugsnag.notify(e) { event ->
            event.addMetadata("api", "operation", operation)
            event.severity = Severity.ERROR
            true
        }
    }

    /**
     * Report a silent/suppressed failure to Bugsnag with WARNING severity.
     */
    fun reportSilentFailure(e: Exception, operation: String) {
        Bugsnag.notify(e) { event ->
            event.addMetadata("context", "operation", operation)
            event.severity = Severity.WARNING
            true
        }
    }

    /**
     * Report an ordinal collision to Bugsnag with WARNING severity and all
     * context flattened as metadata.
     *
     * [source] — human-readable tag identifying the caller.
     */
    fun reportOrdinalCollision(
        source: String,
        invoiceNumber: String?,
        requestedOrdinal: Int?,
        backendOrdinal: Int?,
        tcrCode: String?,
        year: Int?,
        recoveredInvoiceNumber: String? = null,
        outboxId: Long? = null,
        recovered: Boolean? = null,
        serverMessage: String? = null
    ) {
        // Unlike reportException, any exception from the Bugsnag call is swallowed, so reporting
        // never breaks the caller's recovery path.
        try {
            // "?" keeps the title readable when no invoice number is known.
            Bugsnag.notify(Exception("ORDINAL_COLLISION [$source]: ${invoiceNumber ?: "?"}")) { event ->
                event.severity = Severity.WARNING
                event.addMetadata("ordinalCollision", "source", source)
                event.addMetadata("ordinalCollision", "invoiceNumber", invoiceNumber)
                event.addMetadata("ordinalCollision", "requestedOrdinal", requestedOrdinal)
                event.addMetadata("ordinalCollision", "backendOrdinal", backendOrdinal)
                event.addMetadata("ordinalCollision", "tcrCode", tcrCode)
                event.addMetadata("ordinalCollision", "year", year)
                event.addMetadata("ordinalCollision", "recoveredInvoiceNumber", recoveredInvoiceNumber)
                event.addMetadata("ordinalCollision", "outboxId", outboxId)
                event.addMetadata("ordinalCollision", "recovered", recovered)
                event.addMetadata("ordinalCollision", "serverMessage", serverMessage)
                true
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Report a discarded ordinal of a presigned invoice to Bugsnag with
     * WARNING severity and all context flattened as metadata.
     *
     * [source] — see [reportOrdinalCollision].
     */
    fun reportPreSignedOrdinalBurned(
        source: String,
        discardedOrdinal: Int?,
        invoiceNumber: String?,
        ikof: String?,
        httpStatus: Int? = null,
        errorCategory: String? = null,
        terminalId: Int? = null,
        detail: String? = null
    ) {
        // Failures of the report are swallowed, as in reportOrdinalCollision.
        try {
            Bugsnag.notify(Exception("PRESIGNED_ORDINAL_BURNED [$source]: ${invoiceNumber ?: "?"}")) { event ->
                event.severity = Severity.WARNING
                event.addMetadata("ordinalBurn", "source", source)
                event.addMetadata("ordinalBurn", "discardedOrdinal", discardedOrdinal)
                event.addMetadata("ordinalBurn", "invoiceNumber", invoiceNumber)
                event.addMetadata("ordinalBurn", "ikof", ikof)
                event.addMetadata("ordinalBurn", "httpStatus", httpStatus)
                event.addMetadata("ordinalBurn", "errorCategory", errorCategory)
                event.addMetadata("ordinalBurn", "terminalId", terminalId)
                event.addMetadata("ordinalBurn", "detail", detail)
                true
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Leave a Bugsnag breadcrumb (no notify) when a storno ordinal is folded.
     */
    fun breadcrumbStornoOrdinalFold(
        tcrCode: String,
        year: Int,
        ordinal: Int,
        stornoInvoiceNumber: String?
    ) {
        try {
            // A breadcrumb creates no event of its own; it is attached to later reported events.
            // Its values are passed as strings.
            Bugsnag.leaveBreadcrumb(
                "Storno ordinal folded",
                mapOf(
                    "tcrCode" to tcrCode,
                    "year" to year.toString(),
                    "ordinal" to ordinal.toString(),
                    "stornoInvoiceNumber" to (stornoInvoiceNumber ?: "?")
                ),
                BreadcrumbType.STATE
            )
        } catch (ignored: Exception) {
        }
    }
}
