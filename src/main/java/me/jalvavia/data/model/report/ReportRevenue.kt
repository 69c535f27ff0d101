/*
 * Holds revenue amounts as non-null BigDecimals; only fiscalizationRate, which is kept as a
 * string, may be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class ReportRevenue(
    val total: BigDecimal,
    val fiscalized: BigDecimal,
    val pending: BigDecimal,
    val cancelled: BigDecimal,
    val fiscalizationRate: String?
) : Serializable
