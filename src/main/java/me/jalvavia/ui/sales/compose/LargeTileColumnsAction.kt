/*
 * Click handler that passes its stored nullable Int setting to the callback.
 */
package me.jalvavia.ui.sales.compose

internal class LargeTileColumnsAction(
    private val onLargeTileColumns: (Int?) -> Unit,
    private val largeColumns: Int?
) : () -> Unit {
    override fun invoke() = onLargeTileColumns(largeColumns)
}
