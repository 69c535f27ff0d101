/*
 * Formats euro amounts in the currency style of the sr-ME locale. The String and Double overloads
 * convert to BigDecimal and hand off to the BigDecimal one.
 */
package me.jalvavia.util

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object CurrencyFormatter {

    private const val CURRENCY_CODE = "EUR"
    private val SERBIAN_LOCALE = Locale("sr", "ME")

    @JvmStatic
    fun format(amount: BigDecimal): String {
        return try {
            // A new formatter is built on each call. Any failure falls back to the plain number
            // followed by the euro sign.
            val formatter = NumberFormat.getCurrencyInstance(SERBIAN_LOCALE)
            formatter.currency = Currency.getInstance(CURRENCY_CODE)
            formatter.format(amount)
        } catch (e: Exception) {
            amount.toString() + " €"
        }
    }

    @JvmStatic
    fun format(amount: String): String {
        return try {
            // A non-numeric input such as "abc" makes BigDecimal throw, and the text is returned
            // as it was with " €" appended.
            format(BigDecimal(amount))
        } catch (e: Exception) {
            amount + " €"
        }
    }

    @JvmStatic
    fun format(amount: Double): String {
        // valueOf goes through Double.toString, so 0.1 stays 0.1 instead of becoming its long
        // binary expansion.
        return format(BigDecimal.valueOf(amount))
    }
}
