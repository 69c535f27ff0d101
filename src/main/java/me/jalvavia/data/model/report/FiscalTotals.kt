/*
 * Holds report totals as BigDecimal; base, tax and turnover are required, while both discounts may
 * be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class FiscalTotals(
    val base: BigDecimal,
    
    val tax: BigDecimal,
    
    val turnover: BigDecimal,
    
    val articleDiscount: BigDecimal?,
    
    val serviceDiscount: BigDecimal?
) : Serializable
