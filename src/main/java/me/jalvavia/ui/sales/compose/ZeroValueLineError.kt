package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

/**
 * A cart line totals 0,00 € — an invoice without value can't be fiscalized,
 * so the cashier is told to remove the discount or enter a price.
 */
internal class ZeroValueLineError(
    private val model: InvoiceViewModel,
    private val zeroLine: CartItem,
) {
    suspend operator fun invoke() {
        // Only the line passed in is named, even if other lines also total zero.
        model._uiState.value = InvoiceUiState.Error(
            "Stavka \"${zeroLine.product.name}\" ima ukupnu cijenu 0,00 € — " +
                "uklonite 100% popust ili unesite cijenu. Račun bez vrijednosti " +
                "se ne može fiskalizovati.",
        )
    }
}
