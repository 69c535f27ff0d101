/*
 * Wraps the view model so its per-line rate lookup can be passed wherever a (CartItem) ->
 * BigDecimal is expected; each call delegates.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

import me.jalvavia.data.model.CartItem

/**
 * Reference to [InvoiceViewModel.lineOwnVatRate]: the VAT rate of a single cart line.
 */
private class DiplomatLineVatRate(
    private val model: InvoiceViewModel,
) : (CartItem) -> BigDecimal? {
    override fun invoke(cartItem: CartItem): BigDecimal? = model.lineOwnVatRate(cartItem)
}
