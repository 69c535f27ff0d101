/*
 * Exposes the view model's per-line VAT rate lookup as a function value that takes a cart item.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

import me.jalvavia.data.model.CartItem

internal class LineOwnVatRateRef(private val receiver: InvoiceViewModel) : (CartItem) -> BigDecimal? {
	override fun invoke(item: CartItem): BigDecimal? {
		return receiver.lineOwnVatRate(item)
	}
}
