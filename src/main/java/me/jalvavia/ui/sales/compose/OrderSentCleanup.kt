/*
 * Resets the sales screen after an order is sent, keeping a diplomat customer selected, then
 * applies the flagged post-sale reset and reloads the open orders.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.util.log.FileLogger

internal class OrderSentCleanup(private val model: InvoiceViewModel) : () -> Unit {
	override fun invoke() {
		var diplomatBecause: Contact? = model._selectedCustomer.value
		if (diplomatBecause != null && !DiplomatPricing.isDiplomat(diplomatBecause)) {
			diplomatBecause = null
		}

		// The customer is captured before clearCart and written back after it, so a diplomat
		// selection survives the clear.
		model.clearCart()
		if (diplomatBecause != null) {
			model._selectedCustomer.value = diplomatBecause
			FileLogger.i(
				"InvoiceViewModel",
				"[diplomat] ORDER sent at 0% — the diplomat stays chosen on this screen; reopening the table chooses it again from its ORDERs"
			)
		}
		model.resetToDefaultAfterSaleIfFlagged("order")
		// Reload the open orders so the new order shows up.
		model.refreshOpenOrders()
	}
}
