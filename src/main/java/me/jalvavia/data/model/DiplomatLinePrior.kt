/*
 * Holds a line's nullable VAT group and exemption code and three BigDecimal amounts, and is
 * Serializable.
 */
package me.jalvavia.data.model

import java.io.Serializable
import java.math.BigDecimal

data class DiplomatLinePrior(
    val vatGroupId: Int?,
    val vatExemptionCode: String?,
    val unitPrice: BigDecimal,
    val ratePercent: BigDecimal,
    val diplomatPrice: BigDecimal,
) : Serializable
