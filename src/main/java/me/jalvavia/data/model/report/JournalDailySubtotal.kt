/*
 * Serializable totals for one date string: base, tax, turnover and invoice count, each of which
 * may be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class JournalDailySubtotal(
    val date: String?,
    val base: BigDecimal?,
    val tax: BigDecimal?,
    val turnover: BigDecimal?,
    val invoiceCount: Int?,
) : Serializable
