package me.jalvavia.ui.sales.compose

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.UnansweredSaleAnswer
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager: SessionManager
    private val invoiceSubmissionService: InvoiceSubmissionService

    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())

    private val _globalDiscountPercent = MutableStateFlow(0.0)

    private val _isSubmitting = MutableStateFlow(false)

    /** The unknown-outcome dialog, or null while it is closed. */
    private val _unknownOutcomePrompt = MutableStateFlow<UnknownOutcomePrompt?>(null)

    /** The payment lines of the current unknown-outcome hold, kept after the dialog is dismissed. */
    private var unknownOutcomeReplayItems: List<InvoiceRequest.PaymentItem>? = null

    private var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    private var unansweredSale: UnansweredSale? = null

    private var unansweredLookupJob: Job? = null

    private fun stopUnansweredLookup() {
        unansweredLookupJob?.cancel()
        unansweredLookupJob = null
    }

    /**
     * Asks the server about [sale], asking again every 1.5 s while the answer is worth asking
     * again and the next try still fits in [windowMillis].
     */
    private suspend fun lookUpUnansweredWithin(
        sale: UnansweredSale,
        windowMillis: Long,
    ): UnansweredSaleAnswer {
        val deadline = windowMillis + SystemClock.elapsedRealtime()
        var answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
        // Asks again only if a 1.5 s wait still ends before the deadline, ignoring the time the
        // calls take. With windowMillis 4000 it asks at about 0, 1.5 and 3 s, then stops because
        // 4.5 s is past 4 s.
        while (answer.worthAskingAgain && SystemClock.elapsedRealtime() + 1500L < deadline) {
            delay(1500L)
            answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
        }
        return answer
    }

    fun startUnansweredLookup() {
        val sale = unansweredSale ?: return
        if (!invoiceSubmissionService.asksAboutUnansweredSales()) return
        // Cancels any earlier lookup so only one job asks about the held sale.
        stopUnansweredLookup()
        unansweredLookupJob = viewModelScope.launch(Dispatchers.IO) {
            val deadline = SystemClock.elapsedRealtime() + 120000L
            var lastAnswer: UnansweredSaleAnswer? = null
            var completedWhileOpen = false
            try {
                var found: UnansweredSaleAnswer.Found? = null
                while (SystemClock.elapsedRealtime() < deadline) {
                    // The first ask comes 4 s after the start. The deadline is checked before each
                    // wait, so the last ask can land up to one wait and one call after 120 s.
                    delay(4000L)
                    val answer = invoiceSubmissionService.lookUpUnansweredSale(sale.key)
                    lastAnswer = answer
                    if (answer is UnansweredSaleAnswer.Found) {
                        found = answer
                        break
                    }
                }
                // Null when the window ran out without a Found answer. Then nothing completes and
                // the dialog stays open.
                found?.let { answer ->
                    invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                    // Set only when the dialog was closed, so the finally block skips the "stopped
                    // asking" log.
                    completedWhileOpen = withContext(Dispatchers.Main) {
                        completeFromOpenDialog(sale, answer.response)
                    }
                }
            } finally {
                // Logged however the lookup ends, cancellation and errors included.
                if (!completedWhileOpen) {
                    val answered = lastAnswer?.describe() ?: "none yet"
                    FileLogger.i(
                        "InvoiceViewModel",
                        "[unknown-outcome] stopped asking pos-be while the dialog was open " +
                            "(last answer: $answered, key=${sale.key})",
                    )
                }
            }
        }
    }

    /**
     * Completes a sale that a background lookup found while the unknown-outcome dialog is open,
     * but only if the dialog is still about this very sale and the cart still matches it.
     *
     * @return whether the dialog was closed and the sale completed.
     */
    suspend fun completeFromOpenDialog(
        sale: UnansweredSale,
        response: InvoiceResponse,
    ): Boolean {
        val prompt = _unknownOutcomePrompt.value ?: return false
        // Compared by identity, so a newer hold with equal content still counts as a different
        // sale.
        if (unansweredSale !== sale) return false
        // The cart or the global discount may have changed since the sale was held. A mismatch
        // leaves the dialog open.
        if (cartSignature(_cart.value, _globalDiscountPercent.value) != sale.cartSignature) {
            FileLogger.w(
                "InvoiceViewModel",
                "[unknown-outcome] pos-be found the unanswered sale (${response.invoiceNumber}) " +
                    "but the cart is no longer that sale — leaving the dialog (key=${sale.key})",
            )
            return false
        }
        FileLogger.i(
            "InvoiceViewModel",
            "[unknown-outcome] pos-be found the unanswered sale (${response.invoiceNumber}) " +
                "while the dialog was open — closing it and completing the sale " +
                "(key=${sale.key}, reminder=${prompt.isReminder})",
        )
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        // Cleared but not cancelled: when the lookup calls this, it runs inside that job, so
        // cancelling the job would stop the completion below.
        unansweredLookupJob = null
        completeUnansweredSale(sale, response, releaseHeldTap = prompt.isReminder)
        return true
    }

    /**
     * Completes the held sale like a successful submission. When [releaseHeldTap] is true the
     * held payment lines are dropped and the submitting flag is cleared as well.
     */
    suspend fun completeUnansweredSale(
        sale: UnansweredSale,
        response: InvoiceResponse,
        releaseHeldTap: Boolean,
    ) {
        disarmUnansweredSale()
        onSubmissionSuccess(
            response,
            sale.request.lineItems ?: emptyList(),
            sale.request.paymentItems ?: emptyList(),
        )
        // Without a release the held tap keeps the submit locked.
        if (releaseHeldTap) {
            pendingPaymentItems = null
            _isSubmitting.value = false
        }
    }

    /**
     * Whether the session may open invoices: allowed unless the navigation settings deny admin
     * access or switch the invoices page off. Missing settings allow it.
     */
    private fun canOpenInvoices(): Boolean {
        val tenant = sessionManager.getNavigationSettings() ?: return true
        // A missing access block or admin flag counts as granted. Only an explicit false denies.
        val grantedAdmin = tenant.access?.admin != false
        val pages = tenant.adminPages
        // A missing page list or a null racuni entry keeps the invoices page on.
        val openInvoices = grantedAdmin && (pages == null || pages.racuni != false)
        return openInvoices
    }

}
