package me.jalvavia.ui.sales.compose

/** Records whether category groups are drawn as big tiles. */
internal class LargeTilesReporter(
    private val decisions: TabletLayoutDecisions,
    private val look: SalesLook,
) : () -> Unit {
    /**
     * Applied mirrors look.drawsLargeCategoryTiles; the report is made on every call, true or
     * false.
     */
    override fun invoke() {
        decisions.report(
            key = "large-tiles",
            applies = look.drawsLargeCategoryTiles,
            message = GroupTilesDetail(look),
        )
    }
}
