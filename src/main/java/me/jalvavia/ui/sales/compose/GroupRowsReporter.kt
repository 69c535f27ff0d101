/*
 * Reports the one-row group layout decision, choosing the key and explanation from the look's
 * groupRows setting.
 */
package me.jalvavia.ui.sales.compose

/** Records whether the groups fit on one row of equal buttons. */
internal class GroupRowsReporter(
    private val look: SalesLook,
    private val decisions: TabletLayoutDecisions,
) : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) {
        // A groupRows of 1 selects the "groups-one-row-jedan" key with OneRowJedanDetail; any
        // other value, such as 2, uses "groups-one-row" with OneRowAutomaticDetail.
        if (look.groupRows == 1) {
            decisions.report(
                key = "groups-one-row-jedan",
                applies = shown,
                message = OneRowJedanDetail,
            )
        } else {
            decisions.report(
                key = "groups-one-row",
                applies = shown,
                message = OneRowAutomaticDetail,
            )
        }
    }
}
