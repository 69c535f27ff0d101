/*
 * Converts invoice data in three shapes into the sales Receipt model, and a Receipt back into an
 * InvoiceResponse. InvoiceResponse.toReceipt is the shared path:
 * FullInvoice.toRoutedSourcePrintReceipt wraps a FullInvoice in an InvoiceResponse, runs it
 * through that conversion, then attaches a routed-print directive. InvoiceListResponse.toReceipt
 * instead builds every field directly, converting its numbers with BigDecimal.valueOf and copying
 * nested lines, units and VAT groups into the response types. In these conversions a receipt is
 * fiscalized only when a non-blank fic is present, and a discount is kept only when it is above
 * zero.
 */
package me.jalvavia.data.sales

import java.io.Serializable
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
     * Every conversion here derives this from fic: a null or blank fic gives
     * PENDING_FISCALIZATION, anything else FISCALIZED. toInvoiceResponse writes it out by name as
     * the inner invoice status.
     */
    enum class Status { FISCALIZED, PENDING_FISCALIZATION }

    /**
     * Only toRoutedSourcePrintReceipt sets this: printedAt is always "source", printSucceeded and
     * correlationId come from the routing response, and ikof prefers the routing value over the
     * fiscal invoice's. The other conversions leave it null.
     */
    data class RoutedPrintDirective(
        val printedAt: String,
        val printSucceeded: Boolean?,
        val correlationId: String,
        val ikof: String?
    ) : Serializable

    /**
     * The conversions here fill name and identificationNumber from the invoice's own customer
     * fields first and the contact's second, while id comes only from the contact, so a receipt
     * without a contact has a null id.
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
     * the outer response; the inner invoice carries no montenegroInvoice. invoiceType is always
     * "CASH", whatever paymentMethods holds. isCopy, routedPrint and customer.id are not carried
     * over, and the inner contact is null. totalPrice uses toPlainString so it never has an
     * exponent: BigDecimal("1.5E+2") becomes "150", not "1.5E+2".
     */
    fun toInvoiceResponse(): InvoiceResponse = InvoiceResponse(
        invoiceId = 0,
        correlationId = null,
        qrCodeUrl = this.qrCodeUrl,
        pdfUrl = null,
        invoiceNumber = this.invoiceNumber,
        fic = this.fic,
        ikof = this.ikof,
        iic = this.iic,
        issueDatetime = this.issueDatetime,
        totalPrice = this.totalPriceWithVat.toPlainString(),
        invoice = FullInvoice(
            id = 0,
            invoiceNumber = this.invoiceNumber,
            internalNumber = null,
            status = this.status.name,
            invoiceType = "CASH",
            invType = this.invType,
            issueDatetime = this.issueDatetime,
            sendDatetime = null,
            customerName = this.customer?.name,
            customerIdNumber = this.customer?.identificationNumber,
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
            totalPrice = this.totalPriceWithVat,
            totalDiscount = this.totalDiscount,
            notes = this.notes,
            operatorCode = this.operatorCode,
            invoiceSnapshot = this.invoiceSnapshot,
            invoiceLines = this.lineItems,
            paymentMethods = this.paymentMethods,
            montenegroInvoice = null,
            payDeadline = null,
            taxPeriod = null,
            supplyDate = this.supplyDate,
            iicRef = null,
            originalIssueDateTime = null,
            correctedByInvoiceId = null,
            replacedInvoiceId = null,
            createdFromInvoiceId = null,
            contact = null,
            businessUnit = null,
            tableName = this.tableName,
            sectionName = this.sectionName,
            tableId = this.tableId,
            summaryReferences = this.summaryReferences
        )
    )
}

/**
 * qrCodeUrl falls back to the nested fiscal invoice's URL, invType defaults to "INVOICE" when no
 * inner invoice supplies one, and isCopy is always false. totalDiscount uses a compareTo-based
 * check, so 0.00 or a negative value becomes null while 2.50 is kept. With no inner invoice, line
 * items and payment methods become empty lists and customer is null.
 */
