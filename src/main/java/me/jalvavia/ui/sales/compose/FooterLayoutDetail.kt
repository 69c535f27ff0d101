/*
 * Supplies fixed explanation text for the two-row footer decision, which FooterReporter passes as
 * its message.
 */
package me.jalvavia.ui.sales.compose

internal object FooterLayoutDetail : () -> String {
    override fun invoke(): String =
        "Cjenovnik, GOTOVINA and KARTICA do not fit one row " +
            "of the grid's bar — GOTOVINA and KARTICA share a row under " +
            "Cjenovnik (canvas \u201eRound 20\", TB-7)"
}
