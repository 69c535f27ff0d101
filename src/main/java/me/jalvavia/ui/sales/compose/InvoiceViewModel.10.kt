package me.jalvavia.ui.sales.compose

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bugsnag.android.Bugsnag
import java.math.BigDecimal
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.UnansweredSaleAnswer
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState: MutableStateFlow<InvoiceUiState>

    private val sessionManager: SessionManager
    private val settingsManager: SettingsManager
    private val cartRepository: CartRepository
    private val invoiceSubmissionService: InvoiceSubmissionService

    private val _cart: MutableStateFlow<List<CartItem>>
    private val _globalDiscountPercent: MutableStateFlow<Double>
    private val _selectedInvoiceType: MutableStateFlow<InvoiceType?>
    private val _showChangeModal: MutableStateFlow<BigDecimal?>

    private val _isSubmitting: MutableStateFlow<Boolean>

    /** Decides whether a repeated plain-sale attempt must first be reminded of an unknown outcome. */
    private val unknownOutcomeGuard: UnknownOutcomeGuard

    private var changeModalConfirmed = false
    private var lastSubmissionStartedAt: LocalTime? = null
    private var pendingInvoiceType: InvoiceType? = null
    private var unansweredSale: UnansweredSale? = null

    /** Signature of the cart at the start of the last submission. */
    internal var lastSubmittedCartSignature: String? = null
    /** Payment items of the last submitted attempt. */
    internal var lastSubmittedPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    /** Payment items awaiting submission. */
    internal var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    /**
     * Starts the invoice creation flow for [pendingPaymentItems].
     *
     * A repeated plain-sale attempt with an unknown earlier outcome is either looked up on the
     * server first or answered with a reminder. With the change modal enabled and cash among the
     * payments, the modal is shown instead. Otherwise the invoice is validated, built and
     * submitted on [Dispatchers.IO].
     */
    fun proceedWithInvoiceCreation() {
        // With no pending payment items there is nothing to submit, so the submitting flag is
        // cleared here because no coroutine will reach the finally block that normally resets it.
        val paymentItems = pendingPaymentItems ?: run {
            _isSubmitting.value = false
            return
        }

        // Unknown-outcome guard, keyed by the live cart signature and a monotonic clock.
        if (isPlainSaleAttempt(paymentItems)) {
            // A non-null result means this repeat falls within the reminder window for the same
            // cart signature. A null result lets the attempt continue normally.
            val armed = unknownOutcomeGuard.remindFor(
                cartSignature(_cart.value, _globalDiscountPercent.value.toDouble()),
                SystemClock.elapsedRealtime(),
            )
            if (armed != null) {
                // Only a stashed sale whose cart signature matches this repeat can be looked up.
                val sale = unansweredSale?.takeIf { it.cartSignature == armed.cartSignature }
                if (sale != null && invoiceSubmissionService.asksAboutUnansweredSales()) {
                    // Keep the state from before the lookup so it can be resumed afterwards.
                    val uiBefore = _uiState.value
                    _uiState.value = InvoiceUiState.CreatingInvoice
                    viewModelScope.launch(Dispatchers.IO) {
                        // The lookup is given 4000 ms, so the screen does not stay on
                        // CreatingInvoice for longer than that waiting on the server.
                        val answer = lookUpUnansweredWithin(sale, 4000L)
                        if (answer is UnansweredSaleAnswer.Found) {
                            // A found sale is reported to the service on the IO thread before the
                            // main-thread resume runs, so the service has recorded it by the time
                            // the UI reacts.
                            invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                        }
                        withContext(Dispatchers.Main) {
                            resumeUnansweredSaleOnMain(sale, answer, uiBefore, armed)
                        }
                    }
                    // This path never submits directly. Whether to go on is decided after the
                    // lookup by the resume step.
                    return
                }
                // The reminder is shown with no answer when there is no stashed sale for this
                // signature or the service does not ask about unanswered sales.
                showUnknownOutcomeReminder(armed, null)
                return
            }
        }

        // ── Change modal gate ────────────────────────────────────────────────────
        // With the change modal enabled and a positive cash total, show the modal and stop here.
        if (settingsManager.getChangeModalEnabled_2() && !changeModalConfirmed
            && _selectedInvoiceType.value != InvoiceType.PROFORMA
        ) {
            // Only cash items count toward the modal amount. For example, cash 20.00 + card 10.00
            // + cash 5.50 gives 25.50.
            val cashTotal = paymentItems
                .filter { it.type == PaymentMethod.CASH.apiValue }
                .fold(BigDecimal.ZERO) { acc, item -> acc.add(item.amount) }
            // Card-only payments give a zero cash total and fall through to submission without the
            // modal.
            if (cashTotal > BigDecimal.ZERO) {
                _showChangeModal.value = cashTotal
                return
            }
        }

        // ── Submit on IO ─────────────────────────────────────────────────────────
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The start is recorded on the main thread before the cart is read.
                withContext(Dispatchers.Main) { recordSubmissionStartOnMain() }

                // The cart and discount are read once. The guards, the signature and the request
                // all use this snapshot even if the flows change meanwhile.
                val currentCart = _cart.value
                val currentDiscount = _globalDiscountPercent.value.toDouble()
                // The signature is recorded before the guards run, so an attempt that a guard
                // blocks still updates it.
                lastSubmittedCartSignature = cartSignature(currentCart, currentDiscount)
                lastSubmissionStartedAt = LocalTime.now()
                lastSubmittedPaymentItems = paymentItems
                val itemCount = currentCart.size
                val paySummary = paymentItems.joinToString(",") { describePaymentItem(it) }
                // If no invoice type is selected, the pending type is used for the log line.
                val invTypeStart = _selectedInvoiceType.value ?: pendingInvoiceType
                val hasCust = buyerForSubmission() != null
                FileLogger.i(
                    "InvoiceViewModel",
                    "Invoice creation START: invType=$invTypeStart cartItems=$itemCount payments=[$paySummary] hasCustomer=$hasCust"
                )

                // -- Empty-cart guard: never submit an invoice without lines.
                if (currentCart.isEmpty()) {
                    FileLogger.e(
                        "InvoiceViewModel",
                        "[guard] Blocked empty-cart submission — cart emptied after pay-tap (payments=[$paySummary])"
                    )
                    // Returning true from the callback lets Bugsnag send the event.
                    Bugsnag.notify(
                        Exception("[guard] empty-cart submission blocked")
                    ) { event ->
                        event.addMetadata("invoiceGuard", "type", "EMPTY_CART")
                        event.addMetadata("invoiceGuard", "payments", paySummary)
                        event.addMetadata("invoiceGuard", "invType", pendingInvoiceType?.name)
                        event.addMetadata("invoiceGuard", "terminalId", sessionManager.getTerminalId())
                        true
                    }
                    withContext(Dispatchers.Main) { handleEmptyCartOnMain() }
                    return@launch
                }

                // -- Pay≠total guard: the payment sum must match the current cart total
                // within the tolerance.
                val currentTotal = CartCalculator.fiscalTotal(currentCart, currentDiscount)
                val openAmountSum = paymentItems.fold(BigDecimal.ZERO) { acc, item ->
                    acc.add(item.getAmount())
                }
                // The absolute difference blocks both overpayment and underpayment. A difference
                // exactly equal to the tolerance still passes, because the comparison is strictly
                // greater-than.
                if (openAmountSum.subtract(currentTotal).abs() > PAY_TOTAL_TOLERANCE) {
                    FileLogger.e(
                        "InvoiceViewModel",
                        "[guard] Blocked pay≠total submission — payments=$openAmountSum cartTotal=$currentTotal (cart changed after pay-tap)"
                    )
                    Bugsnag.notify(
                        Exception("[guard] pay≠total submission blocked")
                    ) { event ->
                        event.addMetadata("invoiceGuard", "type", "PAY_NE_TOTAL")
                        event.addMetadata("invoiceGuard", "paySum", openAmountSum.toPlainString())
                        event.addMetadata("invoiceGuard", "cartTotal", currentTotal.toPlainString())
                        event.addMetadata("invoiceGuard", "cartItems", currentCart.size)
                        event.addMetadata("invoiceGuard", "invType", pendingInvoiceType?.name)
                        event.addMetadata("invoiceGuard", "terminalId", sessionManager.getTerminalId())
                        true
                    }
                    withContext(Dispatchers.Main) {
                        handlePayTotalMismatchOnMain(openAmountSum, currentTotal)
                    }
                    return@launch
                }

                // -- Zero-value line guard: block lines without a positive value.
                // Proforma invoices are exempt.
                if (pendingInvoiceType != InvoiceType.PROFORMA) {
                    val offendingLine = CartCalculator.firstNonPositiveLine(currentCart, currentDiscount)
                    if (offendingLine != null) {
                        FileLogger.e(
                            "InvoiceViewModel",
                            "[guard] Blocked zero-value line submission — ${offendingLine.product.name} (unitPrice=${offendingLine.unitPrice} qty=${offendingLine.quantity} lineDisc=${offendingLine.discountPercent}% globalDisc=${currentDiscount}%)"
                        )
                        withContext(Dispatchers.Main) {
                            handleZeroValueLineOnMain(offendingLine)
                        }
                        return@launch
                    }
                }

                // The request is built from the same snapshot that passed the guards.
                val invoiceRequest = buildInvoiceRequest(paymentItems, currentCart, currentDiscount)
                // Null lists from the request are treated as empty.
                val paymentItemsList = invoiceRequest.getPaymentItems() ?: emptyList()
                val lineItemsList = invoiceRequest.getLineItems() ?: emptyList()

                // ── Submit ───────────────────────────────────────────────────────────
                // A fresh idempotency key for this attempt, set on the request and passed to submit.
                val idempotencyKey = UUID.randomUUID().toString()
                // The same key goes on the request and into submit. Each call to this method
                // generates a new key.
                invoiceRequest.setOfflineIdempotencyKey(idempotencyKey)

                // Outside table mode, mark the submission as in flight before calling the backend.
                if (tableMode == null) {
                    cartRepository.markSubmissionInFlight()
                }
                // If submit throws, the exception is handled here and the outcome becomes null,
                // which skips outcome handling. The finally block still clears the submitting
                // flag.
                val outcome = try {
                    invoiceSubmissionService.submit(invoiceRequest, idempotencyKey)
                } catch (e: Exception) {
                    FileLogger.e("InvoiceViewModel", "Submission threw unexpectedly: ${e.message}", e)
                    handleSubmissionException(e, invoiceRequest)
                    null
                }

                if (outcome != null) {
                    handleSubmissionOutcome(outcome, invoiceRequest, lineItemsList, paymentItemsList)
                }

            } finally {
                // Resets the submitting flag on every exit: return, exception or cancellation.
                _isSubmitting.value = false
            }
        }
    }

}
