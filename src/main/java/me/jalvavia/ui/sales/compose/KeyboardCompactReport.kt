/*
 * When invoked, reports the keyboard-compact flag fixed at construction to decisions. The message
 * is passed as a lambda, explaining that the totals fold into one row.
 */
package me.jalvavia.ui.sales.compose

internal class KeyboardCompactReport(
    private val decisions: TabletLayoutDecisions,
    private val keyboardCompact: Boolean,
) : () -> Unit {
    override fun invoke() {
        decisions.report("keyboard-compact", keyboardCompact) {
            "keyboard up and the full totals would leave the cart under 2 whole lines — they fold into the one Popust | Za uplatu row (canvas „Round 22\", TB-54)"
        }
    }
}
