/*
 * Gives the same CurrencyFormatter.format output as AmountFormatter, but as a separate object.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import me.jalvavia.util.CurrencyFormatter

internal object SecondAmountFormatter : (BigDecimal) -> String {
    override fun invoke(amount: BigDecimal): String = CurrencyFormatter.format(amount)
}
