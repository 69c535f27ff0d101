package me.jalvavia.ui.reports

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.report.CashPaymentBreakdown
import me.jalvavia.data.model.report.FiscalRange
import me.jalvavia.data.model.report.FiscalTotals
import me.jalvavia.data.model.report.InvoiceCategoryBreakdown
import me.jalvavia.data.model.report.NonCashPaymentBreakdown
import me.jalvavia.data.model.report.VatRateBreakdown
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Lokalni "Presjek" za trazeni period: the offline figures feeding the Presjek fiscal summary.
 *
 * Sekcije koje mogu izostati su nullable; [omittedSections] daje spisak sekcija
 * koje ovaj izvjestaj nema, kako bi ih UI mogao oznaciti unapred.
 */
data class LocalPresjek(
    /** Rows in scope (after the optional terminal filter). */
    val invoiceCount: Int,
    /** Day rows left out by the terminal filter. */
    val otherTerminalCount: Int,
    val totals: FiscalTotals,
    val vatBreakdown: List<VatRateBreakdown>?,
    /** Min/max assigned ESL ordinals, or null if none. */
    val fiscalInvoiceRange: FiscalRange?,
    val correctiveInvoices: InvoiceCategoryBreakdown,
    val offlineInvoices: InvoiceCategoryBreakdown,
    val cashPayments: CashPaymentBreakdown?,
    val nonCashPayments: NonCashPaymentBreakdown?,
) {
    /** Spisak sekcija koje ovaj presjek ne sadrzi; neke izostaju uvijek. */
    val omittedSections: List<String>
        get() = buildList {
            // Names are added in this fixed order; nullable sections appear only when their value
            // is null.
            if (vatBreakdown == null) add("vatBreakdown")
            if (fiscalInvoiceRange == null) add("fiscalInvoiceRange")
            // fiscalDayRange and orderInvoices are always listed because this class has no fields
            // for them.
            add("fiscalDayRange")
            add("orderInvoices")
            if (cashPayments == null) add("cashPayments")
            if (nonCashPayments == null) add("nonCashPayments")
            // withdrawal and cashCalculation are always listed too, so the list never has fewer
            // than four names.
            add("withdrawal")
            add("cashCalculation")
        }
}

/**
 * Folds one day's offline rows (optionally narrowed to a terminal) into the
 * Presjek figure set. Corrective rows and rows listed in [unfiscalizedIds]
 * additionally get their own category breakdowns.
 */
fun buildLocalPresjek(
    dayRows: List<OfflineInvoice>,
    terminalId: Int?,
    unfiscalizedIds: Set<Long>,
): LocalPresjek {
    val terminalRows = if (terminalId != null && terminalId > 0) {
        dayRows.filter { it.posTerminalId == terminalId }
    } else dayRows
    val correctiveRows = terminalRows.filter { it.invType == "CORRECTIVE" }
    /**
     * Selection is by id only, so a corrective row in this set is counted in both breakdowns.
     */
    val eskiRows = terminalRows.filter { it.id in unfiscalizedIds }
    val paymentSums = sumPayments(terminalRows)

    // Totals come from the materialized money columns, not from the raw JSON blobs.
    val grossTotal = money(terminalRows.sumOf { BigDecimal.valueOf(it.totalPrice) })
    val taxBase = money(terminalRows.sumOf { BigDecimal.valueOf(it.totalPriceWithoutVat) })
    val taxAmount = money(terminalRows.sumOf { BigDecimal.valueOf(it.totalVatAmount) })

    // Per-VAT-rate breakdown is null when a same_taxes blob is corrupt.
    val vatBreakdown = vatBreakdown(terminalRows)

    val ordinals = terminalRows.mapNotNull(::fiscalOrdinal)
    /**
     * Rows with no derivable ordinal are skipped; if none remain the range is null.
     */
    val range = ordinals.takeIf { it.isNotEmpty() }?.let { FiscalRange(it.min(), it.max()) }
    val correctiveBreakdown = category(correctiveRows)
    val eskiBreakdown = category(eskiRows)
    // Payment-method breakdowns come from the raw payment_methods JSON; a
    // corrupt blob only blanks them (null), the document totals stay exact.
    val cashBreakdown = paymentSums?.let {
        CashPaymentBreakdown(
            banknote = it.of("BANKNOTE"),
            card = it.of("CARD"),
            order = money(BigDecimal.ZERO),
            otherCash = it.of("OTHER-CASH"),
        )
    }
    val nonCashBreakdown = paymentSums?.let {
        NonCashPaymentBreakdown(
            businessCard = it.of("BUSINESSCARD"),
            svoucher = it.of("SVOUCHER"),
            company = it.of("COMPANY"),
            order = it.of("ORDER"),
            advance = it.of("ADVANCE"),
            account = it.of("ACCOUNT"),
            faktoring = it.of("FACTORING"),
            other = it.of("OTHER"),
        )
    }
    return LocalPresjek(
        invoiceCount = terminalRows.size,
        otherTerminalCount = dayRows.size - terminalRows.size,
        totals = FiscalTotals(taxBase, taxAmount, grossTotal, null, null),
        vatBreakdown = vatBreakdown,
        fiscalInvoiceRange = range,
        correctiveInvoices = correctiveBreakdown,
        offlineInvoices = eskiBreakdown,
        cashPayments = cashBreakdown,
        nonCashPayments = nonCashBreakdown,
    )
}

