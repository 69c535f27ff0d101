package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Time in milliseconds, compared against System.currentTimeMillis(). At 0 the one-second
     * window has long passed, so no tap is ignored. The field is volatile so a write from another
     * thread is seen by the check.
     */
    @Volatile
    private var cartBackByUndoAt: Long = 0L
    private var changeModalConfirmed: Boolean = false
    private var pendingCustomer: Contact? = null
    private var pendingInvoiceType: InvoiceType? = null
    private var pendingNote: String? = null
    private var pendingPaymentDate: LocalDate? = null
    private var pendingPaymentDetails: PaymentDetailsData? = null
    private var pendingPaymentItems: List<InvoiceRequest.PaymentItem>? = null
    private var pendingTaxPeriod: YearMonth? = null
    private var pendingTransactionDate: LocalDate? = null
    private val cashDepositCheckService: CashDepositCheckService
    private val tableMode: TableModeContext?
    private val _uiState: MutableStateFlow<InvoiceUiState>
    private val _cart: MutableStateFlow<List<CartItem>>
    val cart: StateFlow<List<CartItem>>
    private val _selectedInvoiceType: MutableStateFlow<InvoiceType>
    private val _selectedCustomer: MutableStateFlow<Contact>
    private val _isSubmitting: MutableStateFlow<Boolean>
    private val _openOrders: MutableStateFlow<List<InvoiceListResponse>>

    fun cartSignature(cart: List<CartItem>, globalDiscountPercent: Double): String =
        UnknownOutcomeGuard.signature(
            cart.map { UnknownOutcomeGuard.SignatureLine(it.product.id, it.quantity.toBigDecimal(), it.unitPrice, it.discountPercent, it.vatGroupId) },
            globalDiscountPercent
        )

    /**
     * A plain sale is any invoice that is not a proforma, summary, corrective or credit note
     * and does not settle an ORDER payment item.
     */
    private fun isPlainSale(request: InvoiceRequest): Boolean {
        // A null invType is not in the set, so it counts as a plain sale.
        if (request.invType in setOf("PROFORMA", "SUMMARY", "CORRECTIVE", "CREDIT_NOTE")) return false
        // A null paymentItems is treated as empty, which counts as plain.
        return (request.paymentItems ?: emptyList()).none { it.type == "ORDER" }
    }

    /**
     * True when the selected invoice type is not a proforma and none of the payment items
     * settles an ORDER.
     */
    private fun isPlainSaleAttempt(paymentItems: List<InvoiceRequest.PaymentItem>): Boolean =
        _selectedInvoiceType.value != InvoiceType.PROFORMA &&
            paymentItems.none { it.type == "ORDER" }

    fun createInvoice(
        paymentItems: List<InvoiceRequest.PaymentItem>,
        pendingInvoiceType: InvoiceType? = null,
        pendingCustomer: Contact? = null,
        pendingNote: String? = null,
        pendingPaymentDate: LocalDate? = null,
        pendingTransactionDate: LocalDate? = null,
        pendingTaxPeriod: YearMonth? = null
    ) {
        // Ignore a payment tap that lands right after the cart was restored by VRATI.
        if (System.currentTimeMillis() - cartBackByUndoAt < 1_000L) {
            FileLogger.w("InvoiceViewModel", "[cart-restore] payment tap within 1000ms of VRATI ignored")
            return
        }
        // This has to run before _openOrders is read, because the table branch below depends on
        // whether open orders exist.
        if (refuseUntilOpenOrdersLoaded("quick pay (${paymentItems.joinToString("+") { "${it.type}" }})")) return
        val tableActive = tableMode
        val hasOpenTableOrders = _openOrders.value.isNotEmpty()
        // This branch returns before the buyer checks and the double-tap guard run.
        if (tableActive != null && hasOpenTableOrders) {
            // With open orders on the table, quick pay settles only what was already ordered;
            // unsent cart items have to be sent with ORDER first.
            if (_cart.value.isNotEmpty()) {
                FileLogger.i("InvoiceViewModel", "[table-pay] quick pay " +
                    "(${paymentItems.joinToString("+") { "${it.type}" }}) " +
                    "refused — the table has open orders and the cart has unsent items: ORDER first")
                _uiState.value = InvoiceUiState.Error(
                    "Ovaj sto već ima poslate narudžbine, a dodali ste nove stavke koje još nisu " +
                        "poslate. Prvo ih pošaljite dugmetom „ORDER“, pa onda naplatite sve zajedno " +
                        "preko „GOTOVINA“.",
                    false,
                    true
                )
                return
            }
            closeTableAsSummary(paymentItems)
            return
        }
        if (tableActive != null) {
            FileLogger.i("InvoiceViewModel", "[table-pay] quick pay " +
                "(${paymentItems.joinToString("+") { "${it.type}" }}) — the table " +
                "has no open orders: the cart is paid as a plain sale")
        }
        // Quick pay sets no payment details, so this drops any left over from an earlier attempt.
        pendingPaymentDetails = null
        if (!buyerAccepted(_selectedCustomer.value)) return
        if (!diplomatBillAccepted(_selectedCustomer.value, _cart.value)) return
        // Double-tap guard: reject a second entry while a submission is already in flight.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w("InvoiceViewModel", "createInvoice IGNORED — submission already in progress (double-tap guard)")
            return
        }
        // These are stored only after the guard passes, so a rejected second tap never overwrites
        // the values of the submission already in flight.
        pendingPaymentItems = paymentItems
        // Each new attempt has to confirm the change modal again.
        changeModalConfirmed = false
        this.pendingInvoiceType = pendingInvoiceType
        this.pendingCustomer = pendingCustomer
        this.pendingNote = pendingNote
        this.pendingPaymentDate = pendingPaymentDate
        this.pendingTransactionDate = pendingTransactionDate
        this.pendingTaxPeriod = pendingTaxPeriod

        // This is checked after the flag is raised, so this branch has to clear the flag itself.
        if (_cart.value.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna")
            _isSubmitting.value = false
            return
        }

        // Table sales skip the cash-deposit check.
        if (tableMode != null) {
            proceedWithInvoiceCreation()
        } else {
            checkCashDepositBeforeInvoice()
        }
    }

    /**
     * Checks the cash-deposit balance off the main thread, then hands the outcome back on the
     * main thread.
     */
    private fun checkCashDepositBeforeInvoice() {
        viewModelScope.launch(Dispatchers.IO) {
            // The UI refresh runs on Main before the check, and the check itself stays on IO.
            withContext(Dispatchers.Main) { refreshCashDepositUi() }

            val outcome = cashDepositCheckService.check()
            withContext(Dispatchers.Main) {
                presentDepositOutcome(outcome)
            }
        }
    }

}
