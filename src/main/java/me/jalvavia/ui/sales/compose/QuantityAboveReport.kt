/*
 * Reports the quantity-above decision under its key, with the given flag and the shared fixed
 * message.
 */
package me.jalvavia.ui.sales.compose

private class QuantityAboveReport(
    private val decisions: TabletLayoutDecisions,
    private val quantityAbove: Boolean
) : () -> Unit {
    override fun invoke() {
        decisions.report("quantity-above", quantityAbove, QuantityAboveMessage)
    }
}
