package me.jalvavia.data.sales

import java.math.BigDecimal
import me.jalvavia.data.model.invoice.FullInvoice
import me.jalvavia.data.model.invoice.InvoiceLineResponse
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.InvoiceSnapshot
import me.jalvavia.data.model.invoice.MeasureUnitSummary
import me.jalvavia.data.model.invoice.PaymentMethodResponse
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.model.invoice.SummaryReference
import me.jalvavia.data.model.invoice.VatGroupSummary

data class Receipt(
    val invoiceNumber: String?,
    val fic: String?,
    val ikof: String?,
    val iic: String?,
    val issueDatetime: String?,
    val qrCodeUrl: String?,
    val invType: String,
    val status: Status,
    val printedAfterFinalization: Boolean,
    val grandTotal: BigDecimal,
    val discountTotal: BigDecimal?,
    val supplyDate: String?,
    val customer: CustomerInfo?,
    val lines: List<InvoiceLineResponse>,
    val payments: List<PaymentMethodResponse>,
    val snapshot: InvoiceSnapshot?,
    val notes: String?,
    val operatorName: String?,
    val routedPrintDirective: RoutedPrintDirective? = null,
    val tableName: String?,
    val sectionName: String?,
    val tableId: Int?,
    val summaryReferences: List<SummaryReference>? = null,
) {
    enum class Status { FISCALIZED, PENDING_FISCALIZATION }

    data class RoutedPrintDirective(
        val duty: String,
        val copies: Int? = null,
        val correlationId: String? = null,
        val ikof: String? = null,
    )

    data class CustomerInfo(
        val contactId: Int?,
        val name: String?,
        val identificationNumber: String?,
        val identificationType: String?,
        val secondaryVatNumber: String?,
        val taxCardNumber: String?,
        val address: String?,
        val city: String?,
        val postalCode: String?,
        val country: String?,
        val phone: String?,
        val email: String?,
    )
}

fun InvoiceResponse.toReceipt(): Receipt = Receipt(
    invoiceNumber = invoiceNumber,
    fic = fic,
    ikof = ikof,
    iic = iic,
    issueDatetime = issueDatetime,
    qrCodeUrl = qrCodeUrl ?: invoice?.montenegroInvoice?.qrCodeUrl,
    invType = invoice?.invType ?: "INVOICE",
    status = if (fic.isNullOrBlank()) Receipt.Status.PENDING_FISCALIZATION else Receipt.Status.FISCALIZED,
    printedAfterFinalization = false,
    grandTotal = totalPriceWithVat,
    discountTotal = invoice?.totalDiscount?.takeIf { it > java.math.BigDecimal.ZERO },
    supplyDate = invoice?.supplyDate,
    customer = invoice?.let {
        Receipt.CustomerInfo(
            contactId = it.contact?.id,
            name = it.customerName ?: it.contact?.name,
            identificationNumber = it.customerIdNumber ?: it.contact?.identificationNumber,
            identificationType = it.customerIdentificationType,
            secondaryVatNumber = it.customerSecondaryVatNumber,
            taxCardNumber = it.customerTaxCardNumber,
            address = it.customerAddress,
            city = it.customerCity,
            postalCode = it.customerPostalCode,
            country = it.customerCountry,
            phone = it.customerPhone,
            email = it.customerEmail,
        )
    },
    lines = invoice?.invoiceLines ?: emptyList(),
    payments = invoice?.paymentMethods ?: emptyList(),
    snapshot = invoice?.invoiceSnapshot,
    notes = invoice?.notes,
    operatorName = invoice?.operatorCode,
    tableName = invoice?.tableName,
    sectionName = invoice?.sectionName,
    tableId = invoice?.tableId,
    summaryReferences = invoice?.summaryReferences,
)

fun FullInvoice.toRoutedSourcePrintReceipt(
    routing: RoutingStatusResponse,
): Receipt = InvoiceResponse(
    id = id,
    invoiceNumber = routing.invoiceNumber ?: invoiceNumber,
    fic = montenegroInvoice?.fic,
    ikof = routing.ikof ?: montenegroInvoice?.ikof,
    iic = montenegroInvoice?.iic,
    issueDatetime = issueDatetime,
    totalPriceWithVat = totalPrice?.toPlainString(),
    qrCodeUrl = montenegroInvoice?.qrCodeUrl,
    invoice = this,
).toReceipt().copy(
    routedPrintDirective = Receipt.RoutedPrintDirective(
        duty = "source",
        correlationId = routing.correlationId,
        ikof = routing.ikof ?: montenegroInvoice?.ikof,
    )
)

