package me.jalvavia.data.sales

import java.math.BigDecimal
import java.math.RoundingMode
import me.jalvavia.data.model.CartItem

/**
 * Pure cart arithmetic shared by the sales flows.
 *
 * Kept free of UI/Android deps.
 */
object CartCalculator {

    /** Sum of all line totals. */
    fun subtotal(cart: List<CartItem>): BigDecimal =
        cart.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.total) }

    /**
     * Sum of line totals computed with the item discount set to zero.
     * Used to show the gross-before-discount figure.
     */
    fun subtotalBeforeLineDiscounts(cart: List<CartItem>): BigDecimal =
        cart.map { it.copy(discountPercent = BigDecimal.ZERO) }.let { subtotal(it) }

    /** Global cart discount amount at [globalPercent], rounded half-up to 2dp. */
    fun globalDiscount(cart: List<CartItem>, globalPercent: Double): BigDecimal =
        subtotal(cart)
            .multiply(BigDecimal.valueOf(globalPercent))
            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)

    /** Final total: line subtotal minus the global discount. */
    fun total(cart: List<CartItem>, globalPercent: Double): BigDecimal =
        subtotal(cart).subtract(globalDiscount(cart, globalPercent))

    /**
     * Combined line-discount percentage: the item discount plus the global
     * percentage applied to the remaining share.
     * Falls back to the plain item discount when [globalPercent] is not positive.
     */
    fun combinedLineDiscountPercent(itemDiscount: BigDecimal, globalPercent: Double): BigDecimal {
        if (globalPercent <= 0.0) return itemDiscount
        // The global percent applies only to what the item discount leaves. Example: item 10 and
        // global 20 give residual 90, 18 more, combined 28, not 30.
        val residual = BigDecimal(100).subtract(itemDiscount)
        val largest = residual
            .multiply(BigDecimal.valueOf(globalPercent))
            .divide(BigDecimal(100), 10, RoundingMode.HALF_UP)
        return itemDiscount.add(largest)
    }

    /**
     * Line fiscal total: (qty × unit) carrying the combined item+global discount,
     * rounded half-up to 0.0001 (4dp).
     */
    fun lineFiscalTotal(item: CartItem, globalPercent: Double): BigDecimal {
        val combined = combinedLineDiscountPercent(item.discountPercent, globalPercent)
        // Example: combined 28 gives a factor of 0.72.
        val factor = BigDecimal.ONE.subtract(combined.divide(BigDecimal(100), 10, RoundingMode.HALF_UP))
        // Example: qty 2 at 5.00 with factor 0.72 gives 7.2000. Lines are rounded to 4dp before
        // fiscalTotal rounds the sum to 2dp, so the result can differ slightly from total().
        return item.unitPrice.multiply(BigDecimal.valueOf(item.quantity)).multiply(factor)
            .setScale(4, RoundingMode.HALF_UP)
    }

    /** Sum of [lineFiscalTotal] over the cart, rounded half-up to 2dp. */
    fun fiscalTotal(cart: List<CartItem>, globalPercent: Double): BigDecimal =
        cart.fold(BigDecimal.ZERO) { acc, item -> acc.add(lineFiscalTotal(item, globalPercent)) }
            .setScale(2, RoundingMode.HALF_UP)

    /**
     * Returns the first cart line whose fiscal total is non-positive (≤ 0), or null.
     */
    fun firstNonPositiveLine(cart: List<CartItem>, globalPercent: Double): CartItem? =
        cart.firstOrNull { lineFiscalTotal(it, globalPercent).signum() <= 0 }

    /**
     * Difference between [subtotal] and [total], clamped at 0.
     */
    fun totalDiscount(cart: List<CartItem>, globalPercent: Double): BigDecimal =
        subtotal(cart).subtract(total(cart, globalPercent)).max(BigDecimal.ZERO)
}
