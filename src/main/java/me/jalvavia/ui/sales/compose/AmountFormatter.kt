/*
 * Wraps CurrencyFormatter.format as a plain function value, so it can be passed wherever a
 * formatter is expected.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import me.jalvavia.util.CurrencyFormatter

internal object AmountFormatter : (BigDecimal) -> String {
    override fun invoke(amount: BigDecimal): String = CurrencyFormatter.format(amount)
}
