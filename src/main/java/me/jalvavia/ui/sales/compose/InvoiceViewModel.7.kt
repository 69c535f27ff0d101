package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.repository.CartRepository
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.UnansweredSaleAnswer
import me.jalvavia.util.PosBusinessDay
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val _allProducts: MutableStateFlow<List<Product>>

    internal val _cart: MutableStateFlow<List<CartItem>>

    private val _isCartExpanded: MutableStateFlow<Boolean>

    private val _pendingNewSegment: MutableStateFlow<Boolean>

    internal val _globalDiscountPercent: MutableStateFlow<Double>

    private val _selectedInvoiceType: MutableStateFlow<InvoiceType?>

    private val _selectedPaymentMethod: MutableStateFlow<PaymentMethod?>

    internal val _selectedCustomer: MutableStateFlow<Contact?>

    internal val _isSubmitting: MutableStateFlow<Boolean>

    private var pendingPaymentDetails: PaymentDetailsData? = null

    internal var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    private val _pendingSplitPaymentItems: MutableStateFlow<List<InvoiceRequest.PaymentItem>>

    internal val unknownOutcomeGuard: UnknownOutcomeGuard

    internal val _unknownOutcomePrompt: MutableStateFlow<UnknownOutcomePrompt?>

    internal var unknownOutcomeReplayItems: List<InvoiceRequest.PaymentItem>? = null

    internal var unansweredSale: UnansweredSale? = null

    internal val invoiceSubmissionService: InvoiceSubmissionService

    private val cartRepository: CartRepository

    private val tableMode: TableModeContext?

    private var cartRestorePending: Boolean

    private val _restoredCartAt: MutableStateFlow<String?>

    private val _emptiedCartNotice: MutableStateFlow<EmptiedCartNotice?>

    private var emptiedCart: EmptiedCart? = null

    private var emptiedCartSeq: Long = 0L

    @Volatile
    private var cartBackByUndoAt: Long = 0L

    private val cashDepositCheckService: CashDepositCheckService

    /** Empties the working cart and resets the discount, the selections and any pending payment. */
    fun clearCart() {
        _cart.value = emptyList()
        // Emptying the cart for good: the banner goes with it, and so does any VRATI offer.
        _restoredCartAt.value = null
        forgetEmptiedCart()
        _pendingNewSegment.value = false
        _isCartExpanded.value = false
        _globalDiscountPercent.value = 0.0
        _selectedInvoiceType.value = null
        _selectedPaymentMethod.value = null
        _selectedCustomer.value = null
        pendingPaymentDetails = null
        pendingPaymentItems = null
        _pendingSplitPaymentItems.value = emptyList()
        // At a table the repository is left alone; only the working state is reset.
        if (tableMode == null) cartRepository.clearCart()
    }

    /**
     * Writes the working cart and the discount to the cart repository (bare mode only; a table keeps its own store).
     */
    private fun persistCart() {
        // A changed cart ends the restore banner and any VRATI offer.
        _restoredCartAt.value = null
        forgetEmptiedCart()
        // The banner and VRATI offer are reset in both modes; only the saving is skipped at a
        // table.
        if (tableMode != null) return
        val cart = _cart.value
        // An empty cart removes the saved one rather than saving an empty list.
        if (cart.isEmpty()) cartRepository.clearCart()
        else cartRepository.saveCart(DiplomatPricing.restore(cart), _globalDiscountPercent.value, catalogScopeKey())
    }

    /**
     * Puts the saved cart back once, unless the catalog is reloading or the cart already has items.
     */
    private fun restoreSavedCartOnce(catalogReloading: Boolean) {
        if (!cartRestorePending) return
        // Cleared before any check, so the restore is tried at most once even when it is skipped.
        cartRestorePending = false
        // Restoring against the outgoing catalog would show the wrong prices.
        if (catalogReloading) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] skipped: the catalog is reloading for another cjenovnik")
            return
        }
        // The cart already has items: leave them.
        if (_cart.value.isNotEmpty()) {
            FileLogger.i("InvoiceViewModel", "[cart-restore] skipped: the cart already has items")
            return
        }
        // The saved cart is judged against the current catalog scope and the local time in
        // PosBusinessDay.ME_ZONE.
        when (val decision = CartRestore.decide(
            cartRepository.readSaved(), catalogScopeKey(), LocalDateTime.now(PosBusinessDay.ME_ZONE),
            _allProducts.value,
        )) {
            is CartRestore.Decision.Restore -> {
                // Restored lines are re-priced for the buyer selected now.
                _cart.value = cartForCurrentBuyer(decision.items)
                _globalDiscountPercent.value = decision.globalDiscountPercent
                _restoredCartAt.value = CartRestore.timeLabel(decision.savedAt)
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart-restore] restored ${decision.items.size} line(s)" +
                        (if (decision.rebuilt > 0) " — ${decision.rebuilt} not on the cjenovnik list, rebuilt from the " +
                            "saved cart at their saved price" else "") +
                        (if (decision.dropped > 0) " — ${decision.dropped} could not be rebuilt, left out" else ""),
                )
            }
            is CartRestore.Decision.Skip -> {
                // Some skips keep the saved cart for a later attempt; only those flagged
                // clearSaved delete it.
                if (decision.clearSaved) cartRepository.clearCart()
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart-restore] skipped: ${decision.reason.logText}" +
                        (if (decision.clearSaved) " — saved cart discarded" else ""),
                )
            }
        }
    }

    /**
     * The operator emptied the restored cart by hand (the "Isprazni" on the banner) — offer VRATI for it.
     *
     * The selected customer is kept.
     */
    fun discardRestoredCart() {
        // Refused while a submission holds the cart.
        if (cartFrozenBySubmission("discardRestoredCart")) return
        FileLogger.i("InvoiceViewModel", "[cart-restore] operator emptied the restored cart (Isprazni) — VRATI offered")
        val cart = _cart.value.takeIf { it.isNotEmpty() }
        // Built before clearCart, which resets the discount and the banner stamp that this record
        // keeps.
        val held = cart?.let {
            // Each offer gets a new number, so a dismiss sent for an earlier offer does not match
            // a later one with the same line count.
            emptiedCartSeq++
            EmptiedCart(
                notice = EmptiedCartNotice(emptiedCartSeq, it.size),
                items = it,
                globalDiscountPercent = _globalDiscountPercent.value,
                restoredAt = _restoredCartAt.value,
                // Only bare mode keeps the saved cart's submitted-sale mark; VRATI puts it back.
                submissionInFlight = tableMode == null && cartRepository.isSubmissionInFlight(),
            )
        }
        // clearCart sets the customer to null, so it is read first and put back after.
        val customer = _selectedCustomer.value
        clearCart()             // also forgets any offer already out — one VRATI at a time
        _selectedCustomer.value = customer
        // Offer VRATI only when something was emptied.
        emptiedCart = held
        _emptiedCartNotice.value = held?.notice
    }

    /** Brings the emptied cart back (VRATI), if the cart is still empty and no submission holds it. */
    fun undoEmptiedCart() {
        // With no offer out, VRATI does nothing.
        val held = emptiedCart ?: return
        forgetEmptiedCart()         // the offer is consumed whatever happens below
        if (cartFrozenBySubmission("undoEmptiedCart")) return
        // Items added since the emptying are not overwritten.
        if (_cart.value.isNotEmpty()) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] VRATI ignored — the cart has items again")
            return
        }
        // The lines are re-priced for the buyer selected now.
        _cart.value = cartForCurrentBuyer(held.items)
        // Set before persistCart, which saves the current discount value alongside the cart.
        _globalDiscountPercent.value = held.globalDiscountPercent
        // Wall-clock milliseconds of the undo; @Volatile makes the write visible to other threads.
        cartBackByUndoAt = System.currentTimeMillis()
        persistCart()
        // persistCart wrote the cart again; restore the submitted-sale mark it had when emptied.
        if (held.submissionInFlight) cartRepository.markSubmissionInFlight()
        // persistCart cleared the banner stamp; put the restored one back.
        _restoredCartAt.value = held.restoredAt
        FileLogger.i(
            "InvoiceViewModel",
            "[cart-restore] operator brought the emptied cart back (VRATI)" +
                (if (held.submissionInFlight) " — its submitted-sale mark kept" else ""),
        )
    }

    /** Drops the VRATI offer if [notice] is still the current one. */
    fun dismissEmptiedCart(notice: EmptiedCartNotice) {
        // A newer offer made meanwhile stays.
        if (emptiedCart?.notice == notice) forgetEmptiedCart()
    }

    /**
     * Clears both the held cart and the notice the screen shows, so neither outlives the other.
     */
    private fun forgetEmptiedCart() {
        emptiedCart = null
        _emptiedCartNotice.value = null
    }

    /**
     * Checks the cash deposit once when the page loads, then the certificate expiry.
     * The check itself runs on `Dispatchers.IO`; the screen state is updated on the main thread.
     */
    private fun checkInitialDepositOnPageLoad() {
        // The coroutine starts on IO; the pre-check sync and the outcome run on Main, so the
        // screen state is touched only there.
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { depositPageLoadSync() }
            val outcome = cashDepositCheckService.checkOnPageLoad()
            withContext(Dispatchers.Main) { applyPageLoadOutcome(outcome) }
            // Runs after the deposit outcome is applied, back on the IO dispatcher.
            checkCertificateExpiry()
        }
    }

    /** Operator chose "Otvori račune": the dialog closes. */
    fun onUnknownOutcomeOpenInvoices() {
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Otvori račune")
        closeUnknownOutcomePrompt()
    }

    /**
     * Operator chose "Izdaj ponovo".
     *
     * On the reminder the held pay-tap continues; otherwise the unanswered sale is sent again with its recorded payments.
     */
    fun onUnknownOutcomeReissue() {
        val prompt = _unknownOutcomePrompt.value ?: return

        // A reminder's pay-tap already holds isSubmitting (closeUnknownOutcomePrompt releases it
        // for reminders), so no claim is made here.
        if (prompt.isReminder) {
            FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Izdaj ponovo (continuing the held pay-tap)")
            stopUnansweredLookup()
            // The prompt is cleared directly, not through closeUnknownOutcomePrompt, which would
            // drop pendingPaymentItems and release the submit lock the held pay-tap still needs.
            _unknownOutcomePrompt.value = null
            disarmUnansweredSale()
            proceedWithInvoiceCreation()
            return
        }
        // The payments recorded for the unanswered attempt are the ones sent again.
        val items = unknownOutcomeReplayItems ?: run {
            FileLogger.w("InvoiceViewModel", "[unknown-outcome] Izdaj ponovo with no unanswered payments on record — closing the dialog")
            closeUnknownOutcomePrompt()
            return
        }
        // Claim isSubmitting atomically — never piling a resend onto a submission already in flight.
        if (!_isSubmitting.compareAndSet(expect = false, update = true)) {
            FileLogger.w("InvoiceViewModel", "[unknown-outcome] Izdaj ponovo IGNORED — submission still in progress")
            return
        }
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Izdaj ponovo (re-sending the unanswered sale)")
        stopUnansweredLookup()
        // The prompt, the replay items and the guard are all cleared before the resend, so a
        // failure from it starts from a fresh state.
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        disarmUnansweredSale()
        // The resend uses these recorded payments, not what is on screen now.
        pendingPaymentItems = items
        if (tableMode != null) {
            proceedWithInvoiceCreation()
        } else {
            // Bare mode goes through the cash-deposit check first.
            checkCashDepositBeforeInvoice()
        }
    }

    /** Operator chose "Zatvori": the dialog closes. */
    fun onUnknownOutcomeDismiss() {
        FileLogger.i("InvoiceViewModel", "[unknown-outcome] operator chose: Zatvori")
        closeUnknownOutcomePrompt()
    }

    /**
     * Closes the unknown-outcome dialog and stops asking pos-be about the unanswered sale.
     */
    private fun closeUnknownOutcomePrompt() {
        // Nothing to do when no dialog is open, so repeated calls are harmless.
        val prompt = _unknownOutcomePrompt.value ?: return
        stopUnansweredLookup()
        _unknownOutcomePrompt.value = null
        unknownOutcomeReplayItems = null
        // A reminder holds a pay-tap: drop its payments and release the submit lock.
        if (prompt.isReminder) {
            pendingPaymentItems = null
            _isSubmitting.value = false
        }
    }

    /**
     * Asks pos-be whether the unanswered sale was issued after all; if so, completes it as a normal sale and returns true,
     * so no dialog is shown.
     *
     * Returns false when pos-be is not asked or has no issued sale under the sale's key.
     */
    private suspend fun completedBeforeDialog(sale: UnansweredSale): Boolean {
        if (!invoiceSubmissionService.asksAboutUnansweredSales()) {
            FileLogger.i(
                "InvoiceViewModel",
                "[unknown-outcome] not asking pos-be about the unanswered sale — OFFLINE module on, the dialog as before " +
                    "(key=${sale.key})",
            )
            return false
        }
        // Waits up to six seconds for pos-be's answer.
        return when (val answer = lookUpUnansweredWithin(sale, 6000L)) {
            is UnansweredSaleAnswer.Found -> {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[unknown-outcome] pos-be found the unanswered sale (${answer.response.invoiceNumber}) — completing it " +
                        "as a normal sale, no dialog (key=${sale.key})",
                )
                invoiceSubmissionService.onUnansweredSaleFound(sale.request, answer.response)
                // Only the guard armed for this cart signature is disarmed.
                unknownOutcomeGuard.disarmFor(sale.cartSignature)
                // A newer unanswered sale for another cart is kept.
                if (unansweredSale?.cartSignature == sale.cartSignature) unansweredSale = null
                // Null line or payment lists are passed on as empty lists.
                onSubmissionSuccess(answer.response, sale.request.lineItems.orEmpty(), sale.request.paymentItems.orEmpty())
                true
            }
            else -> {
                FileLogger.w(
                    "InvoiceViewModel",
                    "[unknown-outcome] pos-be has no issued sale under the unanswered key (${answer.describe()}) — showing " +
                        "the dialog, asking again while it is open (key=${sale.key})",
                )
                // Any answer other than Found, including a timeout, leads to the dialog.
                false
            }
        }
    }

    /**
     * Shows the reminder for a cart whose last attempt got no answer and was paid again; the sale is held.
     */
    internal fun showUnknownOutcomeReminder(armed: UnknownOutcomeGuard.Armed, lookup: UnansweredSaleAnswer?) {
        FileLogger.w(
            "InvoiceViewModel",
            "[unknown-outcome] the cart whose last attempt got no answer was paid again — reminder shown, sale held " +
                "(amount=${armed.amount}, unansweredAt=${armed.attemptedAt}, lookup=${lookup?.describe() ?: "not asked"})",
        )
        // The third argument marks this prompt as a reminder, which changes what Izdaj ponovo and
        // closing do.
        _unknownOutcomePrompt.value = UnknownOutcomePrompt(
            armed.amount,
            armed.attemptedAt,
            true,
            canOpenInvoices(),
        )
        // Keep asking pos-be about the unanswered sale while the reminder is open.
        startUnansweredLookup()
    }

    /**
     * Forgets the unanswered attempt: disarms the guard and drops the recorded sale.
     */
    private fun disarmUnansweredSale() {
        unknownOutcomeGuard.disarm()
        unansweredSale = null
    }
}
