package me.jalvavia.data.sales

import java.math.BigDecimal
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A diplomat's bill goes on the plain 0% group without VAT, and comes back exactly when the buyer changes. */
class DiplomatPricingTest {

    private fun line(id: Int, price: String) = CartItem(
        product = Product(id = id, name = "A$id", type = "GOODS", price = price, vatGroupId = 1, measureUnitId = 1),
    )

    @Test
    fun vatIsTakenOutAndPutBackExactly() {
        val cart = listOf(line(1, "12.10"))

        val applied = DiplomatPricing.apply(cart, zeroVatGroupId = 9) { BigDecimal("21") } as DiplomatPricing.Switch.Applied
        val onZero = applied.cart.single()
        assertEquals(BigDecimal("10.0000"), onZero.unitPrice)
        assertEquals(9, onZero.vatGroupId)

        assertEquals(BigDecimal("12.10"), DiplomatPricing.restore(applied.cart).single().unitPrice)
    }

    @Test
    fun anUnknownRateOrNoZeroGroupRefusesTheWholeCart() {
        val cart = listOf(line(1, "12.10"), line(2, "5.00"))

        val unknown = DiplomatPricing.apply(cart, zeroVatGroupId = 9) { if (it.product.id == 2) null else BigDecimal("21") }
        assertEquals(2, (unknown as DiplomatPricing.Switch.UnknownRate).line.product.id)
        assertTrue(DiplomatPricing.apply(cart, zeroVatGroupId = null) { BigDecimal("21") } is DiplomatPricing.Switch.NoZeroGroup)
    }
}
