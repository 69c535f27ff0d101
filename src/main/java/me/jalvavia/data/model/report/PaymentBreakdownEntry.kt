package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Breakdown of a single payment method.
 */
data class PaymentBreakdownEntry(
    val total: BigDecimal,
    val count: Int
) : Serializable