fun InvoiceResponse.toReceipt(): Receipt = Receipt(
    invoiceNumber = invoiceNumber,
    fic = fic,
    ikof = ikof,
    iic = iic,
    issueDatetime = issueDatetime,
    qrCodeUrl = qrCodeUrl ?: invoice?.montenegroInvoice?.qrCodeUrl,
    invType = invoice?.invType ?: "INVOICE",
    status = if (fic.isNullOrBlank()) Receipt.Status.PENDING_FISCALIZATION else Receipt.Status.FISCALIZED,
    isCopy = false,
    totalPriceWithVat = totalPriceWithVat,
    totalDiscount = invoice?.totalDiscount?.takeIf { it > java.math.BigDecimal.ZERO },
    supplyDate = invoice?.supplyDate,
    customer = invoice?.let {
        // A CustomerInfo is built whenever the inner invoice exists, even if every customer field
        // and the contact are null; the list conversion instead checks for data first.
        Receipt.CustomerInfo(
            id = it.contact?.id,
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
    lineItems = invoice?.invoiceLines ?: emptyList(),
    paymentMethods = invoice?.paymentMethods ?: emptyList(),
    invoiceSnapshot = invoice?.invoiceSnapshot,
    notes = invoice?.notes,
    operatorCode = invoice?.operatorCode,
    tableName = invoice?.tableName,
    sectionName = invoice?.sectionName,
    tableId = invoice?.tableId,
    summaryReferences = invoice?.summaryReferences,
)

/**
 * Routes this invoice through InvoiceResponse.toReceipt so both paths share one mapping, then
 * copies in the routing directive. The routing response's invoiceNumber and ikof override the
 * invoice's own; fic, iic and qrCodeUrl come only from montenegroInvoice, so an invoice without it
 * yields a pending status. totalPrice is passed through toPlainString, so the resulting string has
 * no exponent.
 */
fun FullInvoice.toRoutedSourcePrintReceipt(
    routing: RoutingStatusResponse,
): Receipt = InvoiceResponse(
    invoiceId = id,
    invoiceNumber = routing.invoiceNumber ?: invoiceNumber,
    fic = montenegroInvoice?.fic,
    ikof = routing.ikof ?: montenegroInvoice?.ikof,
    iic = montenegroInvoice?.iic,
    issueDatetime = issueDatetime,
    totalPrice = totalPrice?.toPlainString(),
    qrCodeUrl = montenegroInvoice?.qrCodeUrl,
    pdfUrl = null,
    invoice = this,
).toReceipt().copy(
    routedPrint = Receipt.RoutedPrintDirective(
        printedAt = "source",
        printSucceeded = routing.printSucceeded,
        correlationId = routing.correlationId,
        ikof = routing.ikof ?: montenegroInvoice?.ikof,
    )
)

/**
 * Always marks the receipt as a copy. issueDatetime falls back to createdAt only for PROFORMA
 * rows; other types without an issue time keep null. fic, ikof, iic and qrCodeUrl all come from
 * montenegroInvoice. When the row has a snapshot, it is rebuilt keeping operator, business unit
 * and daily order number, taking company from fallbackSnapshot only if its own is null, and
 * passing null for its fourth and fifth arguments; fallbackSnapshot is used whole only when the
 * row has no snapshot.
 */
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
    isCopy = true,
    totalPriceWithVat = java.math.BigDecimal.valueOf(totalPrice),
    totalDiscount = java.math.BigDecimal.valueOf(totalDiscount).takeIf { it > java.math.BigDecimal.ZERO },
    supplyDate = supplyDate,
    customer = if (customerName != null || customerIdNumber != null || contact != null) {
        // A customer block is created only when the row has a customer name, an id number or a
        // contact; a row with, say, only an address gets a null customer.
        Receipt.CustomerInfo(
            id = contact?.id,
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
    lineItems = invoiceLines?.map { line ->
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
                // Copies the row's measure unit field by field into the response type; a null unit
                // stays null.
                MeasureUnitSummary(
                    id = it.id,
                    code = it.code,
                    name = it.name,
                    symbol = it.symbol,
                )
            },
            vatGroup = line.vatGroup?.let {
                // Same field-by-field copy for the VAT group; percentage is passed as it stands,
                // unlike the line's vatRate, which goes through BigDecimal.valueOf.
                VatGroupSummary(
                    id = it.id,
                    name = it.name,
                    percentage = it.percentage,
                )
            },
        )
    } ?: emptyList(),
    paymentMethods = paymentMethods?.map {
        // Only the payment type and amount are carried over; the remaining three constructor
        // arguments are null. A null payment list becomes an empty one.
        PaymentMethodResponse(
            it.paymentType,
            java.math.BigDecimal.valueOf(it.amount),
            null,
            null,
            null,
        )
    } ?: emptyList(),
    invoiceSnapshot = invoiceSnapshot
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
    operatorCode = operatorCode,
    tableName = tableName,
    sectionName = sectionName,
    tableId = tableId,
    summaryReferences = summaryReferences,
)
