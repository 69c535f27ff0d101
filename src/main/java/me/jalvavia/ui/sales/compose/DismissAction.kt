/*
 * Wraps onDismiss as a function object that calls it.
 */
package me.jalvavia.ui.sales.compose

private class DismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
