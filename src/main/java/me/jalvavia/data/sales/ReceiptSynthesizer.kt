package me.jalvavia.data.sales

import java.math.BigDecimal
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceSnapshot
import me.jalvavia.data.model.invoice.PaymentMethodResponse
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.data.sync.fiscal.InvoiceCalculation

/**
 * Builds a client-side [Receipt] from an [InvoiceSubmissionOutcome] and the [InvoiceRequest]
 * that was sent.
 */
class ReceiptSynthesizer(
    private val sessionManager: SessionManager,
    private val offlineDataStore: me.jalvavia.data.local.offline.OfflineDataStore,
) {

    /**
     * A receipt for a sale stored offline; it is always PENDING_FISCALIZATION. The total goes
     * through BigDecimal.valueOf, so a Double like 0.1 becomes 0.1 rather than its binary
     * expansion, and a missing total becomes zero.
     */
    fun fromOfflinePending(
        outcome: InvoiceSubmissionOutcome.Offline.Pending,
        request: InvoiceRequest,
    ): Receipt = Receipt(
        invoiceNumber = outcome.invoiceNumber,
        fic = outcome.fic,
        ikof = outcome.ikof,
        iic = outcome.iic,
        issueDatetime = outcome.issueDatetime,
        qrCodeUrl = outcome.qrUrl,
        invType = request.invType,
        status = Receipt.Status.PENDING_FISCALIZATION,
        false,
        totalPriceWithVat = outcome.totalPrice?.let { BigDecimal.valueOf(it) } ?: BigDecimal.ZERO,
        // Only a positive discount from the pre-signed payload is shown.
        totalDiscount = outcome.preSigned?.totalDiscount?.takeIf { it > BigDecimal.ZERO },
        supplyDate = request.supplyDate,
        customer = customerFromRequest(request),
        lineItems = receiptLinesFromRequest(request.lineItems, outcome.preSigned?.calculatedLines),
        paymentMethods = request.paymentItems?.map { paymentFromRequest(it) } ?: emptyList(),
        invoiceSnapshot = buildSnapshot(),
        notes = request.notes,
        operatorCode = sessionManager.getFiscalCode(),
        tableName = request.tableName,
        sectionName = request.sectionName,
        tableId = request.tableId,
    )

    /**
     * A receipt for a routed submission; a routing that is still pending yields a
     * [Receipt.Status.PENDING_FISCALIZATION] receipt, otherwise a [Receipt.Status.FISCALIZED] one.
     */
    fun fromRoutedSuccess(
        outcome: InvoiceSubmissionOutcome.Online.RoutedSuccess,
        request: InvoiceRequest,
    ): Receipt {
        val routing = outcome.routing
        val preSigned = outcome.preSigned
        // Only an explicit true counts as queued; a null pending flag yields a FISCALIZED receipt.
        val isQueued = routing.pending == true
        // Reuse the pre-signed lines when available; otherwise calculate them from the request.
        val calculatedLines = preSigned?.calculatedLines ?: calculateRoutedLines(request.lineItems ?: emptyList())
        // fic is never set here, and ikof, iic, issue time and QR URL come only from the
        // pre-signed payload, so all are null without it.
        return Receipt(
            invoiceNumber = routing.invoiceNumber,
            fic = null,
            ikof = preSigned?.ikof,
            iic = preSigned?.iic,
            issueDatetime = preSigned?.issueDatetime,
            qrCodeUrl = preSigned?.qrUrl,
            invType = request.invType,
            status = if (isQueued) Receipt.Status.PENDING_FISCALIZATION else Receipt.Status.FISCALIZED,
            false,
            // Pre-signed total first, else the sum of the payments, else zero.
            totalPriceWithVat = preSigned?.totalPrice
                ?: request.paymentItems?.sumOf { it.amount }
                ?: BigDecimal.ZERO,
            // Only computed when every line could be calculated, and only shown when positive.
            totalDiscount = calculatedLines.takeIf { lines -> lines.none { it == null } }
                ?.let { InvoiceCalculation.computeTotals(it.filterNotNull()).totalDiscount }
                ?.takeIf { it > BigDecimal.ZERO },
            supplyDate = request.supplyDate,
            customer = customerFromRequest(request),
            lineItems = receiptLinesFromRequest(request.lineItems, calculatedLines),
            paymentMethods = request.paymentItems?.map { paymentFromRequest(it) } ?: emptyList(),
            invoiceSnapshot = buildSnapshot(),
            notes = request.notes,
            operatorCode = sessionManager.getFiscalCode(),
            tableName = request.tableName,
            sectionName = request.sectionName,
            tableId = request.tableId,
        )
    }

    /** The customer from [InvoiceRequest]'s customer_* fields; null when neither a name nor an id number is set. */
    private fun customerFromRequest(request: InvoiceRequest): Receipt.CustomerInfo? =
        if (request.customerName == null && request.customerIdNumber == null) {
            // Any other customer fields, such as contactId or address, are dropped in this case.
            null
        } else {
            Receipt.CustomerInfo(
                id = request.contactId,
                name = request.customerName,
                identificationNumber = request.customerIdNumber,
                identificationType = request.customerIdentificationType,
                secondaryVatNumber = request.customerSecondaryVatNumber,
                // A blank tax card number counts as none.
                taxCardNumber = request.customerTaxCardNumber?.takeIf { it.isNotBlank() },
                address = request.customerAddress,
                city = request.customerCity,
                postalCode = request.customerPostalCode,
                country = request.customerCountry,
                phone = request.customerPhone,
                email = request.customerEmail,
            )
        }

    /**
     * Calculates each request line; a missing VAT rate is resolved from the stored VAT groups,
     * which are loaded lazily and only once. Lines whose rate can't be resolved stay null.
     */
    private fun calculateRoutedLines(
        lines: List<me.jalvavia.data.model.invoice.InvoiceRequest.LineItem>,
    ): List<InvoiceCalculation.CalculatedLine?> {
        // Lazy so the VAT groups are read only when some line lacks its own rate, and at most once
        // per call.
        val hydratedGroups by lazy { offlineDataStore.getVatGroups() }
        // One entry per request line in the same order, because receiptLinesFromRequest pairs them
        // by index. A group percentage that doesn't parse leaves the line null, which also
        // suppresses the total discount.
        return lines.map { line ->
            (line.vatRatePercent
                ?: hydratedGroups.firstOrNull { it.id == line.vatGroupId }?.percentage?.toBigDecimalOrNull())
                ?.let { calculateRequestLine(line, it) }
        }
    }

    /**
     * Copies each request payment field for field, one response per item.
     */
    private fun paymentFromRequest(pm: InvoiceRequest.PaymentItem) =
        PaymentMethodResponse(
            paymentType = pm.type,
            amount = pm.amount,
            advanceInvoiceIic = pm.advanceInvoiceIic,
            companyCardNumber = pm.companyCardNumber,
            vouchers = pm.vouchers,
        )

    // The issuer snapshot, named after the operator, or their e-mail when no name is set.
    private fun buildSnapshot(): InvoiceSnapshot? {
        // Null parts are skipped. The e-mail is used only when the joined name is empty; two empty
        // parts join to a single space, which is kept.
        val name = listOfNotNull(sessionManager.getFirstName(), sessionManager.getLastName()).joinToString(" ")
        return offlineDataStore.buildInvoiceSnapshot(
            fallbackPac = sessionManager.getFiscalCode(),
            fallbackIssuerName = name.ifEmpty { sessionManager.getEmail() },
        )
    }
}
