/*
 * Turns a checkout request into a signed fiscal invoice without a network round trip, using the
 * cached fiscal config, session, certificate, VAT groups, measure units and users from
 * OfflineDataStore. preSign runs the steps in a fixed order: it validates the input and the cache,
 * checks the certificate's expiry, prices the lines, checks the payment total, allocates the
 * ordinal from OfflineDatabase, derives the IKOF and IIC, builds the signed XML and finally the QR
 * URL. Every rejection before the ordinal step throws without calling allocateNextOrdinal, so the
 * counter is never touched by a rejected request. The private helpers map the payment inputs to
 * fiscal codes and resolve the operator code.
 */
package me.jalvavia.data.sync.fiscal

import android.util.Base64
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.sync.allocateNextOrdinal

/**
 * Composes the fiscal primitives — invoice calculation, IKOF/IIC derivation, XMLDSig envelope,
 * and ordinal allocation — into a single offline fiscal pipeline.
 */
class PreSignService(
    private val offlineDataStore: OfflineDataStore,
    private val offlineDatabase: OfflineDatabase
) {
    companion object {
        private const val TAG = "PreSignService"
        // Block fiscal signing at <24h remaining; force admin to sync the main terminal first.
        private const val CERT_PRE_EXPIRY_BLOCK_MS = 24L * 60 * 60 * 1000
    }

    /**
     * One basket line as entered at checkout; vatGroupId and measureUnitId are resolved against
     * the cached VAT groups and measure units in preSign, and the Double prices are converted
     * through BigDecimal.valueOf before any arithmetic.
     */
    data class LineItemInput(
        val vatGroupId: Int,
        val measureUnitId: Int,
        val name: String,
        val code: String?,
        val barcode: String? = null,
        val unitPriceWithVat: Double,
        val quantity: Double,
        val discountPercent: Double = 0.0,
        val productId: Int? = null
    )

    /**
     * type is a payment type name (BANKNOTE, CARD, ORDER, ADVANCE, SVOUCHER, OTHER-CASH,
     * FACTORING, BUSINESSCARD, COMPANY, ACCOUNT); see mapPaymentType.
     */
    data class PaymentItemInput(
        val type: String,
        val amount: Double,
        val advanceInvoiceIic: String? = null,
        val companyCardNumber: String? = null
    )

    /**
     * Everything preSign needs for one invoice; issueDatetime, when present, is used verbatim in
     * the IKOF, XML and QR URL, and only its first ten characters are parsed as the invoice date.
     */
    data class PreSignRequest(
        val operatorUserId: Int,
        val operatorCode: String?,
        val invType: String,
        val lineItems: List<LineItemInput>,
        val paymentItems: List<PaymentItemInput>,
        val issueDatetime: String? = null,
        val customerName: String? = null,
        val customerIdNumber: String? = null,
        val customerIdentificationType: String? = null,
        val customerTaxCardNumber: String? = null,
        val customerAddress: String? = null,
        val customerCity: String? = null,
        val customerCountry: String? = null,
        val iicRef: String? = null,
        val iicRefs: List<IICRefInput>? = null,
        val originalIssueDateTime: String? = null,
        val correctiveType: String? = null,
        val payDeadline: String? = null,
        val taxPeriod: String? = null,
        val supplyDate: String? = null,
        val notes: String? = null
    )

    /**
     * A referenced earlier invoice, carried into the XML as FiscalXmlBuilder.IICRef with its
     * amount converted to BigDecimal.
     */
    data class IICRefInput(
        val ikof: String,
        val issueDateTime: String,
        val amount: Double
    )

    /**
     * Result of preSign; year is the Europe/Podgorica calendar year the ordinal was allocated
     * under, and calculatedLines and sameTaxes come from computeTotals rather than from the raw
     * per-line calculation.
     */
    data class PreSignedInvoice(
        val ordinal: Int,
        val tcrCode: String,
        val year: Int,
        val invoiceNumber: String,
        val ikof: String,
        val iic: String,
        val signedXml: String,
        val issueDatetime: String,
        val qrUrl: String,
        val totalPrice: BigDecimal,
        val totalVatAmount: BigDecimal,
        val totalPriceWithoutVat: BigDecimal,
        val totalDiscount: BigDecimal,
        val calculatedLines: List<InvoiceCalculation.CalculatedLine>,
        val sameTaxes: List<InvoiceCalculation.SameTax>,
        // Per-step latency. Keys: configLoad, certLoad, ordinal, signXml, total.
        // Values in milliseconds.
        val timingsMs: Map<String, Long>
    )

    /**
     * Throws PreSignValidationException for input the cashier can correct,
     * CertSigningBlockedException for an expired or expiring certificate, and
     * IllegalStateException when cached sync data is missing or stale.
     */
    suspend fun preSign(request: PreSignRequest): PreSignedInvoice {
        val t0 = System.currentTimeMillis()

        // Checked before anything is loaded, so an empty basket fails even on a terminal that has
        // never synced.
        if (request.lineItems.isEmpty()) {
            throw PreSignValidationException("Račun bez stavki ne može da se potpiše — korpa je prazna")
        }

        // Load all sync data upfront
        val config = offlineDataStore.getFiscalConfig()
            ?: throw IllegalStateException("Fiscal config not available — re-sync required")
        val me = offlineDataStore.getSessionMe()
            ?: throw IllegalStateException("Session data not available — re-sync required")

        // Confirm the cached session data still belongs to the active terminal.
        val cachedTerminalId = me.terminal?.id
        val activeTerminalId = JalvaViaApplication.instance.sessionManager.getTerminalId()
        // The check runs only when both ids are known: a cached id of 7 with an active id of 0
        // passes, while 7 against 9 throws.
        if (cachedTerminalId != null && activeTerminalId > 0 && cachedTerminalId != activeTerminalId) {
            throw IllegalStateException(
                "Cached terminal ($cachedTerminalId) differs from session ($activeTerminalId) — re-sync required"
            )
        }

        val companyPib = me.company?.taxNumber
        if (companyPib == null) {
            throw IllegalStateException("Company PIB not available — re-sync required")
        }
        val tcrCode = me.terminal?.fiscalCode
        if (tcrCode == null) {
            throw IllegalStateException("Terminal TCR not available — re-sync required")
        }

        // A missing company or a null taxEnabled flag is treated as VAT-enabled.
        val vatEnabled = me.company?.taxEnabled ?: true
        val t1 = System.currentTimeMillis()

        // Guard: block signing if certificate is already expired or will expire within 24h
        val cert = offlineDataStore.getCertificate()
            ?: throw IllegalStateException("Certificate not available — re-sync required")
        // A null validUntil skips the expiry guard entirely, and a value Instant.parse rejects is
        // logged and also lets signing proceed.
        val expiryStr = cert.validUntil
        if (expiryStr != null) {
            val msUntilExpiry = try {
                Instant.parse(expiryStr).toEpochMilli() - System.currentTimeMillis()
            } catch (e: Exception) {
                Log.w(TAG, "Could not parse cert validUntil '$expiryStr': ${e.message}")
                null
            }
            if (msUntilExpiry != null) {
                if (msUntilExpiry <= 0) {
                    throw CertSigningBlockedException(
                        "Sertifikat je istekao. Obnovite sertifikat i sinhronizujte glavni terminal.",
                        code = "CERT_EXPIRED"
                    )
                } else if (msUntilExpiry < CERT_PRE_EXPIRY_BLOCK_MS) {
                    // Hours are rounded up and never shown as zero: 90 minutes left is 5,400,000 /
                    // 3,600,000 = 1.5, reported as 2; 23h30m is reported as 24.
                    val hoursLeft = maxOf(1, Math.ceil(msUntilExpiry / 3_600_000.0).toInt())
                    throw CertSigningBlockedException(
                        "Sertifikat ističe za $hoursLeft sat(i) i ne može se koristiti za nove račune. Obnovite sertifikat i sinhronizujte glavni terminal.",
                        code = "CERT_EXPIRING_SOON",
                        hoursLeft = hoursLeft
                    )
                }
            }
        }

        // Extract certificate and key from local PFX file
        val pfxBytes = Base64.decode(cert.pfx, Base64.DEFAULT)!!
        // The private key is used twice below, once to sign the IKOF into the IIC and once for the
        // XMLDSig envelope, and the certificate is embedded in the XML.
        val (privateKey, certificate) = FiscalCrypto.extractFromPfx(pfxBytes, cert.password)
        val t2 = System.currentTimeMillis()

        // An explicit operator code wins; otherwise the cached user's fiscal code is used.
        val operatorCode = resolveOperatorCode(request.operatorUserId, request.operatorCode)

        // Calculate line items
        val calculatedLines = request.lineItems.map { item ->
            val vatGroup = offlineDataStore.getVatGroups().find { it.id == item.vatGroupId }
                ?: throw IllegalStateException("VAT group ${item.vatGroupId} not found — re-sync required")

            // measureUnitId is a cached MeasureUnit row id; its code is signed as the unit,
            // falling back to "KOM" when the unit or its code is missing.
            val cached = offlineDataStore.getMeasureUnits().find { it.id == item.measureUnitId }
            val unit = cached?.code ?: "KOM"

            // A blank exemption code is passed as null, so it is treated the same as having no
            // exemption.
            InvoiceCalculation.calculateLine(
                InvoiceCalculation.LineInput(
                    name = item.name,
                    code = item.code,
                    unitPriceWithVat = BigDecimal.valueOf(item.unitPriceWithVat),
                    quantity = BigDecimal.valueOf(item.quantity),
                    vatRate = BigDecimal(vatGroup.percentage),
                    discountPercent = BigDecimal.valueOf(item.discountPercent),
                    measureUnitCode = unit,
                    exemptionCode = vatGroup.exemptionCode?.takeIf { it.isNotBlank() }
                )
            )
        }

        // From here on totals.lines, not calculatedLines, is what goes into the XML and the
        // result.
        val totals = InvoiceCalculation.computeTotals(calculatedLines)

        // Refuse to sign a regular invoice with a zero-priced or zero-qty line.
        val isCorrective = request.invType == "CORRECTIVE" || request.invType == "PROFORMA" || request.invType == "CREDIT_NOTE"
        if (!isCorrective) {
            // Because the test is signum() <= 0, a negative quantity or price is rejected too for
            // regular invoices; CORRECTIVE, PROFORMA and CREDIT_NOTE skip the whole check.
            val zeroLinePos = calculatedLines.firstOrNull {
                it.priceAfterVat.signum() <= 0 || it.quantity.signum() <= 0
            }
            if (zeroLinePos != null) {
                throw PreSignValidationException(
                    "Stavka \"${zeroLinePos.name}\" ima ukupnu cijenu 0,00 € — " +
                        "uklonite 100% popust ili unesite cijenu. Račun bez vrijednosti se " +
                        "ne može fiskalizovati."
                )
            }
        }

        // The payment breakdown must match the invoice total within one cent.
        val totalPaid = request.paymentItems.fold(BigDecimal.ZERO) { acc, pi ->
            acc.add(BigDecimal.valueOf(pi.amount))
        }.setScale(2, RoundingMode.HALF_UP)
        val expectedTotal = totals.totalPrice
        // The sum is first rounded HALF_UP to cents, then compared: for a total of 12.50, payments
        // of 12.49 pass (difference exactly 0.01), 12.48 is rejected, and 12.495 rounds to 12.50.
        if (totalPaid.subtract(expectedTotal).abs() > BigDecimal("0.01")) {
            throw PreSignValidationException(
                "Iznos plaćanja ($totalPaid €) ne odgovara ukupnom iznosu računa ($expectedTotal €) — " +
                    "račun nije potpisan. Potvrdite naplatu ponovo."
            )
        }

        // Parse effective invoice date from the ISO string's date part (yyyy-MM-dd), defaulting
        // to today. Drives the invoice number, the ordinal year and the fiscal date-time.
        val invoiceDate: Date = request.issueDatetime
            ?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it.take(10)) }
            ?: Date()

        // Use the supplied issue datetime as-is, otherwise format the invoice date with its offset.
        val issueDatetime = request.issueDatetime ?: FiscalDateTime.formatWithOffset(invoiceDate)

        // The invoice date is parsed in the device's default zone, but its year is read in
        // Europe/Podgorica, and that year keys the ordinal counter for this TCR.
        val invoiceYear = Calendar.getInstance(TimeZone.getTimeZone("Europe/Podgorica"))
            .apply { time = invoiceDate }.get(Calendar.YEAR)
        // A null result means no counter row exists for this TCR and year, which fails instead of
        // starting a new sequence.
        val ordinal = allocateNextOrdinal(offlineDatabase, tcrCode, invoiceYear)
            ?: throw IllegalStateException("Ordinal counter not seeded — hydration must complete first")
        val t3 = System.currentTimeMillis()

        // Build invoice number
        val invoiceNumber = FiscalDateTime.buildInvoiceNumber(
            config.businessUnitCode, ordinal, tcrCode, invoiceDate
        )

        // Generate IKOF and IIC
        val ikof = FiscalCrypto.generateIKOF(
            companyPib, issueDatetime, invoiceNumber,
            config.businessUnitCode, tcrCode, config.softCode,
            totals.totalPrice.toPlainString()
        )
        // The IKOF inputs include the total as toPlainString so that no exponent notation reaches
        // the hash input; the IIC is that IKOF signed with the certificate's private key.
        val iic = FiscalCrypto.signIKOF(ikof, privateKey)

        // Determine typeOfInv based on payment items
        val typeOfInv = determineTypeOfInv(request.paymentItems)

        // Build payment items
        val paymentItems = request.paymentItems.map { pi ->
            FiscalXmlBuilder.PaymentItem(
                type = mapPaymentType(pi.type),
                amount = BigDecimal.valueOf(pi.amount),
                advanceInvoiceIic = pi.advanceInvoiceIic?.trim()?.uppercase(),
                companyCardNumber = pi.companyCardNumber
            )
        }

        // Build invoice XML params
        val params = FiscalXmlBuilder.InvoiceXmlParams(
            invoiceNumber = invoiceNumber,
            ordinal = ordinal,
            typeOfInv = typeOfInv,
            invType = request.invType,
            companyPIN = companyPib,
            businessUnitCode = config.businessUnitCode,
            tcrCode = tcrCode,
            softwareCode = config.softCode,
            operatorCode = operatorCode,
            vatEnabled = vatEnabled,
            issueDateTime = issueDatetime,
            invoiceIssueDateTime = issueDatetime,
            totalPriceWithoutVat = totals.totalPriceWithoutVat,
            totalVatAmount = totals.totalVatAmount,
            totalPrice = totals.totalPrice,
            ikof = ikof,
            iic = iic,
            calculatedLines = totals.lines,
            sameTaxes = totals.sameTaxes,
            payments = paymentItems,
            sellerName = me.company?.name ?: "Unknown",
            sellerAddress = config.companyAddress,
            sellerTown = config.companyCity,
            customerName = request.customerName,
            customerAddress = request.customerAddress,
            customerCity = request.customerCity,
            customerCountry = request.customerCountry,
            customerIdNumber = request.customerIdNumber,
            customerIdentificationType = request.customerIdentificationType,
            customerTaxCardNumber = request.customerTaxCardNumber,
            iicRef = request.iicRef,
            originalIssueDateTime = request.originalIssueDateTime,
            correctiveType = request.correctiveType,
            iicRefs = request.iicRefs?.map { ref ->
                FiscalXmlBuilder.IICRef(ref.ikof, ref.issueDateTime, BigDecimal.valueOf(ref.amount))
            },
            payDeadline = request.payDeadline,
            currentTaxPeriod = request.taxPeriod,
            supplyDate = request.supplyDate,
            notes = request.notes
        )

        // Build signed XML
        val signedXml = FiscalXmlBuilder.buildSignedXml(params, privateKey, certificate)
        // t4 is taken before the QR URL and logging, so neither is counted in any timing.
        val t4 = System.currentTimeMillis()

        // Uses the same issueDatetime, ordinal and plain-string total that went into the IKOF, and
        // config.isTestMode is passed through with them.
        val qrUrl = FiscalDateTime.generateQrUrl(
            config.isTestMode, ikof, companyPib, issueDatetime,
            ordinal, config.businessUnitCode, tcrCode,
            config.softCode, totals.totalPrice.toPlainString()
        )

        // Per-phase timings for the log and the returned invoice.
        val configLoadMs = t1 - t0
        // certLoad covers reading the certificate, the expiry guard, Base64 decoding and PFX
        // extraction.
        val certLoadMs = t2 - t1
        // Despite the key name, this span also covers operator resolution, line pricing, totals
        // and both validation checks before the ordinal is allocated.
        val ordinalMs = t3 - t2
        // Covers the invoice number, IKOF, IIC and building the signed XML.
        val signMs = t4 - t3
        // Spans t0 to t4, so it equals the sum of the four phases above.
        val totalMs = t4 - t0
        Log.i(
            TAG,
            "Pre-signed invoice: $invoiceNumber (IKOF=$ikof, ordinal=$ordinal, total=${totals.totalPrice}, " +
                "config=${configLoadMs}ms, cert=${certLoadMs}ms, ordinal=${ordinalMs}ms, " +
                "sign=${signMs}ms, total=${totalMs}ms)"
        )

        return PreSignedInvoice(
            ordinal = ordinal,
            tcrCode = tcrCode,
            year = invoiceYear,
            invoiceNumber = invoiceNumber,
            ikof = ikof,
            iic = iic,
            signedXml = signedXml,
            issueDatetime = issueDatetime,
            qrUrl = qrUrl,
            totalPrice = totals.totalPrice,
            totalVatAmount = totals.totalVatAmount,
            totalPriceWithoutVat = totals.totalPriceWithoutVat,
            totalDiscount = totals.totalDiscount,
            calculatedLines = totals.lines,
            sameTaxes = totals.sameTaxes,
            timingsMs = mapOf(
                "configLoad" to configLoadMs,
                "certLoad" to certLoadMs,
                "ordinal" to ordinalMs,
                "signXml" to signMs,
                "total" to totalMs
            )
        )
    }

    /**
     * Reduce the payment breakdown to the CASH/NONCASH discriminator: CASH if any
     * payment type from the cash set is present, NONCASH otherwise.
     */
    private fun determineTypeOfInv(payments: List<PaymentItemInput>): String {
        // Any single type from this set makes the whole invoice CASH: ACCOUNT plus CARD gives
        // CASH, while ACCOUNT alone or FACTORING alone gives NONCASH.
        val cashTypes = setOf("BANKNOTE", "CASH", "CARD", "ORDER", "ADVANCE", "SVOUCHER", "OTHER-CASH")
        // The comparison uppercases the type, so "card" counts as cash just as "CARD" does,
        // matching the case-insensitive mapping below.
        return if (payments.any { it.type.uppercase() in cashTypes }) "CASH" else "NONCASH"
    }

    private fun mapPaymentType(type: String): String {
        // "CASH" is an alias for BANKNOTE, names are matched case-insensitively, and any unlisted
        // name becomes "OTHER" instead of failing, so a typo is signed as OTHER.
        return when (type.uppercase()) {
            "BANKNOTE", "CASH" -> "BANKNOTE"
            "CARD" -> "CARD"
            "ACCOUNT" -> "ACCOUNT"
            "ORDER" -> "ORDER"
            "SVOUCHER" -> "SVOUCHER"
            "ADVANCE" -> "ADVANCE"
            "OTHER-CASH" -> "OTHER-CASH"
            "FACTORING" -> "FACTORING"
            "BUSINESSCARD" -> "BUSINESSCARD"
            "COMPANY" -> "COMPANY"
            else -> "OTHER"
        }
    }

    /**
     * Resolve the operator code to sign: a non-blank override wins; otherwise look up
     * the cached user's fiscal code. Throws when neither yields a code.
     */
    private fun resolveOperatorCode(userId: Int, overrideCode: String?): String {
        // A whitespace-only override such as "  " counts as absent and falls through to the user
        // lookup.
        if (!overrideCode.isNullOrBlank()) return overrideCode
        // Throws both when no cached user has this id and when that user's fiscalCode is null.
        return offlineDataStore.getUsers().find { it.id == userId }?.fiscalCode
            ?: throw IllegalStateException("Operator $userId not found or missing fiscal code — re-sync required")
    }
}
