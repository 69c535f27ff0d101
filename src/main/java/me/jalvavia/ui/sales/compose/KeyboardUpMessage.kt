/*
 * Supplies the fixed message for the keyboard-up layout change and builds it anew on each call.
 */
package me.jalvavia.ui.sales.compose

private object KeyboardUpMessage : () -> String {
    override fun invoke(): String {
        return "keyboard up — Poništi račun and IZABERI give way so the" +
                " last cart lines stay above the totals (canvas „Round 20\", TB-11)"
    }
}
