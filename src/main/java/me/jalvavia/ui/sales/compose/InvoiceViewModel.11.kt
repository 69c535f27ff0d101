package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sales.InvoiceComposition
import me.jalvavia.data.sales.InvoiceRequestBuilder

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)
    private val invoiceRequestBuilder = InvoiceRequestBuilder()

    /**
     * Read once when the view model is created, so a table mode set later in the session is not
     * seen by this instance.
     */
    private val tableMode: TableModeContext? = sessionManager.tableModeContext

    private val _selectedInvoiceType = MutableStateFlow(InvoiceType.SALE)
    private var pendingPaymentDetails: PaymentDetailsData? = null

    private val cart: StateFlow<List<CartItem>> = CartManager.currentCart

    private fun buildInvoiceRequest(
        paymentItems: List<InvoiceRequest.PaymentItem>,
        cart: List<CartItem>,
        globalDiscountPercent: Double
    ): InvoiceRequest {
        val terminalMode = sessionManager.getSelectedTerminal()
        // A missing terminal counts as not fly.
        val isFlyReceipt = terminalMode?.isFlyTerminal == true
        val isTableReceipt = tableMode != null
        val tableId = tableMode?.tableId
        // Table and fly-terminal receipts carry a fresh idempotency key
        val idempotencyKey = if (isTableReceipt || isFlyReceipt) UUID.randomUUID().toString() else null
        // The key is made anew on every call, so building the request twice for the same cart
        // gives two different keys. With no pending payment details, all four pending fields are
        // null.
        val composition = InvoiceComposition(
            cart = cart,
            paymentItems = paymentItems,
            selectedInvoiceType = _selectedInvoiceType.value,
            globalDiscountPercent = globalDiscountPercent,
            buyerCustomer = buyerForSubmission(),
            pendingPaymentDate = pendingPaymentDetails?.paymentDate,
            pendingTaxPeriod = pendingPaymentDetails?.taxPeriod,
            pendingTransactionDate = pendingPaymentDetails?.transactionDate,
            pendingNote = pendingPaymentDetails?.note,
            tableId = tableId,
            tableLabel = tableMode?.tableLabel,
            sectionName = tableMode?.sectionName,
            idempotencyKey = idempotencyKey
        )
        return invoiceRequestBuilder.build(composition)
    }
}
