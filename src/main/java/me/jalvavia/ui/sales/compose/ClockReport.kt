/*
 * Passes the given flag to decisions under the "clock" key, with a message lambda that shows the
 * avatar gap truncated to whole dp.
 */
package me.jalvavia.ui.sales.compose

internal class ClockReport(private val decisions: TabletLayoutDecisions) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        decisions.report("clock", value) {
            "cart header has no room for the clock — left out, the avatar keeps ${TABLET_HEADER_AVATAR_GAP.value.toInt()}dp from Povratak u meni (canvas „Round 20\", TB-7)"
        }
    }
}
