/*
 * Rebuilds a line's unit price before a one-time percentage discount and the money that discount
 * removed, then formats quantity, price and discount text for screens and receipts. amount builds
 * on originalUnitPrice, and each Double overload converts to BigDecimal and delegates to it.
 * qtyPriceSubline fits its text through a caller-supplied width function. The object holds no
 * mutable state.
 */
package me.jalvavia.util

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

/**
 * Display and print helpers for one-time line discounts.
 */
object DisplayLineDiscount {

    private val HUNDRED = BigDecimal(100)
    /**
     * 20 significant digits with HALF_UP; divide needs a MathContext because a quotient such as 1
     * / 0.7 has no exact decimal form and would otherwise throw ArithmeticException.
     */
    private val RECOVERY = MathContext(20, RoundingMode.HALF_UP)

    /**
     * Unit price before the line discount, used for display and receipts.
     * A positive [storedOriginal] is returned as is; otherwise the price is recovered from
     * [unitPriceAfterDiscount] and [discountPercent].
     */
    fun originalUnitPrice(
        unitPriceAfterDiscount: BigDecimal,
        discountPercent: BigDecimal,
        storedOriginal: BigDecimal? = null
    ): BigDecimal {
        if (storedOriginal != null && storedOriginal > BigDecimal.ZERO) return storedOriginal
        // Zero, negative and 100%-or-more discounts leave no price to recover, so the net price is
        // returned unchanged.
        if (discountPercent <= BigDecimal.ZERO || discountPercent >= HUNDRED) {
            return unitPriceAfterDiscount
        }
        if (unitPriceAfterDiscount <= BigDecimal.ZERO) return unitPriceAfterDiscount
        val factor = BigDecimal.ONE.subtract(discountPercent.divide(HUNDRED, RECOVERY))
        if (factor <= BigDecimal.ZERO) return unitPriceAfterDiscount
        // Example: 90 after a 10% discount gives factor 0.9, and 90 / 0.9 = 100.
        return unitPriceAfterDiscount.divide(factor, RECOVERY)
    }

    /** Amount removed from the line by the one-time discount. */
    fun amount(
        quantity: BigDecimal,
        unitPriceAfterDiscount: BigDecimal,
        lineTotal: BigDecimal,
        discountPercent: BigDecimal,
        storedOriginal: BigDecimal? = null
    ): BigDecimal {
        if (discountPercent <= BigDecimal.ZERO) return BigDecimal.ZERO
        // compareTo is used rather than equals, so 0.00 at any scale also counts as zero.
        if (quantity.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO
        val original = originalUnitPrice(unitPriceAfterDiscount, discountPercent, storedOriginal)
        // Example: quantity 2, net price 90 at 10% and line total 180 give 100 × 2 − 180 = 20.
        return original.multiply(quantity).subtract(lineTotal)
    }

    fun amount(
        quantity: Double,
        unitPriceAfterDiscount: Double,
        lineTotal: Double,
        discountPercent: Double,
        storedOriginal: Double? = null
    ): BigDecimal = amount(
        BigDecimal.valueOf(quantity),
        BigDecimal.valueOf(unitPriceAfterDiscount),
        BigDecimal.valueOf(lineTotal),
        BigDecimal.valueOf(discountPercent),
        storedOriginal?.let { BigDecimal.valueOf(it) }
    )

    fun originalUnitPrice(
        unitPriceAfterDiscount: Double,
        discountPercent: Double,
        storedOriginal: Double? = null
    ): BigDecimal = originalUnitPrice(
        BigDecimal.valueOf(unitPriceAfterDiscount),
        BigDecimal.valueOf(discountPercent),
        storedOriginal?.let { BigDecimal.valueOf(it) }
    )

    /** Quantity and base unit price line shown on screen and receipts. */
    fun qtyPriceSubline(
        quantity: BigDecimal,
        unit: String,
        price: BigDecimal,
        maxWidth: Float,
        measure: (String) -> Float
    ): String {
        val qty = formatQuantity(quantity)
        val withUnit = String.format(Locale.US, "  %s %s x %.2f", qty, unit, price)
        // A non-positive maxWidth turns fitting off. Otherwise the unit is dropped first, and the
        // text is ellipsized only if it still overflows.
        if (maxWidth <= 0f || measure(withUnit) <= maxWidth) return withUnit
        val withoutUnit = String.format(Locale.US, "  %s x %.2f", qty, price)
        return if (measure(withoutUnit) <= maxWidth) withoutUnit else ellipsize(withoutUnit, maxWidth, measure)
    }

    private fun ellipsize(text: String, maxWidth: Float, measure: (String) -> Float): String {
        val suffix = ".."
        val suffixWidth = measure(suffix)
        if (maxWidth <= suffixWidth) return suffix
        var end = text.length
        // Drops one trailing character per pass until the text plus ".." fits. If nothing fits,
        // end reaches 0 and only ".." is returned.
        while (end > 0 && measure(text.substring(0, end)) + suffixWidth > maxWidth) {
            end--
        }
        return text.substring(0, end) + suffix
    }

    /** Discount amount for the line-item row (leading minus). */
    fun formatPrintedDiscount(amount: BigDecimal): String =
        String.format(Locale.US, "%.2f", amount.negate())

    /**
     * For example, 1.500 becomes 1.5, and 100, which strips to 1E+2, still prints as 100 through
     * toPlainString.
     */
    fun formatQuantity(quantity: BigDecimal): String = quantity.stripTrailingZeros().toPlainString()

    fun formatQuantity(quantity: Double): String = formatQuantity(BigDecimal.valueOf(quantity))
}
