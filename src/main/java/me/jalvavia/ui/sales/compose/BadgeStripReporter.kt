/*
 * Forwards the badge-strip decision to TabletLayoutDecisions under "badge-strip", describing it
 * with the tile width.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

/** Records the grid tile badge layout. */
internal class BadgeStripReporter(
    private val decisions: TabletLayoutDecisions,
) : (Boolean, Dp) -> Unit {
    /**
     * width.value is the plain dp number, so 96.dp is passed as 96f.
     */
    override fun invoke(shown: Boolean, width: Dp) {
        decisions.report(
            key = "badge-strip",
            applies = shown,
            message = TileBadgeDetail(width.value),
        )
    }
}
