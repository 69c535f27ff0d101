/*
 * Serializable totals for one invoice type: an invoice count plus non-null revenue and tax
 * amounts.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class InvoiceTypeEntry(
    val count: Int,
    val revenue: BigDecimal,
    val tax: BigDecimal,
) : Serializable
