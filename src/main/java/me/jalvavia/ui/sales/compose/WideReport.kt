/*
 * Reports the wide decision, pairing the given flag with a CartWidenedMessage built from the
 * share, the cart width and the layout box.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraintsScope

private class WideReport(
    private val decisions: TabletLayoutDecisions,
    private val wide: Boolean,
    private val cartShare: Float,
    private val cartWidth: Float,
    private val boxScope: BoxWithConstraintsScope
) : () -> Unit {
    override fun invoke() {
        // The values go into the message unchanged. Its grid width is worked out only when the
        // message itself is invoked.
        decisions.report(
            "wide", wide, CartWidenedMessage(
                cartShare = cartShare,
                cartWidth = cartWidth,
                boxScope = boxScope
            )
        )
    }
}
