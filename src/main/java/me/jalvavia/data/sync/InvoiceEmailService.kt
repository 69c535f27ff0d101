package me.jalvavia.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.SendInvoiceEmailRequest
import me.jalvavia.data.model.invoice.SendInvoiceEmailResponse
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.log.FileLogger

/**
 * Invoice email sender. Talks to the server's
 * `POST /api/invoices/{id}/email` endpoint. Without connectivity the
 * call is blocked before any HTTP request is made.
 */
class InvoiceEmailService(
    private val invoiceService: InvoiceService,
) {

    /**
     * Outcome of an email send. Caller decides what to do with each case.
     */
    sealed class EmailOutcome {
        /** POST succeeded; ApiResponse body has the email message id + status. */
        data class Queued(val response: SendInvoiceEmailResponse) : EmailOutcome()

        /** Offline → blocked before HTTP. */
        data class Blocked(val reason: String) : EmailOutcome()

        /** HTTP non-2xx or empty response body. */
        data class HttpError(val message: String) : EmailOutcome()

        /** Exception while sending. */
        data class Failure(val message: String, val cause: Throwable?) : EmailOutcome()
    }

    /**
     * Submit an invoice email send. Checks connectivity first and
     * blocks when offline; otherwise posts via Retrofit on the IO dispatcher.
     */
    suspend fun send(
        invoiceId: Int,
        recipients: List<String>,
        subject: String,
        body: String,
        format: String,
    ): EmailOutcome = withContext(Dispatchers.IO) {
        val probe = JalvaViaApplication.instance.connectivityProbe
        // Reads the current offline flag once, so a Blocked result means no HTTP request was made
        // at all.
        if (probe.isOffline.value) {
            FileLogger.w(TAG, "Email BLOCKED: offline")
            return@withContext EmailOutcome.Blocked(
                "Slanje emaila nije moguće offline. Provjerite konekciju i pokušajte ponovo.",
            )
        }

        try {
            val req = SendInvoiceEmailRequest(
                recipients = recipients,
                subject = subject,
                body = body,
                format = format,
                null,
            )
            // Logs only the recipient count, not the addresses.
            FileLogger.i(TAG, "Email POST /api/invoices/$invoiceId/email to ${recipients.size} recipient(s), format=$format")
            // execute() blocks the calling thread until the response arrives, which is why the
            // whole send runs inside withContext(Dispatchers.IO).
            val resp = invoiceService.sendInvoiceEmail(invoiceId, req).execute()
            if (resp.isSuccessful) {
                // A 2xx with a missing body or missing data is reported as HttpError, so Queued
                // always carries a non-null response.
                val data = resp.body()?.data
                if (data != null) {
                    FileLogger.i(TAG, "Email queued: msgId=${data.emailMessageId}, status=${data.status}")
                    EmailOutcome.Queued(data)
                } else {
                    EmailOutcome.HttpError("response body empty")
                }
            } else {
                // The second argument is built from the status code, for example "HTTP 500" for a
                // 500 response.
                val err = ApiErrorHelper.parseApiError(resp, "HTTP ${resp.code()}")
                FileLogger.e(TAG, "Email HTTP error: $err")
                EmailOutcome.HttpError(err)
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Email exception", e)
            // Exceptions without a message still yield a non-null text.
            EmailOutcome.Failure(e.message ?: "Unknown error", e)
        }
    }

    companion object {
        private const val TAG = "InvoiceEmail"
    }
}
