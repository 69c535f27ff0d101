package me.jalvavia.ui.reports

import java.math.BigDecimal
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.report.FiscalRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the Presjek built on the device from the day's offline invoices. */
class LocalPresjekTest {

    private fun row(
        id: Long,
        terminal: Int = 1,
        total: Double = 12.1,
        vat: Double = 2.1,
        ordinal: Int = 0,
        number: String = "N$id",
        invType: String = "INVOICE",
        payments: String = """[{"type":"BANKNOTE","amount":$total}]""",
        taxes: String = """[{"vatRate":21,"priceBeforeVat":${total - vat},"vatAmount":$vat}]""",
    ) = OfflineInvoice(
        id = id, invoiceNumber = number, invoiceOrdinal = ordinal, issueDatetime = "2026-12-16T10:00:00+01:00",
        sendDatetime = "", fiscalDate = "2026-12-16", businessUnitId = 1, posTerminalId = terminal, invoiceType = "CASH",
        invType = invType, operatorCode = "op", tcrCode = "tc", businessUnitCode = "bu", softCode = "sw", companyPib = "1",
        isIssuerInVat = true, ikof = "ikof$id", iic = "iic$id", signedXml = "", qrUrl = "", totalPrice = total,
        totalVatAmount = vat, totalPriceWithoutVat = total - vat, totalDiscount = 0.0, paymentMethods = payments,
        sameTaxes = taxes, operatorUserId = 1, schemaName = "s",
    )

    @Test
    fun theTerminalsInvoicesAreSummedAndTheRestCounted() {
        val presjek = buildLocalPresjek(
            listOf(
                row(1, ordinal = 5),
                row(2, number = "bu/9/2026/tc", invType = "CORRECTIVE", total = -12.1, vat = -2.1),
                row(3, payments = """[{"type":"card","amount":12.1}]"""),
                row(4, terminal = 2),
            ),
            terminalId = 1,
            unfiscalizedIds = setOf(3L),
        )

        assertEquals(3, presjek.invoiceCount)
        assertEquals(1, presjek.otherTerminalCount)
        assertEquals(BigDecimal("12.10"), presjek.totals.turnover)
        assertEquals(BigDecimal("2.10"), presjek.totals.tax)
        // The ordinal, else the second part of the invoice number; a row with neither is skipped.
        assertEquals(FiscalRange(5, 9), presjek.fiscalInvoiceRange)
        assertEquals(1, presjek.correctiveInvoices.count)
        assertEquals(1, presjek.offlineInvoices.count)
        assertEquals(BigDecimal("0.00"), presjek.cashPayments!!.banknote)
        assertEquals(BigDecimal("12.10"), presjek.cashPayments!!.card)
    }

    @Test
    fun theVatLinesKeepTheStandardRatesAndPutTheExemptOnesLast() {
        val presjek = buildLocalPresjek(
            listOf(
                row(1, taxes = """[{"vatRate":10,"priceBeforeVat":10,"vatAmount":1},
                    {"vatRate":0,"priceBeforeVat":5,"vatAmount":0,"exemptionCode":"VAT_CL20"}]""", total = 16.0, vat = 1.0),
            ),
            terminalId = null,
            unfiscalizedIds = emptySet(),
        )

        val rates = presjek.vatBreakdown!!.map { it.rate }
        assertEquals(listOf("21", "15", "7", "0", "10", "OSLOBODJENO"), rates)
        assertTrue(isExemptRate(rates.last()))
        assertEquals(BigDecimal("5.00"), presjek.vatBreakdown!!.last().turnover)
        assertEquals(BigDecimal("0.00"), presjek.vatBreakdown!![3].turnover)
    }

    @Test
    fun anUnreadableBlobBlanksOnlyItsSection() {
        val presjek = buildLocalPresjek(listOf(row(1, payments = "not json"), row(2, taxes = "[]")), null, emptySet())

        assertNull(presjek.cashPayments)
        assertNull(presjek.nonCashPayments)
        assertNull(presjek.vatBreakdown)
        assertEquals(BigDecimal("24.20"), presjek.totals.turnover)
        assertTrue(presjek.omittedSections.containsAll(listOf("vatBreakdown", "cashPayments", "nonCashPayments")))
    }
}
