/*
 * Click handler that passes its stored Boolean choice to the callback.
 */
package me.jalvavia.ui.sales.compose

internal class OneRowAction(
    private val onOneRow: (Boolean) -> Unit,
    private val oneRow: Boolean
) : () -> Unit {
    override fun invoke() = onOneRow(oneRow)
}
