/*
 * Serializable record of one cash calculation's money amounts, held as BigDecimal with every
 * amount nullable, so an absent figure stays null rather than zero.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CashCalculation(
    val deposit: BigDecimal?,
    val totalRevenue: BigDecimal?,
    val nonCashRevenue: BigDecimal?,
    val cashRevenue: BigDecimal?,
    val withdrawal: BigDecimal?,
    val cashInDrawer: BigDecimal?
) : Serializable
