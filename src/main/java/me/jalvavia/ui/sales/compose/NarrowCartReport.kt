/*
 * Reports the narrow-cart decision. Each call passes its key, the flag and a new NarrowCartMessage
 * holding the cart width.
 */
package me.jalvavia.ui.sales.compose

private class NarrowCartReport(
    private val decisions: TabletLayoutDecisions,
    private val narrowCart: Boolean,
    private val cartWidth: Float
) : () -> Unit {
    override fun invoke() {
        decisions.report(
            "narrow-cart", narrowCart, NarrowCartMessage(
                cartWidth = cartWidth
            )
        )
    }
}
