package me.jalvavia.ui.sales.compose

/** Records whether the group buttons are sized to their names. */
internal class GroupsReporter(
    private val decisions: TabletLayoutDecisions,
) : (Boolean) -> Unit {
    /**
     * The flag passes through as applied; the detail text never varies.
     */
    override fun invoke(shown: Boolean) {
        decisions.report(
            key = "groups",
            applies = shown,
            message = GroupButtonsSizedDetail,
        )
    }
}
