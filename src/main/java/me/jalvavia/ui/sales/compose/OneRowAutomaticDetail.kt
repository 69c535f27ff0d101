/*
 * Fixed explanation text that GroupRowsReporter attaches when groupRows is not 1 and the groups
 * fit on one row.
 */
package me.jalvavia.ui.sales.compose

internal object OneRowAutomaticDetail : () -> String {
    override fun invoke(): String =
        "\u201eAutomatski\" keeps the groups on one row of equal " +
            "buttons — every name fits, so the tiles move up by the " +
            "second row (canvas \u201eRound 21\", TB-27)"
}
