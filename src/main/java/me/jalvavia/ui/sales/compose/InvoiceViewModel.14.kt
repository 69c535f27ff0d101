package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(
    application: Application,
    private val sessionManager: SessionManager,
    private val offlineDataStore: OfflineDataStore,
    private val cashDepositCheckService: CashDepositCheckService,
    private val tableMode: TableModeContext?,
) : AndroidViewModel(application) {

    /** The cart. */
    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())

    // Single source of truth for the invoice screen.
    private val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.Loading)

    // Payment method dialog
    private val _showPaymentMethodDialog = MutableStateFlow(false)
    val showPaymentMethodDialog: StateFlow<Boolean> = _showPaymentMethodDialog.asStateFlow()

    // Payment details dialog
    private val _showPaymentDetailsDialog = MutableStateFlow(false)
    val showPaymentDetailsDialog: StateFlow<Boolean> = _showPaymentDetailsDialog.asStateFlow()

    // Customer selection dialog
    private val _showCustomerSelectionDialog = MutableStateFlow(false)
    val showCustomerSelectionDialog: StateFlow<Boolean> = _showCustomerSelectionDialog.asStateFlow()

    // Selected payment method for pending invoice
    private val _selectedInvoiceType = MutableStateFlow(InvoiceType.CASH)
    private val _selectedPaymentMethod = MutableStateFlow(PaymentMethod.CASH)

    // Selected customer for invoice (null = walk-in customer)
    private val _selectedCustomer = MutableStateFlow<Contact?>(null)

    // Cash deposit dialogs
    private val _showCashDepositDialog = MutableStateFlow(false)
    val showCashDepositDialog: StateFlow<Boolean> = _showCashDepositDialog.asStateFlow()

    // The change to hand back, or null while the change modal is closed
    private val _showChangeModal = MutableStateFlow<BigDecimal?>(null)

    // Set while a sale is being submitted
    private val _isSubmitting = MutableStateFlow(false)

    // Error handling has no StateFlow of its own: it is the InvoiceUiState.Error branch of _uiState.

    // Invoice success state - holds the fiscal receipt from the last successful submission
    private val _invoiceSuccess = MutableStateFlow<Receipt?>(null)

    // Store last successful invoice items
    private val _invoiceLineItems = MutableStateFlow<List<InvoiceRequest.LineItem>>(emptyList())
    private val _invoicePaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())
    private val _invoiceCustomer = MutableStateFlow<Contact?>(null)
    private val _invoiceNote = MutableStateFlow<String?>(null)

    // Split payment items waiting for the invoice
    private val _pendingSplitPaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())

    // Open orders of the current table
    private val _openOrders = MutableStateFlow<List<InvoiceListResponse>>(emptyList())

    // Payment items waiting on the deposit or change dialog
    private var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    // Track if change modal was confirmed
    private var changeModalConfirmed = false

    /**
     * Cleanup handler for submission failures. Reports the failure to Bugsnag with the full JSON
     * request (when available) as metadata, then shows the error.
     */
    private suspend fun handleSubmissionException(e: Exception, request: InvoiceRequest?) {
        // A request that cannot be serialized still gets reported, with the serialization error in
        // its place. A null request is reported as not built.
        val requestJson = try {
            request?.let { Gson().toJson(it) } ?: "request not built"
        } catch (ser: Exception) {
            "Failed to serialize request: ${ser.message}"
        }

        // Parse exception using centralized error handler
        val networkError = NetworkErrorHandler.parseException(e)

        // Send to Bugsnag with categorized error details, including the request JSON
        Bugsnag.notify(e) { event ->
            event.addMetadata("invoice", "action", "submit:throw")
            event.addMetadata("invoice", "terminalId", sessionManager.getTerminalId())
            event.addMetadata("invoice", "businessUnitId", sessionManager.getBusinessUnitId())
            event.addMetadata("invoice", "request", requestJson)
            event.addMetadata("invoice", "errorType", networkError.errorType.name)
            event.addMetadata("invoice", "isRetryable", networkError.isRetryable)
            event.addMetadata("invoice", "technicalMessage", networkError.technicalMessage)
            // Returning true lets Bugsnag send the event.
            true
        }

        // Convert to InvoiceUiState.Error with the user-friendly message
        withContext(Dispatchers.Main) {
            _uiState.value = InvoiceUiState.Error(networkError.userMessage, networkError.isRetryable)
        }
    }

    /**
     * Show the cash deposit dialog
     */
    fun showCashDepositDialog() {
        _showCashDepositDialog.value = true
    }

    fun hideCashDepositDialog() {
        _showCashDepositDialog.value = false
        // Closing the deposit dialog abandons the waiting payment items and ends the submitting
        // state; the cart is not touched.
        pendingPaymentItems = null
        _isSubmitting.value = false
    }

    /**
     * The cashier backed out at the deposit gate before any receipt was signed; the cart is kept.
     */
    fun cancelSaleAtDepositGate() {
        FileLogger.i(
            "InvoiceViewModel",
            "[deposit] sale cancelled at the deposit gate (\u201eOdustani od prodaje\u201c) \u2014 nothing signed, cart kept"
        )
        // Only the dialog state is cleared here, so the cart stays as it was.
        hideCashDepositDialog()
    }

    fun confirmChangeModal() {
        // With no change modal open there is nothing to confirm, so a repeated tap does nothing.
        val amount = _showChangeModal.value ?: return
        amount.let { _showChangeModal.value = null }
        // Mark as confirmed
        changeModalConfirmed = true
        // If this was part of an invoice flow, proceed with final invoice creation
        if (pendingPaymentItems != null) {
            proceedWithInvoiceCreation()
        }
    }

    fun hideChangeModal() {
        // Dismissing drops the pending payment items and the confirmation, so the waiting sale
        // does not go on, and submitting is allowed again.
        _showChangeModal.value = null
        pendingPaymentItems = null
        changeModalConfirmed = false
        _isSubmitting.value = false
    }

    /**
     * Guards [registerCashDeposit] against re-entry, so a double tap cannot register the
     * deposit twice.
     */
    private val isRegisteringDeposit = AtomicBoolean(false)

    /**
     * Register the cash deposit with [CashDepositCheckService] and hand the outcome to the
     * screen on the main thread.
     */
    fun registerCashDeposit(amount: BigDecimal) {
        // Only the caller that flips false to true goes on; any other call while a registration
        // runs returns at once.
        if (!isRegisteringDeposit.compareAndSet(false, true)) {
            FileLogger.w(
                "InvoiceViewModel",
                "registerCashDeposit ignored \u2014 a registration is already in progress"
            )
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Runs on the main thread before the service call starts.
                withContext(Dispatchers.Main) { prepareCashDeposit() }
                val outcome = cashDepositCheckService.register(amount)
                withContext(Dispatchers.Main) { handleDepositOutcome(outcome) }
            } finally {
                // Reset in `finally`, so a failed or cancelled registration does not block later
                // ones.
                isRegisteringDeposit.set(false)
            }
        }
    }

    /** Clears the state kept from the last successful invoice. */
    fun clearInvoiceSuccess() {
        _invoiceSuccess.value = null
        _invoiceLineItems.value = emptyList()
        _invoicePaymentItems.value = emptyList()
        _invoiceCustomer.value = null
        _invoiceNote.value = null
        _pendingSplitPaymentItems.value = emptyList()
        // Reset together with the stored invoice, so the next sale starts with the change modal
        // unconfirmed.
        changeModalConfirmed = false
    }

    /**
     * Step 1: Show payment method dialog; an empty cart shows an error instead.
     */
    fun showPaymentMethodDialog() {
        // An empty cart never opens the method dialog; the error goes into `_uiState` instead.
        if (_cart.value.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            return
        }
        _showPaymentMethodDialog.value = true
    }

    /**
     * Step 2: User selected payment method, show details dialog.
     */
    fun confirmPaymentMethod(invoiceType: InvoiceType, paymentMethod: PaymentMethod) {
        _selectedInvoiceType.value = invoiceType
        _selectedPaymentMethod.value = paymentMethod
        // The method dialog closes before the details dialog opens, so the two are never shown
        // together.
        _showPaymentMethodDialog.value = false
        _showPaymentDetailsDialog.value = true
    }

    fun showPaymentDetailsDialog() {
        _showPaymentDetailsDialog.value = true
    }

    /**
     * Store the split payment items for the pending invoice
     */
    fun setSplitPaymentItems(items: List<InvoiceRequest.PaymentItem>) {
        _pendingSplitPaymentItems.value = items
    }

    /**
     * Show customer selection dialog
     */
    fun showCustomerSelectionDialog() {
        _showCustomerSelectionDialog.value = true
    }

    /**
     * Select a customer for the invoice.
     */
    fun selectCustomer(customer: Contact) {
        // The dialog closes even when the reprice is refused; the error state then explains why.
        _showCustomerSelectionDialog.value = false
        // Reprice FIRST, choose the buyer second: the re-priced cart must never travel with a pointer
        // to a customer the diplomat rule refused — see [repriceForBuyer].
        if (!repriceForBuyer(customer)) return
        _selectedCustomer.value = customer
    }

    // The VAT group diplomat lines are put on: the session's zero-VAT group, else the first
    // 0% group without an exemption code. Null when there is no such group.
    private fun diplomatZeroVatGroupId(): Int? =
        sessionManager.zeroVatGroupId
            ?: offlineDataStore.getVatGroups().find {
                // `percentage` is a string; a value that does not parse is skipped. `signum`
                // treats "0", "0.0" and "0.00" alike, where `BigDecimal.equals` would not.
                val pct = it.percentage.toBigDecimalOrNull()
                pct?.signum() == 0 && it.exemptionCode.isNullOrBlank()
            }?.id

    /**
     * Clear selected customer (back to walk-in). The diplomat pricing is unwound first; if that
     * is refused, the buyer stays selected.
     */
    fun clearSelectedCustomer() {
        // The pricing is unwound first. If that is refused, the current buyer stays selected.
        if (!repriceForBuyer(null)) return
        _selectedCustomer.value = null
    }

    /**
     * Make the cart agree with the buyer about to be attached. Runs before the buyer is set;
     * returns false when the cart cannot be repriced, and the caller then keeps the previous buyer.
     */
    private fun repriceForBuyer(buyer: Contact?): Boolean {
        val cart = _cart.value
        if (!DiplomatPricing.isDiplomat(buyer)) {
            // Not a diplomat: lines still on the diplomat rate go back to their own group and price.
            val repriced = cart.count(DiplomatPricing::isOnDiplomatRate)
            // No line to restore and no diplomat was chosen before, so nothing changes and nothing
            // is logged. If the previous buyer was a diplomat, the removal is logged even with 0
            // lines.
            if (repriced == 0 && !DiplomatPricing.isDiplomat(_selectedCustomer.value)) return true
            if (repriced > 0) {
                // When this holds, the cart is left on the diplomat rate and false makes the
                // caller keep the diplomat as the buyer.
                if (cartFrozenBySubmission("diplomat-restore")) return false
                _cart.value = DiplomatPricing.restore(cart)
            }
            FileLogger.i(
                "InvoiceViewModel",
                "[diplomat] diplomat removed (${if (buyer == null) "no buyer" else "a buyer without a tax card"}) \u2014 " +
                    "$repriced line(s) back on their own VAT group and price"
            )
            // Returns true even when no line changed, so the buyer is always allowed to become a
            // non-diplomat here.
            return true
        }
        // TABLE: a diplomat can no longer be chosen once the table's orders went out with VAT.
        if (tableMode != null && tableOrdersWentWithVat(_openOrders.value)) {
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] refused on the table \u2014 its ORDERs already went at full VAT (Q2 A)"
            )
            _uiState.value = InvoiceUiState.Error(
                "Diplomata se bira prije prve porud\u017ebine \u2014 porud\u017ebine ovog stola su ve\u0107 fiskalizovane sa PDV-om. Stornirajte ih i po\u0161aljite ponovo uz diplomatu."
            )
            return false
        }
        val zeroVatGroupId = diplomatZeroVatGroupId()
        // Only the `Applied` branch changes the cart. `NoZeroGroup` and `UnknownRate` leave it as
        // it was and return false.
        when (val switch = DiplomatPricing.apply(cart, zeroVatGroupId, ::lineOwnVatRate)) {
            is DiplomatPricing.Switch.NoZeroGroup -> {
                FileLogger.w("InvoiceViewModel", "[diplomat] refused \u2014 the company has no plain 0% VAT group")
                _uiState.value = InvoiceUiState.Error("Za prodaju diplomati potrebna je PDV grupa 0% bez oslobo\u0111enja.")
                return false
            }
            is DiplomatPricing.Switch.UnknownRate -> {
                // Fail closed: a line whose own rate is unknown is not repriced.
                FileLogger.w("InvoiceViewModel", "[diplomat] refused \u2014 a line's own VAT rate is unknown, nothing repriced")
                _uiState.value = InvoiceUiState.Error(DiplomatPricing.unknownRateMessage(switch.line))
                return false
            }
            is DiplomatPricing.Switch.Applied -> {
                // Only a real change to the cart is written. When every line already sits on the
                // diplomat rate, `apply` returns an equal cart, and the buyer is accepted without
                // the frozen-cart check.
                if (switch.cart != cart) {
                    if (cartFrozenBySubmission("diplomat-apply")) return false
                    _cart.value = switch.cart
                }
                // Counted on the cart as it was before the switch, so this is the number of lines
                // moved to the zero-VAT group just now. Lines already on it are not counted.
                val flipped = cart.count { !DiplomatPricing.isOnDiplomatRate(it) }
                FileLogger.i(
                    "InvoiceViewModel",
                    "[diplomat] buyer with a tax card chosen \u2014 the bill is on the plain 0% group " +
                        "(${cart.size} line(s), $flipped repriced now, VAT taken out)"
                )
                return true
            }
        }
    }

    /**
     * A line's own VAT rate, read from its product.
     */
    private fun lineOwnVatRate(line: CartItem): BigDecimal = productVatRate(line.product)

    /**
     * While a diplomat is the buyer, puts a newly added line on the zero-VAT group. When that is
     * impossible the line keeps its own rate and the reason is shown.
     */
    private fun diplomatLine(line: CartItem): CartItem {
        if (!DiplomatPricing.isDiplomat(_selectedCustomer.value)) return line
        val zeroVatGroupId = diplomatZeroVatGroupId()
        // Null either because there is no zero-VAT group or because `applyLine` gave up. The check
        // on `zeroVatGroupId` below tells the two apart.
        val repriced = zeroVatGroupId?.let { DiplomatPricing.applyLine(line, it, ::lineOwnVatRate) }
        if (repriced == null) {
            val reason = if (zeroVatGroupId == null) "the company has no plain 0% VAT group" else "its own VAT rate is unknown"
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] added line left at its own rate \u2014 $reason; the sale will stop on it"
            )
            _uiState.value = InvoiceUiState.Error(DiplomatPricing.offRateMessage(line, zeroVatGroupId != null))
            // The unchanged line is still returned, so it is added at its own rate.
            return line
        }
        return repriced
    }
}
