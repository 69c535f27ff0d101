/*
 * Serializable tax line pairing a text rate label with non-null base, amount and turnover values.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class TaxBreakdownItem(
        val rate: String,
        val base: BigDecimal,
        val amount: BigDecimal,
        val turnover: BigDecimal
) : Serializable
