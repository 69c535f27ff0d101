package me.jalvavia.data.sync

import android.util.Log
import com.google.gson.reflect.TypeToken
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.sync.fiscal.FiscalXmlBuilder
import me.jalvavia.data.sync.fiscal.InvoiceCalculation
import me.jalvavia.util.log.FileLogger

/**
 * Handles the pushing of offline actions (e.g., creating invoices) to the backend server.
 * Provides error handling and fiscal data re-signing.
 */
class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore
) {
    /**
     * Handles an ordinal collision: re-signs the invoice XML with a freshly allocated
     * ordinal and resets the outbox item to 'pending' for retry. Recovery is abandoned
     * when required data is missing, and the item is rejected when a non-zero invoice
     * has no payment items.
     */
    suspend fun handleOrdinalCollision(outboxId: Long, entityId: Long, backendOrdinal: Int) {
        // Gives up on recovery for this outbox item.
        suspend fun abandon(reason: String) {
            // Records the item as 'failed' with a fixed error code, so it is no longer picked up
            // as pending by this path.
            FileLogger.e("OutboxProcessor", "Ordinal collision recovery abandoned for outbox $outboxId: $reason")
            offlineDatabase.syncOutboxDao().updateResult(
                id = outboxId,
                status = "failed",
                message = "Ordinal collision unrecoverable: $reason",
                errorCode = "ORDINAL_COLLISION_UNRECOVERABLE"
            )
        }

        // Any exception in recovery lands in the catch below, which reports the failure but does
        // not change the outbox item's status.
        try {
            val invoice = offlineDatabase.offlineInvoiceDao().getById(entityId)
                ?: return abandon("no offline invoice row for entityId=$entityId")

            val fiscalConfig = offlineDataStore.fiscalConfig
                ?: return abandon("no fiscal config cached")
            val session = offlineDataStore.sessionMe
                ?: return abandon("no session")
            val certData = offlineDataStore.certificate
                ?: return abandon("no certificate cached")

            // Validate TCR/PIB before doing any fiscal work.
            val terminalCode = session.terminal?.fiscalCode
                ?: return abandon("terminal has no fiscalCode (TCR) — fly terminal?")
            val companyTaxNumber = session.company?.taxNumber
                ?: return abandon("company has no taxNumber (PIB)")

            // Fiscal year derived from the invoice issue date (falls back to now if
            // the date cannot be parsed).
            val sdfYear = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            // Keeps the leading yyyy-MM-dd part of the RFC 3339 datetime and drops the time and
            // offset.
            val firstPart = invoice.issueDatetime.take(10)
            val invoiceDate = sdfYear.parse(firstPart) ?: java.util.Date()
            // The year is taken in the Europe/Podgorica zone and selects the terminal's per-year
            // counter row used below.
            val calYear = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Podgorica"))
                .apply { time = invoiceDate }
                .get(java.util.Calendar.YEAR)

            // The certificate is stored as Base64; the PFX password is needed to extract the key
            // and certificate.
            val pfxBytes = android.util.Base64.decode(certData.pfx, android.util.Base64.DEFAULT)
            val (privateKey, cert) = me.jalvavia.data.sync.fiscal.FiscalCrypto.extractFromPfx(
                pfxBytes,
                certData.password
            )

            // Reconstruct payment items with safe parsing; unparseable JSON
            // yields an empty list.
            val paymentItems = try {
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                // A null or malformed string throws, either inside Gson or on assignment to the
                // non-null list, and ends in the catch below with an empty list.
                val raw: List<Map<String, Any>> = com.google.gson.Gson().fromJson(invoice.paymentMethods, type)
                raw.map {
                    // A missing "type" defaults to BANKNOTE and a missing or non-numeric "amount"
                    // to 0. Gson reads JSON numbers in an untyped map as Double, which the Number
                    // cast accepts.
                    FiscalXmlBuilder.PaymentItem(
                        type = it["type"] as? String ?: "BANKNOTE",
                        amount = java.math.BigDecimal.valueOf((it["amount"] as? Number)?.toDouble() ?: 0.0)
                    )
                }
            } catch (e: Exception) {
                FileLogger.e("OutboxProcessor", "Collision re-sign: paymentMethods JSON unparseable for outbox $outboxId", e)
                emptyList<FiscalXmlBuilder.PaymentItem>()
            }

            // Only a non-zero total without payment items is stopped here; a zero-total invoice
            // with an empty payment list goes on to be re-signed.
            if (paymentItems.isEmpty() && invoice.totalPrice != 0.0) {
                // Abort before the ordinal is allocated, so no fiscal number is
                // burned on a re-sign that would violate CHK-PAY-TOTAL.
                FileLogger.e(
                    "OutboxProcessor",
                    "Ordinal collision recovery REJECTED outbox $outboxId — no payment items for a " +
                        "${invoice.totalPrice} invoice; re-signing would violate CHK-PAY-TOTAL (CIS Code=11) " +
                        "and the invoice would be permanently unregisterable. Stood down BEFORE the ordinal " +
                        "was allocated, so no fiscal number is burned."
                )
                // Writing the rejection is wrapped on its own so a failed database write is only
                // logged. It does not reach the outer catch, so it is not reported as a failed
                // recovery.
                runCatching {
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = outboxId,
                        status = "rejected",
                        message = "Collision re-sign blocked: paymentMethods empty/corrupt, would violate CHK-PAY-TOTAL",
                        errorCode = "ORDINAL_COLLISION_NO_PAYMENTS",
                        cancelledBy = "outbox_processor"
                    )
                }.exceptionOrNull()?.let {
                    FileLogger.e("OutboxProcessor", "Could not reject outbox $outboxId — it stays unreachable in 'syncing'", it)
                }
                // Returns before the counter is touched, so the invoice row and ordinal counter
                // stay unchanged.
                return
            }

            // Seed the local counter from the backend-confirmed ordinal and
            // allocate the next one.
            val newOrdinal = seedAndAllocateNextOrdinal(
                offlineDatabase, terminalCode, calYear, backendOrdinal
            ) ?: return abandon(
                "no counter row for $terminalCode/$calYear (hydration has not seeded it)"
            )

            // The new invoice number combines the fresh ordinal with the original invoice date,
            // not the current time.
            val newInvoiceNumber = me.jalvavia.data.sync.fiscal.FiscalDateTime.buildInvoiceNumber(
                tin = fiscalConfig.businessUnitCode,
                ordinal = newOrdinal,
                terminalCode = terminalCode,
                invoiceDate = invoiceDate
            )

            // The same formatted total goes into both the IKOF and the QR URL, so the two stay
            // consistent with each other.
            val totalPriceBd = java.math.BigDecimal.valueOf(invoice.totalPrice)
            val fmtTotal = me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.fmt2(totalPriceBd)
            val newIkof = me.jalvavia.data.sync.fiscal.FiscalCrypto.generateIKOF(
                pib = companyTaxNumber,
                datetimeRfc3339 = invoice.issueDatetime,
                invoiceNumber = newInvoiceNumber,
                tin = fiscalConfig.businessUnitCode,
                terminalCode = terminalCode,
                softwareCode = fiscalConfig.softCode,
                totalFormatted = fmtTotal
            )
            // The JIKR is a signature over the new IKOF, so it must be computed after it and never
            // reused from the old invoice.
            val newJikr = me.jalvavia.data.sync.fiscal.FiscalCrypto.signIKOF(newIkof, privateKey)
            val newQrUrl = me.jalvavia.data.sync.fiscal.FiscalDateTime.generateQrUrl(
                testMode = fiscalConfig.isTestMode,
                ikof = newIkof,
                pib = companyTaxNumber,
                datetimeRfc3339 = invoice.issueDatetime,
                ordinal = newOrdinal,
                tin = fiscalConfig.businessUnitCode,
                terminalCode = terminalCode,
                softwareCode = fiscalConfig.softCode,
                totalFormatted = fmtTotal
            )

            // Rebuild signed XML with fresh ordinal
            val lineRows = offlineDatabase.offlineInvoiceLineDao().getByInvoiceId(entityId)
            // Lines are rebuilt from stored values, not recalculated. A missing measure unit
            // defaults to "piece".
            val calculatedLines = lineRows.map { row ->
                me.jalvavia.data.sync.fiscal.InvoiceCalculation.CalculatedLine(
                    name = row.name,
                    code = row.code,
                    measureUnitCode = row.measureUnitCode ?: "piece",
                    quantity = java.math.BigDecimal.valueOf(row.quantity),
                    unitPriceBeforeVat = java.math.BigDecimal.valueOf(row.unitPriceBeforeVat),
                    unitPriceAfterVat = java.math.BigDecimal.valueOf(row.unitPriceAfterVat),
                    priceBeforeVat = java.math.BigDecimal.valueOf(row.priceBeforeVat),
                    vatAmount = java.math.BigDecimal.valueOf(row.vatAmount),
                    priceAfterVat = java.math.BigDecimal.valueOf(row.priceAfterVat),
                    vatRate = java.math.BigDecimal.valueOf(row.vatRate),
                    discountPercent = java.math.BigDecimal.valueOf(row.discountPercent),
                    vatExemptionCode = row.vatExemptionCode
                )
            }

            val sameTaxes: List<InvoiceCalculation.SameTaxGroup> = try {
                val type = object : TypeToken<List<InvoiceCalculation.SameTaxGroup>>() {}.type
                // A null sameTaxes string makes Gson return null, which becomes an empty list.
                com.google.gson.Gson().fromJson<List<InvoiceCalculation.SameTaxGroup>>(invoice.sameTaxes, type) ?: emptyList()
            } catch (e: Exception) {
                FileLogger.e("OutboxProcessor", "Collision re-sign: sameTaxes JSON unparseable for outbox $outboxId, using empty", e)
                emptyList()
            }

            // A missing city becomes an empty string rather than null in the XML params.
            val sellerCity = session.company?.address?.city ?: ""

            val params = withSignedBuyerOf(me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.InvoiceXmlParams(
                invoiceNumber = newInvoiceNumber,
                invoiceOrdinalNumber = newOrdinal,
                invoiceType = invoice.invoiceType,
                invType = invoice.invType,
                tin = companyTaxNumber,
                btCode = fiscalConfig.businessUnitCode,
                terminalCode = terminalCode,
                softwareCode = fiscalConfig.softCode,
                operatorCode = invoice.operatorCode,
                isIssuerInVAT = invoice.isIssuerInVat,
                datetimeCreated = invoice.issueDatetime,
                sendDate = invoice.sendDatetime,
                totalPriceWithoutVat = java.math.BigDecimal.valueOf(invoice.totalPriceWithoutVat),
                totalVatAmount = java.math.BigDecimal.valueOf(invoice.totalVatAmount),
                totalPrice = java.math.BigDecimal.valueOf(invoice.totalPrice),
                ikof = newIkof,
                jikr = newJikr,
                items = calculatedLines,
                sameTaxes = sameTaxes,
                paymentItems = paymentItems,
                sellerBusinessName = session.company?.name ?: "",
                sellerAddress = session.company?.address?.streetAndNumber ?: "",
                sellerTown = sellerCity,
                subseqDelivType = invoice.subseqDelivType,
                iicReference = invoice.iicRef,
                originalInvoiceIssueDatetime = invoice.originalIssueDatetime,
                correctiveInvoiceType = invoice.correctiveType,
                notes = invoice.notes,
                payDeadline = invoice.payDeadline,
                supplyDate = invoice.supplyDate,
                taxPeriod = invoice.taxPeriod
            ), invoice)

            val newSignedXml = me.jalvavia.data.sync.fiscal.FiscalXmlBuilder.buildSignedXml(params, privateKey, cert)

            // The invoice's fiscal data must be written before the outbox item goes back to
            // 'pending', so the next push never sends the old ordinal or XML.
            offlineDatabase.offlineInvoiceDao().updateFiscalData(
                id = entityId,
                invoiceNumber = newInvoiceNumber,
                ordinal = newOrdinal,
                ikof = newIkof,
                jikr = newJikr,
                signedXml = newSignedXml,
                qrUrl = newQrUrl
            )

            // Reset outbox item to pending; the next push attempt uses the
            // corrected ordinal.
            offlineDatabase.syncOutboxDao().updateResult(
                id = outboxId,
                status = "pending",
                message = "Collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber"
            )

            // Success is logged to both logcat and the file log before it is reported.
            Log.i("OutboxProcessor", "Ordinal collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber")
            me.jalvavia.util.log.FileLogger.i("OutboxProcessor", "Ordinal collision recovered: ${invoice.invoiceNumber} → $newInvoiceNumber")
            me.jalvavia.util.ApiErrorHelper.reportOrdinalCollision(
                context = "outbox_push",
                invoiceNumber = invoice.invoiceNumber,
                staleOrdinal = invoice.invoiceNumber.split("/").getOrNull(1)?.toIntOrNull(),
                backendOrdinal = backendOrdinal,
                terminalCode = terminalCode,
                fiscalYear = calYear,
                newInvoiceNumber = newInvoiceNumber,
                outboxId = outboxId,
                recovered = true
            )
        } catch (e: Exception) {
            // Invoice number, terminal and year are sent as null because the failure may happen
            // before any of them are known.
            Log.e("OutboxProcessor", "Ordinal collision recovery failed", e)
            me.jalvavia.util.log.FileLogger.e("OutboxProcessor", "Ordinal collision recovery failed", e)
            me.jalvavia.util.ApiErrorHelper.reportOrdinalCollision(
                context = "outbox_push",
                invoiceNumber = null,
                staleOrdinal = null,
                backendOrdinal = backendOrdinal,
                terminalCode = null,
                fiscalYear = null,
                outboxId = outboxId,
                recovered = false,
                recoveryError = e.message
            )
        }
    }

}
