/*
 * Wraps a callback so that invoking it reports the stored label size.
 */
package me.jalvavia.ui.sales.compose

private class PayLabelSpAction(
    private val onPayLabelSp: (Int) -> Unit,
    private val labelSp: Int,
) : () -> Unit {
    override fun invoke() = onPayLabelSp(labelSp)
}
