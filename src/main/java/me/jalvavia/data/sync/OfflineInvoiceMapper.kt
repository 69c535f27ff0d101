/*
 * Rebuilds a locally stored invoice as an InvoiceListResponse. toListResponse loads the invoice's
 * line rows from the passed OfflineDatabase and adds to each the VAT group and measure unit found
 * by id in the application's offline data store. It then decodes the payment-method and snapshot
 * JSON strings kept on the invoice and takes the business unit from the cached session. JSON that
 * fails to parse leaves the matching field null instead of aborting the mapping. The function
 * suspends, so it must be called from a coroutine.
 */
package me.jalvavia.data.sync

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.invoice.BusinessUnitInfo
import me.jalvavia.data.model.invoice.InvoiceLineItem
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceSnapshotData
import me.jalvavia.data.model.invoice.MeasureUnitInfo
import me.jalvavia.data.model.invoice.MontenegroInvoiceInfo
import me.jalvavia.data.model.invoice.PaymentMethodItem
import me.jalvavia.data.model.invoice.VatGroupInfo
import me.jalvavia.util.log.FileLogger

/**
 * Offline invoice → InvoiceListResponse mapper.
 *
 * Takes the OfflineDatabase explicitly to read the invoice lines.
 */
object OfflineInvoiceMapper {

    suspend fun toListResponse(inv: OfflineInvoice, offlineDatabase: OfflineDatabase): InvoiceListResponse {
        val ds = JalvaViaApplication.instance.offlineDataStore
        val gson = Gson()
        // These lookup tables are keyed by id and built once per call, so each line needs only a
        // map lookup; if the store returns two entries with the same id, the later one wins.
        val vatMap = ds.getVatGroups().associateBy { it.id }
        val unitMap = ds.getMeasureUnits().associateBy { it.id }
        // Each stored line becomes one InvoiceLineItem; a vatGroupId or measureUnitId with no
        // cached match gives a null vatGroup or measureUnit rather than an error.
        val lineItems = offlineDatabase.offlineInvoiceLineDao().getByInvoiceId(inv.id).map { line ->
            val vg = vatMap[line.vatGroupId]
            val mu = unitMap[line.measureUnitId]
            // isVatExempt is derived rather than stored: any non-blank exemption code marks the
            // line exempt, so null, "" or "  " all give false.
            InvoiceLineItem(
                id = line.id.toInt(),
                lineNumber = line.lineNumber,
                productId = line.productId,
                name = line.name,
                code = line.code,
                barcode = line.barcode,
                quantity = line.quantity,
                unitPriceBeforeVat = line.unitPriceBeforeVat,
                unitPriceAfterVat = line.unitPriceAfterVat,
                originalUnitPriceAfterVat = line.originalUnitPriceAfterVat,
                priceBeforeVat = line.priceBeforeVat,
                vatAmount = line.vatAmount,
                priceAfterVat = line.priceAfterVat,
                vatRate = line.vatRate,
                isVatExempt = !line.vatExemptionCode.isNullOrBlank(),
                discountPercent = line.discountPercent,
                null,
                measureUnit = mu?.let { MeasureUnitInfo(id = it.id, code = it.code, name = it.name, null) },
                vatGroup = vg?.let { VatGroupInfo(id = it.id, name = it.name, percentage = it.percentage) }
            )
        }
        // Parse payment methods JSON [{type, amount}] or [{paymentType, amount}] → List<PaymentMethodItem>
        val paymentMethods = try {
            // The TypeToken keeps the generic List<Map<String, Any>> type at runtime so Gson
            // builds maps for each element; any exception from here to the end of the block, such
            // as malformed JSON, makes paymentMethods null.
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val raw: List<Map<String, Any>> = gson.fromJson(inv.paymentMethods, type)
            // The key "type" is tried first and "paymentType" only when "type" is absent; a value
            // that is present but not a string falls straight to "BANKNOTE", so {"type": 3,
            // "amount": 10} becomes BANKNOTE with amount 10.0.
            raw.map { pm ->
                val paymentType = (pm["type"] ?: pm["paymentType"]) as? String ?: "BANKNOTE"
                // Gson decodes JSON numbers in an untyped map as Double, so the Number cast
                // accepts them; a missing or non-numeric amount becomes 0.0.
                val amount = (pm["amount"] as? Number)?.toDouble() ?: 0.0
                PaymentMethodItem(paymentType = paymentType, amount = amount)
            }
        } catch (_: Exception) { null }

        // Fiscal header snapshot stored with the invoice; null when missing or blank.
        // An unparseable payload is logged and the header falls back to the cached company.
        val snap = inv.invoiceSnapshot?.takeIf { it.isNotBlank() }?.let {
            try { gson.fromJson(it, InvoiceSnapshotData::class.java) }
            catch (e: Exception) {
                FileLogger.w("OfflineInvoiceMapper",
                    "Invoice ${inv.invoiceNumber} has an unparseable invoice_snapshot — " +
                    "header falls back to the cached company: ${e.message}")
                null
            }
        }

        // Business unit from the cached session
        val buId   = ds.getSessionMe()?.terminal?.warehouse?.businessUnit?.id
        // The id and name both come from the session's terminal warehouse; if there is no cached
        // session or any link in that chain is missing, buId is null and businessUnit is left out,
        // while a present id with no name gets "".
        val buName = ds.getSessionMe()?.terminal?.warehouse?.businessUnit?.name
        // Status is always "FISCALIZED" here. An operatorUserId of 0 or below is passed as a null
        // createdByUserId.
        return InvoiceListResponse(
            id = inv.id.toInt(),
            invoiceNumber = inv.invoiceNumber,
            internalNumber = null,
            status = "FISCALIZED", // offline invoices are already fiscalized
            invoiceType = inv.invoiceType,
            invType = inv.invType,
            iicRef = inv.iicRef,
            originalIssueDateTime = inv.originalIssueDatetime,
            paymentMethods = paymentMethods,
            issueDatetime = inv.issueDatetime,
            sendDatetime = inv.sendDatetime,
            payDeadline = inv.payDeadline,
            taxPeriod = inv.taxPeriod,
            supplyDate = inv.supplyDate,
            customerName = inv.customerName,
            customerIdNumber = inv.customerIdNumber,
            customerIdentificationType = inv.customerIdentificationType,
            customerSecondaryVatNumber = inv.customerSecondaryVatNumber,
            customerTaxCardNumber = inv.customerTaxCardNumber,
            customerAddress = inv.customerAddress,
            customerCity = inv.customerCity,
            customerPostalCode = inv.customerPostalCode,
            customerCountry = inv.customerCountry,
            null,
            null,
            totalPriceWithoutVat = inv.totalPriceWithoutVat,
            totalVatAmount = inv.totalVatAmount,
            totalPrice = inv.totalPrice,
            totalDiscount = inv.totalDiscount,
            notes = inv.notes,
            operatorCode = inv.operatorCode,
            createdByUserId = inv.operatorUserId.takeIf { it > 0 },
            snap, // fiscal header snapshot
            invoiceLines = lineItems,
            null,
            businessUnit = buId?.let { BusinessUnitInfo(it, buName ?: "", inv.businessUnitCode) },
            montenegroInvoice = MontenegroInvoiceInfo(
                ikof = inv.ikof,
                iic = inv.iic,
                fic = inv.fic,
                invoiceNumber = inv.invoiceNumber,
                issueDatetime = inv.issueDatetime,
                totPrice = inv.totalPrice,
                qrCodeUrl = inv.qrUrl
            ),
            null,
            null,
            null
        )
    }
}
