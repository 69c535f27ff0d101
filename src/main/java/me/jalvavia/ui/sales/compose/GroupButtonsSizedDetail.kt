/*
 * Fixed explanation text that GroupsReporter attaches when group buttons are sized to their names.
 */
package me.jalvavia.ui.sales.compose

internal object GroupButtonsSizedDetail : () -> String {
    override fun invoke(): String =
        "group buttons sized to their names " +
            "— an equal share would wrap one onto two lines (canvas \u201eRound 20\", TB-7)"
}
