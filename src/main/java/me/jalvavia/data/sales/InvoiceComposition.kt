package me.jalvavia.data.sales

import java.time.LocalDate
import java.time.YearMonth
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.invoice.InvoiceRequest

/** Pure description of one fiscal document. */
data class InvoiceComposition(
    val cart: List<CartItem>,
    val payments: List<InvoiceRequest.PaymentItem>,
    val invoiceType: InvoiceType?,
    val globalDiscountPercent: Double,
    val customer: Contact? = null,
    val paymentDate: LocalDate? = null,
    val taxPeriod: YearMonth? = null,
    val transactionDate: LocalDate? = null,
    val note: String? = null,
    val tableId: Int? = null,
    val tableName: String? = null,
    val sectionName: String? = null,
    val routingIdempotencyKey: String? = null,
)
