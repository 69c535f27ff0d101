/*
 * Builds the compact-totals message, which quotes the screen height in dp against the threshold
 * constant truncated to whole dp.
 */
package me.jalvavia.ui.sales.compose

private class TotalsCompactMessage(
    private val screenHeight: Int
) : () -> String {
    override fun invoke(): String {
        return "totals compact — the screen is ${screenHeight}dp tall," +
                " under ${TABLET_COMPACT_TOTALS_BELOW.value.toInt()}dp:" +
                " Popust and Za uplatu on one row, Poništi beside IZABERI" +
                " (canvas „Round 20\", TB-6)"
    }
}
