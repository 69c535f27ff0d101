package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.data.sales.TableDiplomatPreselect
import me.jalvavia.data.sales.tableDiplomatPreselect
import me.jalvavia.data.sync.CustomerSearchService
import me.jalvavia.util.buyerIdProblem
import me.jalvavia.util.foreignTinWarning
import me.jalvavia.util.log.FileLogger
import java.math.BigDecimal

/**
 * A null tableMode means a plain sale. Open-order checks and table closing apply only when it is
 * set.
 */
class InvoiceViewModel(
    application: Application,
    private val tableMode: TableModeContext? = null,
) : AndroidViewModel(application) {

    private val customerSearchService = CustomerSearchService(application)

    /**
     * Starts in Loading; clearError does not leave this state.
     */
    private val _uiState = MutableStateFlow<InvoiceUiState>(InvoiceUiState.Loading)

    /** Reset to false whenever new payment details are submitted. */
    private var changeModalConfirmed = false

    /** The payment details from the dialog; its buyer wins over the selected customer on submission. */
    private var pendingPaymentDetails: PaymentDetailsData? = null

    /** The payment of the last attempt — `null` when none; a retry resubmits when it is set. */
    private var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null

    /**
     * The cart lines as the current buyer is billed: for a diplomat every line is moved onto the
     * plain 0% VAT group where possible; for any other buyer the lines are restored to their own
     * VAT group ([DiplomatPricing.restore]).
     */
    private fun cartForCurrentBuyer(lines: List<CartItem>): List<CartItem> {
        // A non-diplomat buyer gets every line restored to its own VAT group, so switching away
        // from a diplomat undoes any earlier move to 0%.
        if (!DiplomatPricing.isDiplomat(_selectedCustomer.value)) return DiplomatPricing.restore(lines)
        val zeroGroup = diplomatZeroVatGroupId()
        if (zeroGroup == null) {
            // No pure-0% group to bill this sale onto — leave the rate alone rather than invent one.
            // [diplomatBillAccepted] stops the sale on the same condition.
            FileLogger.w(
                "InvoiceViewModel",
                "[diplomat] ${lines.size} line(s) put back for a diplomat left at their own rate " +
                    "— the company has no plain 0% VAT group; the sale will stop on them",
            )
            // The lines are returned untouched, not restored or repriced, so the sale reaches
            // diplomatBillAccepted with its lines off the 0% rate.
            return lines
        }
        // A null from applyLine keeps the line unchanged. That line then stays off the diplomat
        // rate and is counted below.
        val repriced = lines.map { DiplomatPricing.applyLine(it, zeroGroup) { groupId -> vatRateOfGroup(groupId) } ?: it }
        // These lines are left at their own rate on purpose; diplomatBillAccepted refuses the sale
        // on the first of them before signing.
        val unknownRate = repriced.count { !DiplomatPricing.isOnDiplomatRate(it) }
        FileLogger.i(
            "InvoiceViewModel",
            "[diplomat] ${lines.size} line(s) put back for a diplomat — on the plain 0% group" +
                if (unknownRate > 0) ", $unknownRate left at their own rate (own VAT rate unknown); the sale will stop on them" else "",
        )
        return repriced
    }

    /**
     * Stops a diplomat bill that still has a line off the 0% rate, before signing: either the
     * line's own VAT rate is unknown, or the company has no plain 0% VAT group.
     *
     * Returns true when the bill may proceed.
     */
    private fun diplomatBillAccepted(buyer: Contact?, cart: List<CartItem>): Boolean {
        if (!DiplomatPricing.isDiplomat(buyer)) return true
        val offRateLine = DiplomatPricing.firstLineOffDiplomatRate(cart) ?: return true
        val hasZeroGroup = diplomatZeroVatGroupId() != null

        // When a zero group exists, the only remaining reason a line is off the 0% rate is that
        // its own VAT rate is unknown.
        val blockedBy = when {
            hasZeroGroup -> "its own VAT rate is unknown"
            else -> "the company has no plain 0% VAT group"
        }
        FileLogger.w("InvoiceViewModel", "[diplomat] sale refused before signing — a line is not on the 0% rate: $blockedBy")
        _uiState.value = InvoiceUiState.Error(
            message = DiplomatPricing.offRateMessage(offRateLine, hasZeroGroup),
        )
        return false
    }

    /**
     * When a reopened table's orders point at one buyer, looks that buyer up and chooses them
     * as the diplomat buyer; otherwise logs why nobody was chosen.
     */
    private fun preselectTableDiplomat(orders: List<InvoiceListResponse>) {
        // The decision uses the buyer id of each order, whether any order carried VAT, and whether
        // a customer is already chosen.
        val action = tableDiplomatPreselect(
            orders.map { it.contact?.id },
            tableOrdersWentWithVat(orders),
            _selectedCustomer.value != null,
        )
        when (action) {
            is TableDiplomatPreselect.Skip -> action.reason?.let {
                FileLogger.i("InvoiceViewModel", "[diplomat] table reopened, its ORDERs name one kupac — not chosen: $it")
            }
            is TableDiplomatPreselect.Resolve -> viewModelScope.launch {
                when (val result = customerSearchService.searchResult(action.buyerId.toString())) {
                    is CustomerSearchService.SearchResult.Success -> {
                        // The id search may return several contacts; only the first diplomat among
                        // them is chosen.
                        val buyer = result.customers.firstOrNull { DiplomatPricing.isDiplomat(it) }
                        if (buyer != null) {
                            FileLogger.i("InvoiceViewModel", "[diplomat] table reopened, buyer chosen from its ORDER: ${buyer.name}")
                            selectCustomer(buyer)
                        } else {
                            FileLogger.w(
                                "InvoiceViewModel",
                                "[diplomat] table ORDER names buyer ${action.buyerId} but no diplomat was found under that id — buyer left empty",
                            )
                        }
                    }
                    CustomerSearchService.SearchResult.TransientFailure ->
                        FileLogger.e(
                            "InvoiceViewModel",
                            "[diplomat] timed out reading buyer ${action.buyerId} for the reopened table — left empty",
                        )
                    // A null result is dropped without a log, and the buyer stays empty.
                    null -> Unit
                }
            }
            else -> Unit
        }
    }

    /** True when any of the table's orders was billed with VAT. */
    private fun tableOrdersWentWithVat(orders: List<InvoiceListResponse>): Boolean =
        orders.any { order ->
            DiplomatPricing.orderWentWithVat(
                order.invoiceLines.orEmpty().map { it.vatRate },
                order.totalVatAmount,
            )
        }

    /** The buyer of the sale being sent: the one from the payment details, else the selected customer. */
    private fun buyerForSubmission(): Contact? =
        pendingPaymentDetails?.customer ?: _selectedCustomer.value

    /**
     * Refuses the sale before signing when the buyer's identification number fails the backend's
     * rule; a foreign buyer identified by a domestic type is only logged. Returns true when the
     * sale may proceed.
     */
    private fun buyerAccepted(buyer: Contact?): Boolean {
        val problem = buyerIdProblem(buyer)
        if (problem == null) {
            if (foreignTinWarning(buyer) != null) {
                FileLogger.w(
                    "InvoiceViewModel",
                    "Sale goes with a buyer saved abroad but identified by ${buyer?.identificationType ?: "no type → PIB"} — warned, not refused",
                )
            }
            return true
        }
        FileLogger.w(
            "InvoiceViewModel",
            "Sale refused before signing: the buyer's identification number fails the backend's rule (${buyer?.identificationType ?: "no type → PIB"})",
        )
        // A missing name yields an empty name inside the quotes of the message.
        val buyerName = buyer?.name?.trim() ?: ""
        _uiState.value = InvoiceUiState.Error(
            message = "Kupac „$buyerName“: $problem. Ispravite podatke partnera ili izaberite drugog kupca.",
        )
        return false
    }

    fun createInvoiceWithDetails(paymentDetailsData: PaymentDetailsData) {
        val invoiceType = _selectedInvoiceType.value
        val paymentMethod = _selectedPaymentMethod.value
        if (invoiceType == null || paymentMethod == null) {
            _uiState.value = InvoiceUiState.Error(message = "Invoice type and payment method must be selected")
            return
        }
        // Both checks run before pendingPaymentDetails is replaced, so a refused sale leaves the
        // earlier details and payment in place.
        if (!buyerAccepted(paymentDetailsData.customer)) return
        if (!diplomatBillAccepted(paymentDetailsData.customer, _cart.value)) return
        pendingPaymentDetails = paymentDetailsData
        // SPLIT with no split items falls back to one payment of the whole fiscal total in the
        // SPLIT type.
        val payments = if (paymentMethod == PaymentMethod.SPLIT && _pendingSplitPaymentItems.value.isNotEmpty()) {
            _pendingSplitPaymentItems.value
        } else {
            listOf(InvoiceRequest.PaymentItem(paymentMethod.apiValue, calculateFiscalTotal()))
        }
        // Set before any refusal below, so retryLastOperation can resubmit this payment after the
        // open orders load.
        pendingPaymentItems = payments
        // A new set of payment details needs the change modal confirmed again.
        changeModalConfirmed = false
        _showPaymentDetailsDialog.value = false
        // The open orders decide between closing the table as a summary and a plain sale, so
        // nothing may branch on them until they have loaded.
        if (refuseUntilOpenOrdersLoaded("NAČIN PLAĆANJA (${payments.joinToString("+") { it.paymentType }})")) return

        // A table with open orders is closed as one summary of them; the cart is not submitted on
        // this path.
        if (tableMode != null && _openOrders.value.isNotEmpty()) {
            // Paying now would bill the open orders and skip the unsent cart items, so the cart
            // must be sent as an ORDER first.
            if (_cart.value.isNotEmpty()) {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[table-pay] NAČIN PLAĆANJA (${payments.joinToString("+") { it.paymentType }}) refused " +
                        "— the table has open orders and the cart has unsent items: ORDER first",
                )
                _uiState.value = InvoiceUiState.Error(
                    message = "Ovaj sto već ima poslate narudžbine, a dodali ste nove stavke koje još nisu poslate. " +
                        "Prvo ih pošaljite dugmetom „ORDER“, pa onda naplatite sve zajedno preko „GOTOVINA“.",
                    isWarning = true,
                )
                return
            }
            closeTableAsSummary(payments)
            return
        }
        if (tableMode != null) {
            FileLogger.i(
                "InvoiceViewModel",
                "[table-pay] NAČIN PLAĆANJA (${payments.joinToString("+") { it.paymentType }}) " +
                    "— the table has no open orders: the cart is paid as a plain sale",
            )
        }
        if (tableMode != null) {
            // Table mode claims the submission flag here, so a second tap while one is in flight
            // is ignored.
            if (!_isSubmitting.compareAndSet(false, true)) {
                FileLogger.w("InvoiceViewModel", "createInvoiceWithDetails IGNORED — submission in progress")
                return
            }
            proceedWithInvoiceCreation()
        } else {
            checkCashDepositBeforeInvoice()
        }
    }

    fun loadCustomers(searchQuery: String = "") {
        // The search runs on the IO dispatcher; its results replace the customer list as a whole.
        viewModelScope.launch(Dispatchers.IO) {
            customerSearchService.search(searchQuery) { customers ->
                _customers.value = customers
            }
        }
    }

    fun clearError() {
        // Only an error is cleared; Loading and Success are left as they are.
        if (_uiState.value is InvoiceUiState.Error) {
            _uiState.value = InvoiceUiState.Success
        }
    }

    fun retryLastOperation() {
        _uiState.value = InvoiceUiState.Success
        // The reread starts but is not awaited; a retry with a pending payment still goes on to
        // resubmit below.
        if (tableMode != null && !_openOrdersLoaded.value) {
            FileLogger.i("InvoiceViewModel", "[table-pay] retry — reading the table's open orders again")
            refreshOpenOrders()
        }
        // A pending payment means the last attempt was a submission; otherwise the failure came
        // from loading, so price lists are read again.
        if (pendingPaymentItems != null) {
            if (!_isSubmitting.compareAndSet(false, true)) {
                FileLogger.w("InvoiceViewModel", "retryLastOperation IGNORED — submission already in progress")
                return
            }
            checkCashDepositBeforeInvoice()
        } else {
            loadPriceLists()
        }
    }

    fun calculateTotalDiscount(): BigDecimal =
        CartCalculator.totalDiscount(_cart.value, _globalDiscountPercent.value)

    /**
     * In table mode, refuses the payment [button] until the table's open orders have loaded,
     * reading them again when the last read failed. Returns true when refused.
     */
    private fun refuseUntilOpenOrdersLoaded(button: String): Boolean {
        // Outside table mode, or once the orders have loaded, payment is never held back here.
        if (tableMode == null || _openOrdersLoaded.value) return false
        val loading = _isLoadingOpenOrders.value
        FileLogger.w(
            "InvoiceViewModel",
            "[table-pay] $button refused — the table's open orders have not loaded yet " +
                if (loading) "(read in flight)" else "(last read failed — reading again)",
        )
        _uiState.value = InvoiceUiState.Error(
            message = if (loading) {
                "Orderi ovog stola se još učitavaju — naplata je moguća čim se učitaju."
            } else {
                "Orderi ovog stola nisu učitani, pa ne znamo da li sto već ima otvoren račun. " +
                    "Učitavaju se ponovo — pokušajte naplatu za trenutak."
            },
            isWarning = true,
        )
        // A read already in flight is not started again; only a failed read is repeated.
        if (!loading) refreshOpenOrders()
        return true
    }

    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())
    val cart: StateFlow<List<CartItem>> = _cart

    // Order-wide discount state
    private val _globalDiscountPercent = MutableStateFlow(0.0)

    // Payment details dialog state
    private val _showPaymentDetailsDialog = MutableStateFlow(false)
    private val _selectedInvoiceType = MutableStateFlow<InvoiceType?>(null)
    private val _selectedPaymentMethod = MutableStateFlow<PaymentMethod?>(null)
    private val _selectedCustomer = MutableStateFlow<Contact?>(null)
    private val _isSubmitting = MutableStateFlow(false)
    private val _pendingSplitPaymentItems = MutableStateFlow<List<InvoiceRequest.PaymentItem>>(emptyList())

    /**
     * The table's open orders — empty for a plain sale. Read by [createInvoiceWithDetails] to
     * close the table as a summary or pay the cart as a plain sale.
     */
    private val _openOrders = MutableStateFlow<List<InvoiceListResponse>>(emptyList())

    /** True while the open orders are being read, so payment says "not yet" instead of "none". */
    private val _isLoadingOpenOrders = MutableStateFlow(false)

    /** True once the last read of the table's orders succeeded. */
    private val _openOrdersLoaded = MutableStateFlow(false)
}
