package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * VAT breakdown for a single fiscal rate.
 */
data class VatRateBreakdown(
    val rate: String,
    val base: BigDecimal,
    val tax: BigDecimal,
    val turnover: BigDecimal
) : Serializable
