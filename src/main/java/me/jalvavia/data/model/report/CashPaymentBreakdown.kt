/*
 * Serializable record of cash amounts split by payment kind, each a nullable BigDecimal.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CashPaymentBreakdown(
    val banknote: BigDecimal?,
    val card: BigDecimal?,
    val order: BigDecimal?,
    val otherCash: BigDecimal?
) : Serializable