fun InvoiceListResponse.toReceipt(fallbackSnapshot: InvoiceSnapshot? = null): Receipt = Receipt(
    invoiceNumber = invoiceNumber,
    fic = montenegroInvoice?.fic,
    ikof = montenegroInvoice?.ikof,
    iic = montenegroInvoice?.iic,
    issueDatetime = issueDatetime
        ?: createdAt.takeIf { invType == "PROFORMA" },
    qrCodeUrl = montenegroInvoice?.qrCodeUrl,
    invType = invType ?: "INVOICE",
    status = if (montenegroInvoice?.fic.isNullOrBlank())
        Receipt.Status.PENDING_FISCALIZATION else Receipt.Status.FISCALIZED,
    printedAfterFinalization = true,
    grandTotal = java.math.BigDecimal.valueOf(totalPrice),
    discountTotal = java.math.BigDecimal.valueOf(totalDiscount).takeIf { it > java.math.BigDecimal.ZERO },
    supplyDate = supplyDate,
    customer = if (customerName != null || customerIdNumber != null || contact != null) {
        Receipt.CustomerInfo(
            contactId = contact?.id,
            name = customerName ?: contact?.name,
            identificationNumber = customerIdNumber ?: contact?.identificationNumber,
            identificationType = customerIdentificationType,
            secondaryVatNumber = customerSecondaryVatNumber,
            taxCardNumber = customerTaxCardNumber,
            address = customerAddress,
            city = customerCity,
            postalCode = customerPostalCode,
            country = customerCountry,
            phone = customerPhone,
            email = customerEmail,
        )
    } else null,
    lines = invoiceLines?.map { line ->
        InvoiceLineResponse(
            id = line.id,
            lineNumber = line.lineNumber,
            name = line.name,
            code = line.code,
            quantity = java.math.BigDecimal.valueOf(line.quantity),
            unitPriceBeforeVat = java.math.BigDecimal.valueOf(line.unitPriceBeforeVat),
            unitPriceAfterVat = java.math.BigDecimal.valueOf(line.unitPriceAfterVat),
            originalUnitPriceAfterVat = line.originalUnitPriceAfterVat?.let { java.math.BigDecimal.valueOf(it) },
            priceBeforeVat = java.math.BigDecimal.valueOf(line.priceBeforeVat),
            vatAmount = java.math.BigDecimal.valueOf(line.vatAmount),
            priceAfterVat = java.math.BigDecimal.valueOf(line.priceAfterVat),
            vatRate = java.math.BigDecimal.valueOf(line.vatRate),
            isVatExempt = line.isVatExempt,
            discountPercent = java.math.BigDecimal.valueOf(line.discountPercent),
            note = line.note,
            measureUnit = line.measureUnit?.let {
                MeasureUnitSummary(
                    id = it.id,
                    code = it.code,
                    name = it.name,
                    symbol = it.symbol,
                )
            },
            vatGroup = line.vatGroup?.let {
                VatGroupSummary(
                    id = it.id,
                    name = it.name,
                    percentage = it.percentage,
                )
            },
        )
    } ?: emptyList(),
    payments = paymentMethods?.map {
        // List entries carry only payment type and amount; the remaining fields are left null.
        PaymentMethodResponse(
            it.paymentType,
            java.math.BigDecimal.valueOf(it.amount),
            null,
            null,
            null,
        )
    } ?: emptyList(),
    snapshot = invoiceSnapshot
        ?.let { s ->
            InvoiceSnapshot(
                s.company ?: fallbackSnapshot?.company,
                s.operator,
                s.businessUnit,
                null,
                null,
                s.dailyOrderNumber,
            )
        }
        ?: fallbackSnapshot,
    notes = notes,
    operatorName = operatorCode,
    tableName = tableName,
    sectionName = sectionName,
    tableId = tableId,
    summaryReferences = summaryReferences,
)
