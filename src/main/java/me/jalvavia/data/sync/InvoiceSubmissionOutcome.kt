package me.jalvavia.data.sync

import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.sync.fiscal.PreSignService
import me.jalvavia.util.FiscalErrorParser

/**
 * The result of an attempt to submit a new invoice.
 *
 * Variants that carry an issued invoice also carry its [PreSignService.PreSignedInvoice]
 * when one exists.
 */
sealed class InvoiceSubmissionOutcome {

    /**
     * The submission reached the tax authority.
     */
    sealed class Online : InvoiceSubmissionOutcome() {
        /**
         * Submitted successfully and the response body was parsed.
         */
        data class Success(
            val response: InvoiceResponse,
            val preSigned: PreSignService.PreSignedInvoice?,
        ) : Online()

        /**
         * Submitted with routing enabled; background fiscal routing is still in progress and is
         * tracked by [correlationId].
         */
        data class Routed(
            val correlationId: String,
            val preSigned: PreSignService.PreSignedInvoice?,
        ) : Online()

        /**
         * The routing status poll resolved the invoice as accepted; [routing] keeps the poll result.
         */
        data class RoutedSuccess(
            val routing: RoutingStatusResponse,
            val preSigned: PreSignService.PreSignedInvoice?,
        ) : Online()

        /**
         * The routing status poll resolved the invoice as rejected; [routing] keeps the poll result.
         */
        data class RoutedFailed(
            val routing: RoutingStatusResponse,
        ) : Online()

        /**
         * The submission failed. When [outcomeUnknown] is true the server may still have issued the
         * invoice, so it must not be treated as safe to retry.
         */
        data class Failed(
            val fiscalError: FiscalErrorParser.FiscalError,
            val httpStatus: Int,
            val errorBody: String?,
            val outcomeUnknown: Boolean = false,
        ) : Online()
    }

    /**
     * Outcomes in which the invoice was not accepted.
     */
    sealed class Rejected : InvoiceSubmissionOutcome() {
        /** The submission was put on hold. */
        data class Held(val message: String) : Rejected()

        /** The offline window expired before the invoice could be submitted. */
        data class OfflineExpired(val message: String) : Rejected()

        /**
         * No routing result arrived in time; the invoice's status is unresolved.
         */
        object RoutingTimeout : Rejected()

        /**
         * The routing status endpoint returned a status this client does not recognize; the raw
         * [status] is preserved.
         */
        data class UnknownRoutingStatus(val status: String) : Rejected()

        /**
         * An unexpected error ended the submission.
         */
        data class FatalError(val message: String, val cause: Throwable?) : Rejected()
    }

    /**
     * Queued for later submission to the tax authority; [Pending.reason] identifies why.
     */
    sealed class Offline : InvoiceSubmissionOutcome() {
        /**
         * The only Offline variant, so a `when` over Offline needs just this branch. It describes
         * an invoice that already has a local [invoiceId] and [invoiceNumber] but has not been
         * accepted online yet. [ikof], [iic] and [issueDatetime] are always present, while [fic],
         * [qrUrl], [totalPrice], [outboxId] and [preSigned] may be null, so callers must handle
         * each missing value on its own. Together with [reason], these values carry what is needed
         * to finish the submission later.
         */
        data class Pending(
            val invoiceId: Long,
            val invoiceNumber: String,
            val ikof: String,
            val iic: String,
            val fic: String?,
            val issueDatetime: String,
            val qrUrl: String?,
            val totalPrice: Double?,
            val outboxId: Long?,
            val preSigned: PreSignService.PreSignedInvoice?,
            val reason: OfflineReason,
        ) : Offline()
    }
}
