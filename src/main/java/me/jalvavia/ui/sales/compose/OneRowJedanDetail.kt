/*
 * Fixed explanation text that GroupRowsReporter attaches when groupRows is 1 and every group fits
 * at equal width.
 */
package me.jalvavia.ui.sales.compose

internal object OneRowJedanDetail : () -> String {
    override fun invoke(): String =
        "\u201eJedan red\" fits every group on the row at equal " +
            "widths — every name fits, so the row no longer scrolls " +
            "(canvas \u201eRound 22\", TB-46)"
}
