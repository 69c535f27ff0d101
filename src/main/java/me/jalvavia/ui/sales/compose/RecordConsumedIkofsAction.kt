package me.jalvavia.ui.sales.compose

/**
 * Records [ikofs] as locally consumed at the current time, then clears the cart,
 * resets to the defaults if flagged and refreshes the open-orders list.
 */
internal class RecordConsumedIkofsAction(
    private val model: InvoiceViewModel,
    private val ikofs: List<String>
) : () -> Unit {
    override fun invoke() {
        // One timestamp for every id in this batch.
        val now = System.currentTimeMillis()
        val m = model
        // Map addition keeps earlier entries; a repeated id gets the new time.
        m.recentlyConsumedIkofs.value = m.recentlyConsumedIkofs.value + ikofs.associateWith { now }
        m.clearCart()
        m.resetToDefaultAfterSaleIfFlagged("summary")
        m.refreshOpenOrders()
    }
}
