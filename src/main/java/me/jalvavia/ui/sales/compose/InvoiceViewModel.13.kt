package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import java.math.BigDecimal
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sales.ReceiptSynthesizer
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.data.sales.toRoutedSourcePrintReceipt
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "InvoiceViewModel"
    }

    internal val sessionManager = SessionManager(application)
    private val receiptSynthesizer = ReceiptSynthesizer()

    // ── State ──────────────────────────────────────────────────────────────────

    internal val _uiState = MutableStateFlow(InvoiceUiState())
    private val _invoiceSuccess = MutableStateFlow<Receipt?>(null)
    private val _invoiceLineItems = MutableStateFlow<List<InvoiceRequest.LineItem>>(emptyList())
    private val _invoiceCustomer = MutableStateFlow<Contact?>(null)
    private val _invoicePaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())
    private val _invoiceNote = MutableStateFlow<String?>(null)

    /**
     * Its note is copied onto the success screen by the online and offline success paths.
     */
    private var pendingPaymentDetails: PaymentDetailsData? = null

    // Time the last submission was started; shown in the unknown-outcome dialog.
    private var lastSubmissionStartedAt: LocalTime? = null

    // Cart signature of the last submitted sale, used to record an unanswered sale.
    internal var lastSubmittedCartSignature: String? = null

    /**
     * Handles an online success: logs the invoice number and moves the UI to the success screen
     * with the sale's details.
     */
    private suspend fun onSubmissionSuccess(
        response: InvoiceResponse,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        FileLogger.i(TAG, "Invoice CREATED (online): ${response.invoiceNumber}")
        // Success state is set last, after the receipt, line items, payments, customer and note
        // are filled, so the success screen reads complete values.
        withContext(Dispatchers.Main) {
            collapseCart()
            _invoiceSuccess.value = response.toReceipt()
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            _invoiceCustomer.value = buyerForSubmission()
            // Carry the payment note onto the success screen.
            _invoiceNote.value = pendingPaymentDetails?.note
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "finalize")
            _uiState.value = InvoiceUiState.Success
        }
    }

    /**
     * Reports every online failure to Bugsnag with request and response, then shows either the
     * unknown-outcome dialog or the fiscal error.
     */
    private suspend fun onOnlineFailed(
        outcome: InvoiceSubmissionOutcome.Online.Failed,
        request: InvoiceRequest
    ) {
        val error = outcome.fiscalError

        // A serialization failure must not stop the report, so its message is sent as the request
        // metadata instead.
        val requestJson = try { Gson().toJson(request) } catch (e: Exception) { "Failed to serialize request: ${e.message}" }
        Bugsnag.notify(Exception("Invoice creation failed: ${error.code} - ${error.message}")) { event ->
            event.addMetadata("invoice", "errorCode", error.code ?: "unknown")
            event.addMetadata("invoice", "errorMessage", error.message)
            event.addMetadata("invoice", "httpStatus", outcome.httpStatus)
            event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
            event.addMetadata("invoice", "businessUnitId", sessionManager.getBusinessUnitId())
            event.addMetadata("invoice", "request", requestJson)
            event.addMetadata("invoice", "response", outcome.errorBody ?: "empty")
            event.addMetadata("invoice", "outcomeUnknown", outcome.outcomeUnknown)
            // Returning true from the callback lets Bugsnag send the event.
            true
        }

        // Unknown outcome on a plain sale: the request was sent but no answer came back,
        // so ask the user to check the invoices instead of showing the retry error.
        // Every other failure surfaces its error.
        if (outcome.outcomeUnknown && isPlainSale(request)) {
            val key = request.offlineIdempotencyKey
            val cartSignature = lastSubmittedCartSignature
            // A sale is recorded only when both the idempotency key and the cart signature exist;
            // otherwise the dialog gets a null sale.
            val recordedSale = if (key != null && cartSignature != null) {
                UnansweredSale(key, request, cartSignature)
            } else null
            // When completedBeforeDialog reports the recorded sale as done, return without showing
            // either the dialog or the failure error.
            if (recordedSale != null && completedBeforeDialog(recordedSale)) return
            // Sums every payment amount, with null payment items giving zero; payments of 10.00
            // and 5.50 show 15.50.
            val amount = request.paymentItems.orEmpty()
                .fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
            // Falls back to the current time when no submission start was recorded.
            val sentAt = lastSubmissionStartedAt ?: LocalTime.now()
            val canOpenInvoices = canOpenInvoices()
            FileLogger.w(
                TAG,
                "[unknown-outcome] request sent but no answer (${error.details}) — " +
                    "showing the check-Računi dialog instead of the retry error " +
                    "(amount=$amount, sentAt=$sentAt, key=${request.offlineIdempotencyKey}, " +
                    "canOpenInvoices=$canOpenInvoices)"
            )
            withContext(Dispatchers.Main) {
                showUnknownOutcomeDialog(
                    sale = recordedSale,
                    amount = amount,
                    sentAt = sentAt,
                    canOpenInvoices = canOpenInvoices
                )
            }
            // Stops here so the generic failure error is not shown on top of the dialog.
            return
        }

        withContext(Dispatchers.Main) {
            showOnlineFailure(error)
        }
    }

    /**
     * Handles an invoice queued offline; the receipt is built locally because no server response
     * exists.
     */
    private suspend fun onOfflinePending(
        outcome: InvoiceSubmissionOutcome.Offline.Pending,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        FileLogger.i(
            TAG,
            "Offline invoice CREATED: ${outcome.invoiceNumber} (IKOF=${outcome.ikof}, " +
                "outboxId=${outcome.outboxId}, reason=${outcome.reason.name})"
        )
        // Receipt synthesized locally from the pending offline invoice and its request.
        val receipt = receiptSynthesizer.fromOfflinePending(outcome, request)
        withContext(Dispatchers.Main) {
            collapseCart()
            _invoiceSuccess.value = receipt
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            _invoiceCustomer.value = buyerForSubmission()
            _invoiceNote.value = pendingPaymentDetails?.note
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "offline-pending")
            _uiState.value = InvoiceUiState.Success
        }
    }

    /**
     * Handles a sale routed through another terminal; the receipt source depends on where it was
     * printed.
     */
    private suspend fun onRoutedSuccess(
        outcome: InvoiceSubmissionOutcome.Online.RoutedSuccess,
        request: InvoiceRequest,
        lineItems: List<InvoiceRequest.LineItem>,
        payments: List<InvoiceRequest.PaymentItem>
    ) {
        val status = outcome.routing
        FileLogger.i(
            TAG,
            "Routed invoice SUCCESS (pending=${status.pending == true}, " +
                "printedAt=${status.printedAt}): ${status.invoiceNumber}"
        )
        // Printed at the source terminal: build the receipt from the invoice
        // returned for local print.
        val invoiceForLocalPrint = status.invoiceForLocalPrint
        // The returned invoice is used only when the print location is exactly "source" and that
        // invoice is present.
        val receipt = if (status.printedAt == "source" && invoiceForLocalPrint != null) {
            invoiceForLocalPrint.toRoutedSourcePrintReceipt(status)
        } else {
            // Otherwise synthesize from the request and, when a print location is
            // known, attach the routed print directive.
            val synthesized = receiptSynthesizer.fromRoutedSuccess(outcome, request)
            val printedAt = status.printedAt
            // Without a print location the synthesized receipt carries no routed print directive.
            if (printedAt != null) {
                synthesized.copy(
                    routedPrint = Receipt.RoutedPrintDirective(
                        printedAt = printedAt,
                        printSucceeded = status.printSucceeded,
                        correlationId = status.correlationId,
                        ikof = status.ikof
                    )
                )
            } else {
                synthesized
            }
        }
        withContext(Dispatchers.Main) {
            // No collapseCart() on the routed path.
            _invoiceSuccess.value = receipt
            _invoiceLineItems.value = lineItems
            _invoicePaymentItems.value = payments
            clearCart()
            resetToDefaultAfterSaleIfFlagged(path = "routed")
            _uiState.value = InvoiceUiState.Success
        }
    }

}
