/*
 * Holds user identity, category sections and quantity, discount and amount subtotals, all
 * nullable, matching CashierPaymentBreakdown's optional fields.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CashierProductGroup(
    val userId: Int?,
    val userName: String?,
    val fiscalCode: String?,
    val sections: List<CategorySection>?,
    val subtotalQuantity: BigDecimal?,
    val subtotalDiscount: BigDecimal?,
    val subtotalAmount: BigDecimal?,
) : Serializable
