package me.jalvavia.data.sync

import android.util.Log
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.sync.PushCashDepositPayload
import me.jalvavia.data.model.sync.PushInvoicePayload
import me.jalvavia.data.model.sync.PushSyncEntry
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore
) {

    /**
     * Builds one push entry per outbox row, in input order. Rows whose entity is missing, whose
     * type is unknown or whose build throws are left out, so the result can be shorter than the
     * input. Empty input gives an empty list.
     */
    private suspend fun buildPushEntries(outboxEntries: List<SyncOutbox>): List<PushSyncEntry> {
        val entries = mutableListOf<PushSyncEntry>()
        for (outbox in outboxEntries) {
            try {
                // Only "invoice" and "cash_deposit" are handled. Any other entityType falls
                // through and adds no entry for that row.
                when (outbox.entityType) {
                    "invoice" -> {
                        val invoice = offlineDatabase.offlineInvoiceDao().getById(outbox.entityId)
                            ?: continue
                        val lines = offlineDatabase.offlineInvoiceLineDao()
                            .getByInvoiceId(outbox.entityId)

                        // Self-heal invoices whose posTerminalId was never set, using the
                        // terminal id of the currently logged-in session.
                        //
                        // Heal only when the invoice's TCR code matches the session's
                        // terminal fiscal_code. Otherwise leave pos_terminal_id as it is
                        // and let the backend handle the mismatch.
                        var resolvedPosTerminalId = invoice.posTerminalId
                        // Zero and negative ids both count as unset. Any positive id is sent
                        // unchanged, even if it differs from the session terminal.
                        if (invoice.posTerminalId <= 0) {
                            val sessionTerminal = offlineDataStore.getSessionMe()?.terminal
                            // The -1 fallback fails the > 0 check below, so a missing session or
                            // terminal never heals.
                            val sessionTerminalId = sessionTerminal?.id ?: -1
                            val sessionFeskal = sessionTerminal?.fiscalCode
                            // A null session fiscal code never matches, even when the invoice's
                            // tcrCode is also null.
                            val tcrMatches = sessionFeskal != null && sessionFeskal == invoice.tcrCode
                            if (sessionTerminalId > 0 && tcrMatches) {
                                // Persist the healed id.
                                offlineDatabase.offlineInvoiceDao()
                                    .updatePosTerminalId(invoice.id, sessionTerminalId)
                                // invoice is not reloaded, so invoice.posTerminalId still holds
                                // the old value. The log below prints it as the "from" id, and the
                                // payload uses resolvedPosTerminalId.
                                resolvedPosTerminalId = sessionTerminalId
                                FileLogger.w(
                                    "OutboxProcessor",
                                    "Self-healed pos_terminal_id ${invoice.posTerminalId} -> $sessionTerminalId for invoice ${invoice.invoiceNumber} (tcr=${invoice.tcrCode})"
                                )
                            } else {
                                FileLogger.e(
                                    "OutboxProcessor",
                                    "Cannot self-heal pos_terminal_id=${invoice.posTerminalId} for invoice ${invoice.invoiceNumber}: resolvedId=$sessionTerminalId sessionTcr=$sessionFeskal invoiceTcr=${invoice.tcrCode} — leaving for backend heal"
                                )
                            }
                        }

                        // Invoice snapshot, empty JSON object when missing
                        val invoiceSnapshotObj: String = invoice.invoiceSnapshot ?: "{}"

                        // Format receiptPrintedAt as ISO 8601 string if present
                        val receiptPrintedAtStr: String? = invoice.receiptPrintedAt?.let { ts ->
                            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                            // UTC is required because the pattern writes a literal 'Z' instead of
                            // the real offset. For example, ts = 0 formats as
                            // "1970-01-01T00:00:00.000Z". A fresh formatter per invoice avoids
                            // sharing SimpleDateFormat, which is not thread-safe.
                            fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            fmt.format(java.util.Date(ts))
                        }

                        // Booleans are sent as 1/0, not true/false. offline_idempotency_key comes
                        // from the outbox row, not the invoice.
                        val invoiceMap: Map<String, Any?> = mapOf(
                            "id" to invoice.id,
                            "invoice_number" to invoice.invoiceNumber,
                            "invoice_ordinal" to invoice.invoiceOrdinal,
                            "invoice_type" to invoice.invoiceType,
                            "inv_type" to invoice.invType,
                            "issue_datetime" to invoice.issueDatetime,
                            "send_datetime" to invoice.sendDatetime,
                            "fiscal_date" to invoice.fiscalDate,
                            "total_price" to invoice.totalPrice,
                            "total_price_without_vat" to invoice.totalPriceWithoutVat,
                            "total_vat_amount" to invoice.totalVatAmount,
                            "total_discount" to invoice.totalDiscount,
                            "ikof" to invoice.ikof,
                            "iic" to invoice.iic,
                            "signed_xml" to invoice.signedXml,
                            "qr_url" to invoice.qrUrl,
                            "business_unit_code" to invoice.businessUnitCode,
                            "tcr_code" to invoice.tcrCode,
                            "operator_code" to invoice.operatorCode,
                            "soft_code" to invoice.softCode,
                            "company_pib" to invoice.companyPib,
                            "is_issuer_in_vat" to if (invoice.isIssuerInVat) 1 else 0,
                            // Buyer fields
                            *pushBuyerFields(invoice),
                            // Offline extras
                            "contact_id" to invoice.contactId,
                            "table_id" to invoice.tableId,
                            "payment_methods" to remapPaymentMethodsKey(invoice.paymentMethods),
                            "same_taxes" to invoice.sameTaxes,
                            "approvals" to invoice.approvals,
                            "invoice_snapshot" to invoiceSnapshotObj,
                            "notes" to invoice.notes,
                            // Refund/correction fields
                            "iic_ref" to invoice.iicRef,
                            "iic_refs" to invoice.iicRefs,
                            "original_issue_datetime" to invoice.originalIssueDatetime,
                            "corrective_type" to invoice.correctiveType,
                            // Pay-deadline and sale fields
                            "pay_deadline" to invoice.payDeadline,
                            "tax_period" to invoice.taxPeriod,
                            "supply_date" to invoice.supplyDate,
                            "business_unit_id" to invoice.businessUnitId,
                            "pos_terminal_id" to resolvedPosTerminalId,
                            "operator_user_id" to invoice.operatorUserId,
                            "subseq_deliv_type" to invoice.subseqDelivType,
                            "offline_idempotency_key" to outbox.offlineIdempotencyKey,
                            // Receipt print timing
                            "receipt_printed_at" to receiptPrintedAtStr
                        )

                        // An invoice with no lines still produces an entry, with an empty lines
                        // list.
                        val linesPayload: List<Map<String, Any?>> = lines.map { line ->
                            // Default measure_unit_code when missing
                            val uomCode = line.measureUnitCode ?: "KOM"
                            mapOf(
                                "id" to line.id,
                                "offline_invoice_id" to line.offlineInvoiceId,
                                "line_number" to line.lineNumber,
                                "product_id" to line.productId,
                                "vat_group_id" to line.vatGroupId,
                                "measure_unit_id" to line.measureUnitId,
                                "name" to line.name,
                                "code" to line.code,
                                "barcode" to line.barcode,
                                "quantity" to line.quantity,
                                "unit_price_before_vat" to line.unitPriceBeforeVat,
                                "unit_price_after_vat" to line.unitPriceAfterVat,
                                "price_before_vat" to line.priceBeforeVat,
                                "vat_amount" to line.vatAmount,
                                "price_after_vat" to line.priceAfterVat,
                                "vat_rate" to line.vatRate,
                                "is_vat_exempt" to if (line.isVatExempt) 1 else 0,
                                "vat_exemption_code" to line.vatExemptionCode,
                                "discount_percent" to line.discountPercent,
                                "original_unit_price_after_vat" to line.originalUnitPriceAfterVat,
                                "measure_unit_code" to uomCode,
                                "rebate_reducing_base" to if (line.rebateReducingBase) 1 else 0,
                                // Per-line operator note
                                "note" to line.note
                            )
                        }

                        // ikof and signedXml are sent both at the top level and inside the invoice
                        // map.
                        val payload = PushInvoicePayload(
                            ikof = invoice.ikof,
                            signedXml = invoice.signedXml,
                            invoice = invoiceMap,
                            lines = linesPayload
                        )

                        // The entry id is the outbox row id, not the invoice id, so push results
                        // map back to outbox rows.
                        entries.add(
                            PushSyncEntry(
                                id = outbox.id,
                                entityType = "invoice",
                                payload = payload
                            )
                        )
                    }

                    "cash_deposit" -> {
                        // A missing deposit row is skipped the same way as a missing invoice, with
                        // no entry and no log.
                        val deposit = offlineDatabase.offlineCashDepositDao().getById(outbox.entityId)
                            ?: continue

                        val payload = PushCashDepositPayload(
                            requestUuid = deposit.requestUuid,
                            operation = deposit.operation,
                            amount = deposit.amount,
                            posTerminalId = deposit.posTerminalId,
                            operatorUserId = deposit.operatorUserId,
                            changeDatetime = deposit.changeDatetime
                        )

                        entries.add(
                            PushSyncEntry(
                                id = outbox.id,
                                entityType = "cash_deposit",
                                payload = payload
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // A failure on one row is logged and skipped. The remaining rows are still built.
                Log.e("OutboxProcessor", "Failed to build push entry for outbox ${outbox.id}", e)
                FileLogger.e("OutboxProcessor", "Failed to build push entry for outbox ${outbox.id}", e)
            }
        }
        return entries
    }

}
