/*
 * Models one editable cart line: product, quantity, unit price, percentage discount and VAT data;
 * total and discount amount are recomputed from these fields on every read rather than stored.
 */
package me.jalvavia.data.model

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

data class CartItem(
    val id: String = UUID.randomUUID().toString(),
    val product: Product,
    var quantity: Double = 1.0,
    var unitPrice: BigDecimal = BigDecimal(product.price),
    var discountPercent: BigDecimal = BigDecimal.ZERO,
    var note: String = "",
    var vatGroupId: Int? = null,
    var vatExemptionCode: String? = null,
    var isPriceModified: Boolean = false,
    var segmentIndex: Int = 0,
    val fromScaleLabel: Boolean = false,
    val diplomatPrior: DiplomatLinePrior? = null,
) : Serializable {
    init {
        // Rounds quantity half-up to three decimals, e.g. 1.23456 becomes 1.235; this rounding
        // runs only at construction.
        quantity = quantity.toBigDecimal().setScale(3, RoundingMode.HALF_UP).toDouble()
    }

    val total: BigDecimal
        get() {
            // Line amount is rounded to cents before the discount, e.g. 2.50 × 1.235 = 3.0875 →
            // 3.09; 10% off gives 0.31, so total is 2.78.
            val unitTotal =
                unitPrice.multiply(quantity.toBigDecimal())
                    .setScale(2, RoundingMode.HALF_UP)
            val discountAmount =
                unitTotal.multiply(discountPercent)
                    .divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
            return unitTotal.subtract(discountAmount)
        }
    
    val discountAmount: BigDecimal
        get() {
            // Repeats the total's arithmetic, so both must change together to stay consistent.
            val unitTotal =
                unitPrice.multiply(quantity.toBigDecimal())
                    .setScale(2, RoundingMode.HALF_UP)
            return unitTotal.multiply(discountPercent)
                .divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        }
    
    fun hasDiscount(): Boolean {
        return discountPercent > BigDecimal.ZERO
    }
    
    val isVatExempt: Boolean
        get() = vatExemptionCode != null
    
    fun incrementQuantity() {
        quantity += 1.0
    }
    
    fun decrementQuantity() {
        // Subtracts only when quantity is above 1, so 1 stays 1 but 1.5 becomes 0.5.
        if (quantity > 1.0) {
            quantity -= 1.0
        }
    }
}
