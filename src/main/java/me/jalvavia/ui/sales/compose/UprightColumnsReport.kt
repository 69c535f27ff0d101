/*
 * Reports the upright-columns decision under its key, together with a message holding both column
 * counts.
 */
package me.jalvavia.ui.sales.compose

private class UprightColumnsReport(
    private val decisions: TabletLayoutDecisions,
    private val gridColumns: Int,
    private val askedColumns: Int
) : () -> Unit {
    override fun invoke() {
        // The flag is true only when fewer columns are used than were asked for: 3 of 4 reports
        // true, while 4 of 4 reports false.
        decisions.report(
            "upright-columns", gridColumns < askedColumns, UprightColumnsMessage(
                gridColumns = gridColumns,
                askedColumns = askedColumns
            )
        )
    }
}
