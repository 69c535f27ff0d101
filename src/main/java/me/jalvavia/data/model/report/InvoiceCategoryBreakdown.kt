/*
 * Summarizes one invoice category: a required count with nullable tax and revenue amounts.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class InvoiceCategoryBreakdown(
    val count: Int,
    
    val tax: BigDecimal?,
    
    val revenue: BigDecimal?
) : Serializable