/**
 * Assigned fiscal ordinal of a row: explicit [OfflineInvoice.invoiceOrdinal], or the
 * second segment of a four-part invoice number.
 */
fun fiscalOrdinal(row: OfflineInvoice): Int? {
    // An explicit positive ordinal wins; otherwise "a/17/c/d" yields 17, and any other shape or a
    // non-positive segment yields null.
    if (row.invoiceOrdinal > 0) return row.invoiceOrdinal
    val parts = row.invoiceNumber.split("/")
    return if (parts.size == 4) parts[1].toIntOrNull()?.takeIf { it > 0 } else null
}

private fun category(rows: List<OfflineInvoice>) =
    InvoiceCategoryBreakdown(
        rows.size,
        money(rows.sumOf { BigDecimal.valueOf(it.totalVatAmount) }),
        money(rows.sumOf { BigDecimal.valueOf(it.totalPrice) }),
    )

// ── Payment breakdown (from raw payment_methods JSON) ────────────────────

/** Payment totals keyed by upper-cased method type, read from `{type, amount}` entries. */
private class PaymentSums(private val byType: Map<String, BigDecimal>) {
    // A method that never occurs reports 0.00 rather than null.
    fun of(type: String): BigDecimal = money(byType[type] ?: BigDecimal.ZERO)
}

private fun sumPayments(rows: List<OfflineInvoice>): PaymentSums? {
    val acc = mutableMapOf<String, BigDecimal>()
    for (row in rows) {
        // One null, unparsable or non-array blob on any row blanks the whole payment breakdown
        // rather than under-reporting it.
        val array = parseArray(row.paymentMethods) ?: return null
        for (el in array) {
            val obj = el as? JsonObject ?: return null
            // Types are upper-cased, so "banknote" lands in BANKNOTE; types that no `of` call asks
            // for are summed but never reported.
            val type = (obj.get("type")?.takeIf { it.isJsonPrimitive })?.asString?.uppercase()
                ?: return null
            val amount = runCatching { obj.get("amount").asBigDecimal }.getOrNull() ?: return null
            acc[type] = (acc[type] ?: BigDecimal.ZERO) + amount
        }
    }
    return PaymentSums(acc)
}

private fun vatBreakdown(rows: List<OfflineInvoice>): List<VatRateBreakdown>? {
    data class Acc(var base: BigDecimal = BigDecimal.ZERO, var tax: BigDecimal = BigDecimal.ZERO)
    val byRate = mutableMapOf<String, Acc>()
    for (row in rows) {
        val array = parseArray(row.sameTaxes) ?: return null
        // An empty blob is accepted only for a zero-total row; otherwise the
        // row's sale would silently drop out of the breakdown, so fail closed.
        if (array.size() == 0 && BigDecimal.valueOf(row.totalPrice).signum() != 0) return null
        for (el in array) {
            val obj = el as? JsonObject ?: return null
            val base = runCatching { obj.get("priceBeforeVat").asBigDecimal }.getOrNull() ?: return null
            val tax = runCatching { obj.get("vatAmount").asBigDecimal }.getOrNull() ?: return null
            val rate = runCatching { obj.get("vatRate").asBigDecimal }.getOrNull() ?: return null
            val exempt = obj.get("exemptionCode")?.takeIf { it.isJsonPrimitive }?.asString?.isNotBlank() == true
            // Exempt lines are grouped under one key whatever their rate, and trailing zeros are
            // stripped so 21.00 and 21 share the "21" bucket.
            val key = if (exempt) EXEMPT_RATE else rate.stripTrailingZeros().toPlainString()
            val acc = byRate.getOrPut(key) { Acc() }
            acc.base = acc.base + base
            acc.tax = acc.tax + tax
        }
    }
    // Standard rates always appear, even at 0.00, followed by any other rates seen, with the
    // exempt bucket always last; a row at rate 10 gives 21, 15, 7, 0, 10, OSLOBODJENO.
    return (STANDARD_RATES + (byRate.keys - STANDARD_RATES.toSet() - EXEMPT_RATE) + EXEMPT_RATE).map { rate ->
        val acc = byRate[rate] ?: Acc()
        VatRateBreakdown(rate, money(acc.base), money(acc.tax), money(acc.base + acc.tax))
    }
}

private fun parseArray(json: String?): JsonArray? = json?.let {
    runCatching { JsonParser.parseString(it).takeIf { e -> e.isJsonArray }?.asJsonArray }.getOrNull()
}

/**
 * Applied to sums rather than to each row, so rounding happens once; 1.005 becomes 1.01.
 */
private fun money(value: BigDecimal): BigDecimal = value.setScale(2, RoundingMode.HALF_UP)

private const val EXEMPT_RATE = "OSLOBODJENO"

/** Whether a VAT line's rate is the exempt bucket ("oslobodjeno" in any case). */
internal fun isExemptRate(rate: String): Boolean = rate.equals(EXEMPT_RATE, ignoreCase = true)
private val STANDARD_RATES = listOf("21", "15", "7", "0")
