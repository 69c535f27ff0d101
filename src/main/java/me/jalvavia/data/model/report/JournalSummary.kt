/*
 * Report totals plus a tax breakdown list; fields are nullable, so a missing invoice count is
 * null, not zero.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class JournalSummary(
    val totalBase: BigDecimal?,
    val totalTax: BigDecimal?,
    val totalTurnover: BigDecimal?,
    val totalInvoices: Int?,
    val taxBreakdown: List<TaxBreakdownItem>?,
) : Serializable
