package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/** İndirim toplamları. */
data class DiscountInfo(
    val total: BigDecimal,
    val cash: BigDecimal?,
    val nonCash: BigDecimal?,
) : Serializable
