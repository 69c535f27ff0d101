/*
 * Reports the footer decision under the key "footer", passing whether the two-row bar is shown
 * along with FooterLayoutDetail as its text.
 */
package me.jalvavia.ui.sales.compose

/** Records the two-row bottom bar decision. */
internal class FooterReporter(
    private val decisions: TabletLayoutDecisions,
) : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) {
        decisions.report(
            key = "footer",
            applies = shown,
            message = FooterLayoutDetail,
        )
    }
}
