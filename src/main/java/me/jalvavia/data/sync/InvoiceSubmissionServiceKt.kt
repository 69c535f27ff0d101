@file:JvmName("InvoiceSubmissionServiceKt")

package me.jalvavia.data.sync

import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.invoice.InvoiceRequest

// Copies the request fields that are not part of the signed fiscal payload
fun OfflineInvoice.withUnsignedRequestFields(request: InvoiceRequest): OfflineInvoice = copy(
    customerSecondaryVatNumber = request.customerSecondaryVatNumber,
    customerPostalCode = request.customerPostalCode,
    contactId = request.contactId,
    tableId = request.tableId,
)

// True for invoice kinds or targets that must not be handled as a plain offline sale
fun isRoutedOrOnlineOnlyRequest(request: InvoiceRequest): Boolean =
    request.invType == "SUMMARY"
        || request.invType == "CORRECTIVE"
        || request.invType == "CREDIT_NOTE"
        || request.targetKind != null
        || request.paymentItems?.any { it.type == "ORDER" } == true

/** Payment types of a cash (gotovinski) fiscal invoice; any other makes it NONCASH. */
internal val CASH_PAYMENT_TYPES = setOf("BANKNOTE", "CARD", "ORDER", "ADVANCE", "SVOUCHER", "OTHER-CASH")
