/*
 * Reports the big-tile column count under "large-tiles-columns"; applies is always true, so only
 * the count in the message varies.
 */
package me.jalvavia.ui.sales.compose

internal class TileColumnsReporter(
    private val decisions: TabletLayoutDecisions,
) : (Int) -> Unit {
    override fun invoke(perRow: Int) {
        decisions.report(
            key = "large-tiles-columns",
            applies = true,
            message = TileColumnsDetail(perRow),
        )
    }
}
