package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The payments don't match the cart total, so the sale is blocked with an
 * explanation showing both amounts.
 */
internal class PaymentMismatchError(
    private val model: InvoiceViewModel,
    private val paySum: BigDecimal,
    private val expectedTotal: BigDecimal,
) {
    suspend operator fun invoke() {
        // Both amounts are rounded half-up to cents for the message only, so 12.345 shows as
        // 12.35.
        val got = paySum.setScale(2, RoundingMode.HALF_UP)
        val need = expectedTotal.setScale(2, RoundingMode.HALF_UP)
        model._uiState.value = InvoiceUiState.Error(
            "Iznos plaćanja ($got €) ne odgovara ukupnom iznosu korpe " +
                "($need €). Potvrdite naplatu ponovo.",
        )
    }
}
