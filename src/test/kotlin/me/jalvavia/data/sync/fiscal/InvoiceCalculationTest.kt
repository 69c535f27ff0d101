package me.jalvavia.data.sync.fiscal

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class InvoiceCalculationTest {

    private fun line(gross: String, qty: String, rate: String, discount: String = "0", exemption: String? = null) =
        InvoiceCalculation.calculateLine(
            InvoiceCalculation.LineInput(
                name = "Kafa", code = null, unitPriceWithVat = BigDecimal(gross), quantity = BigDecimal(qty),
                vatRate = BigDecimal(rate), discountPercent = BigDecimal(discount), measureUnitCode = "kom",
                exemptionCode = exemption,
            )
        )

    @Test
    fun `a discounted line takes its VAT out of the discounted gross`() {
        val l = line("100", "2", "20", "10")
        assertEquals(BigDecimal("180.0000"), l.priceAfterVat)
        assertEquals(BigDecimal("30.0000"), l.vatAmount)
        assertEquals(BigDecimal("150.0000"), l.priceBeforeVat)
        assertEquals(BigDecimal("75.0000"), l.unitPriceBeforeVat)
    }

    @Test
    fun `totals sum the lines, count the discount and group by rate and exemption`() {
        val totals = InvoiceCalculation.computeTotals(
            listOf(line("100", "2", "20", "10"), line("121", "1", "21"), line("50", "1", "0", exemption = "VAT_CL20"))
        )
        assertEquals(BigDecimal("351.00"), totals.totalPrice)
        assertEquals(BigDecimal("51.00"), totals.totalVatAmount)
        assertEquals(BigDecimal("20.00"), totals.totalDiscount)
        assertEquals(listOf(1, 1, 1), totals.sameTaxes.map { it.numOfItems })
    }

    @Test
    fun `a line given away at 100 percent adds nothing to the totals instead of failing`() {
        val totals = InvoiceCalculation.computeTotals(listOf(line("100", "1", "20", "100"), line("121", "1", "21")))
        assertEquals(BigDecimal("121.00"), totals.totalPrice)
    }

    @Test
    fun `a zero quantity gives a zero unit net price instead of failing`() {
        assertEquals(BigDecimal.ZERO.setScale(4), line("10", "0", "21").unitPriceBeforeVat)
    }
}
