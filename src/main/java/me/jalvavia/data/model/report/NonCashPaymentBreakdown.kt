package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Non-cash payment breakdown (corporate cards, vouchers, etc.).
 */
data class NonCashPaymentBreakdown(
    val businessCard: BigDecimal?,
    val svoucher: BigDecimal?,
    val company: BigDecimal?,
    val order: BigDecimal?,
    val advance: BigDecimal?,
    val account: BigDecimal?,
    val faktoring: BigDecimal?,
    val other: BigDecimal?
) : Serializable
