package me.jalvavia.data.sales

import java.io.Serializable
import java.math.BigDecimal

import me.jalvavia.data.model.invoice.FullInvoice
import me.jalvavia.data.model.invoice.InvoiceLineResponse
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.InvoiceSnapshot
import me.jalvavia.data.model.invoice.PaymentMethodResponse
import me.jalvavia.data.model.invoice.SummaryReference

/**
 * Sales-domain receipt model.
 *
 * - Supports both fiscalized and pending-fiscalization (unfiscalized) sales.
 * - Can be converted to an [InvoiceResponse] via [toInvoiceResponse].
 */
data class Receipt(
    val invoiceNumber: String?,
    val fic: String?,
    val ikof: String?,
    val iic: String?,
    val issueDatetime: String?,
    val qrCodeUrl: String?,
    val invType: String,
    val status: Status,
    val isCopy: Boolean,
    val totalPriceWithVat: BigDecimal,
    val totalDiscount: BigDecimal?,
    val supplyDate: String?,
    val customer: CustomerInfo?,
    val lineItems: List<InvoiceLineResponse>,
    val paymentMethods: List<PaymentMethodResponse>,
    val invoiceSnapshot: InvoiceSnapshot?,
    val notes: String?,
    val operatorCode: String?,
    val routedPrint: RoutedPrintDirective? = null,
    val tableName: String? = null,
    val sectionName: String? = null,
    val tableId: Int? = null,
    val summaryReferences: List<SummaryReference>? = null
) : Serializable {
    /**
     * toInvoiceResponse passes status.name as the invoice status, so renaming a constant changes
     * that string.
     */
    enum class Status { FISCALIZED, PENDING_FISCALIZATION }

    /**
     * Must stay Serializable: Receipt is Serializable and holds this in routedPrint, so Java
     * serialization of a Receipt would throw NotSerializableException otherwise.
     */
    data class RoutedPrintDirective(
        val printedAt: String,
        val printSucceeded: Boolean?,
        val correlationId: String,
        val ikof: String?
    ) : Serializable

    /**
     * Serializable for the same reason as RoutedPrintDirective. Every field defaults to null, so a
     * partly known customer can be built.
     */
    data class CustomerInfo(
        val id: Int? = null,
        val name: String? = null,
        val identificationNumber: String? = null,
        val identificationType: String? = null,
        val secondaryVatNumber: String? = null,
        val taxCardNumber: String? = null,
        val address: String? = null,
        val city: String? = null,
        val postalCode: String? = null,
        val country: String? = null,
        val phone: String? = null,
        val email: String? = null
    ) : Serializable

    /**
     * Builds a response with id 0 and correlationId null on both levels. fic and ikof go only on
     * the outer response; the inner invoice's fic is null. paymentStatus is always "CASH",
     * whatever paymentMethods holds. isCopy, routedPrint and customer.id are not carried over, and
     * the inner isCopy and customer are null. totalPrice uses toPlainString so it never has an
     * exponent: BigDecimal("1.5E+2") becomes "150", not "1.5E+2".
     */
    fun toInvoiceResponse(): InvoiceResponse = InvoiceResponse(
        id = 0,
        correlationId = null,
        qrCodeUrl = this.qrCodeUrl,
        invoiceNumber = this.invoiceNumber,
        fic = this.fic,
        ikof = this.ikof,
        iic = this.iic,
        issueDatetime = this.issueDatetime,
        totalPrice = this.totalPriceWithVat.toPlainString(),
        invoice = FullInvoice(
            id = 0,
            invoiceNumber = this.invoiceNumber,
            fic = null,
            status = this.status.name,
            paymentStatus = "CASH",
            invType = this.invType,
            createdAt = this.issueDatetime,
            invoiceDatetime = this.issueDatetime,
            customerName = this.customer?.name,
            customerIdentificationNumber = this.customer?.identificationNumber,
            customerIdentificationType = this.customer?.identificationType,
            customerSecondaryVatNumber = this.customer?.secondaryVatNumber,
            customerTaxCardNumber = this.customer?.taxCardNumber,
            customerAddress = this.customer?.address,
            customerCity = this.customer?.city,
            customerPostalCode = this.customer?.postalCode,
            customerCountry = this.customer?.country,
            customerPhone = this.customer?.phone,
            customerEmail = this.customer?.email,
            totalPriceWithoutVat = null,
            totalVatAmount = null,
            totalPriceWithVat = this.totalPriceWithVat,
            totalDiscount = this.totalDiscount,
            notes = this.notes,
            operatorCode = this.operatorCode,
            invoiceSnapshot = this.invoiceSnapshot,
            lineItems = this.lineItems,
            paymentMethods = this.paymentMethods,
            customer = null,
            agentName = null,
            isCopy = null,
            origin = null,
            supplyDate = this.supplyDate,
            validation = null,
            createdBy = null,
            correctedId = null,
            correctionType = null,
            correctionReason = null,
            cashierId = null,
            tableName = this.tableName,
            sectionName = this.sectionName,
            tableId = this.tableId,
            summaryReferences = this.summaryReferences
        )
    )
}
