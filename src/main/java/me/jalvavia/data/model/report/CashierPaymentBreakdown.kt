/*
 * Carries one cashier's amounts for each payment kind, plus optional product-grouped report fields
 * that default to null, and derives their sum through ukupno; implements Serializable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class CashierPaymentBreakdown(
    val userName: String?,
    val operatorCode: String?,
    val gotovina: BigDecimal?,
    val kartica: BigDecimal?,
    val biznisKartica: BigDecimal?,
    val virman: BigDecimal?,
    val avans: BigDecimal?,
    val narudzba: BigDecimal?,
    val ostalaGotovina: BigDecimal?,
    val ostalo: BigDecimal?,
    // Product-grouped cashier report fields
    val userId: Int? = null,
    val fiscalCode: String? = null,
    val sections: List<CategorySection>? = null,
    val subtotalQuantity: BigDecimal? = null,
    val subtotalDiscount: BigDecimal? = null,
    val subtotalAmount: BigDecimal? = null,
) : Serializable {
    val ukupno: BigDecimal get() {
        // Nulls are skipped, so gotovina 10.50, kartica null and ostalo 2.00 give 12.50; all null
        // gives zero. Subtotal fields are not summed.
        return listOfNotNull(
            gotovina,
            kartica,
            biznisKartica,
            virman,
            avans,
            narudzba,
            ostalaGotovina,
            ostalo
        ).fold(BigDecimal.ZERO) { acc, value -> acc.add(value) }
    }
}
