/*
 * Stores a pre-signed invoice locally and queues it for sync. It uses a given pre-signature or
 * creates one, maps it into an OfflineInvoice row, inserts that row, then inserts its lines and an
 * outbox entry. The lines and the outbox entry both reference the generated local id, so the
 * invoice insert must come first. offlineInvoiceFor builds the row from the pre-sign result, the
 * pre-sign request and session or fiscal values from offlineDataStore. It then overlays the
 * unsigned request fields.
 */
package me.jalvavia.data.sync

import com.google.gson.Gson
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sync.fiscal.FiscalDateTime
import me.jalvavia.data.sync.fiscal.PreSignService

/**
 * Returns the pre-signed invoice, the local invoice id and the outbox id, in that order.
 */
internal suspend fun InvoiceSubmissionService.routeToOutboxTransaction(
    existingPreSigned: PreSignService.PreSignedInvoice?,
    preSignRequest: PreSignService.PreSignRequest,
    terminalId: Int,
    schema: String,
    request: InvoiceRequest,
    offlineIdempotencyKey: String,
): Triple<PreSignService.PreSignedInvoice, Long, Long> {
    // A supplied existingPreSigned skips a second preSign call, so the invoice number, ordinal and
    // signatures already obtained are the ones stored.
    val preSigned = existingPreSigned ?: preSignService.preSign(preSignRequest)
    // The row is CASH if any payment type, uppercased, is in CASH_PAYMENT_TYPES: a single "card"
    // item becomes "CARD" and gives CASH, while an empty list gives NONCASH. The operator code
    // falls back to the matching user's fiscalCode, then to "".
    val invoice = offlineInvoiceFor(preSigned, preSignRequest, terminalId, schema, request)

    // The id returned by this insert is the key that both the lines and the outbox entry point to.
    val localId = offlineDatabase.offlineInvoiceDao().insert(invoice)

    // Each line is built from the calculated values in preSigned.calculatedLines together with
    // preSignRequest.lineItems, under the new local id.
    val lines = buildOfflineInvoiceLines(localId, preSigned.calculatedLines, preSignRequest.lineItems)
    offlineDatabase.offlineInvoiceLineDao().insertAll(lines)

    // The outbox entry names the invoice by entityType "invoice" and entityId, and carries the
    // offline idempotency key.
    val outboxId = offlineDatabase.syncOutboxDao().insert(
        SyncOutbox(
            entityType = "invoice",
            entityId = localId,
            schemaName = schema,
            offlineIdempotencyKey = offlineIdempotencyKey,
        ),
    )

    return Triple(preSigned, localId, outboxId)
}

/** The local invoice row of a pre-signed invoice. */
internal fun InvoiceSubmissionService.offlineInvoiceFor(
    preSigned: PreSignService.PreSignedInvoice,
    preSignRequest: PreSignService.PreSignRequest,
    terminalId: Int,
    schema: String,
    request: InvoiceRequest,
): OfflineInvoice {
    // Gson turns paymentItems, sameTaxes and iicRefs into JSON strings for the row. iicRefs stays
    // null when the request has none.
    val gson = Gson()

    // Missing session or fiscal config values fall back to 0 or empty strings, but isIssuerInVat
    // defaults to true when no company is known.
    return OfflineInvoice(
        invoiceNumber = preSigned.invoiceNumber,
        invoiceOrdinal = preSigned.ordinal,
        sendDatetime = preSigned.issueDatetime,
        issueDatetime = preSigned.issueDatetime,
        fiscalDate = FiscalDateTime.getFiscalDate(),
        businessUnitId = offlineDataStore.getSessionMe()?.terminal?.warehouse?.businessUnit?.id ?: 0,
        posTerminalId = terminalId,
        // Any cash-type payment item makes the whole invoice a cash invoice
        invoiceType = if (preSignRequest.paymentItems.any { it.type.uppercase() in CASH_PAYMENT_TYPES }) {
            "CASH"
        } else {
            "NONCASH"
        },
        invType = preSignRequest.invType,
        operatorCode = preSignRequest.operatorCode
            ?: offlineDataStore.getUsers().find { it.id == preSignRequest.operatorUserId }?.fiscalCode
            ?: "",
        tcrCode = offlineDataStore.getSessionMe()?.terminal?.fiscalCode ?: "",
        businessUnitCode = offlineDataStore.getFiscalConfig()?.businessUnitCode ?: "",
        softCode = offlineDataStore.getFiscalConfig()?.softCode ?: "",
        companyPib = offlineDataStore.getSessionMe()?.company?.taxNumber ?: "",
        isIssuerInVat = offlineDataStore.getSessionMe()?.company?.taxEnabled ?: true,
        ikof = preSigned.ikof,
        iic = preSigned.iic,
        signedXml = preSigned.signedXml,
        qrUrl = preSigned.qrUrl,
        totalPrice = preSigned.totalPrice.toDouble(),
        totalVatAmount = preSigned.totalVatAmount.toDouble(),
        totalPriceWithoutVat = preSigned.totalPriceWithoutVat.toDouble(),
        totalDiscount = preSigned.totalDiscount.toDouble(),
        paymentMethods = gson.toJson(preSignRequest.paymentItems),
        sameTaxes = gson.toJson(preSigned.sameTaxes),
        customerName = preSignRequest.customerName,
        customerIdNumber = preSignRequest.customerIdNumber,
        customerIdentificationType = preSignRequest.customerIdentificationType,
        customerTaxCardNumber = preSignRequest.customerTaxCardNumber,
        customerAddress = preSignRequest.customerAddress,
        customerCity = preSignRequest.customerCity,
        customerCountry = preSignRequest.customerCountry,
        operatorUserId = preSignRequest.operatorUserId,
        schemaName = schema,
        payDeadline = preSignRequest.payDeadline,
        taxPeriod = preSignRequest.taxPeriod,
        supplyDate = preSignRequest.supplyDate,
        notes = preSignRequest.notes,
        iicRef = preSignRequest.iicRef,
        iicRefs = preSignRequest.iicRefs?.let { gson.toJson(it) },
        originalIssueDatetime = preSignRequest.originalIssueDateTime,
        correctiveType = preSignRequest.correctiveType,
    ).withUnsignedRequestFields(request)
}
