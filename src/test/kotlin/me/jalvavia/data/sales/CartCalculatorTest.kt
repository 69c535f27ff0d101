package me.jalvavia.data.sales

import java.math.BigDecimal
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The sums a sale is paid and fiscalized with. */
class CartCalculatorTest {

    private fun line(id: Int, price: String, qty: Double, discount: String = "0") = CartItem(
        product = Product(id = id, name = "A$id", type = "GOODS", price = price, vatGroupId = 1, measureUnitId = 1),
        quantity = qty,
        discountPercent = BigDecimal(discount),
    )

    @Test
    fun theGlobalDiscountAppliesToWhatTheLineDiscountLeaves() {
        // 2 × 5.00 with 10% on the line and 20% on the cart: 10.00 × 0.9 × 0.8 = 7.20, not 10.00 × 0.7.
        val cart = listOf(line(1, "5.00", 2.0, "10"), line(2, "1.35", 3.0))

        assertEquals(BigDecimal("7.2000"), CartCalculator.lineFiscalTotal(cart[0], 20.0))
        assertEquals(BigDecimal("10.44"), CartCalculator.fiscalTotal(cart, 20.0))
        assertEquals(BigDecimal("13.05"), CartCalculator.subtotal(cart))
        assertEquals(BigDecimal("10.44"), CartCalculator.total(cart, 20.0))
    }

    @Test
    fun aLineLeftWithoutValueIsFound() {
        val free = line(2, "3.00", 1.0, "100")
        val cart = listOf(line(1, "3.00", 1.0), free)

        assertSame(free, CartCalculator.firstNonPositiveLine(cart, 0.0))
        assertNull(CartCalculator.firstNonPositiveLine(listOf(line(1, "3.00", 1.0)), 50.0))
    }
}
