/*
 * When the home grid metrics say the page scrolls, writes an info line to the file log with the
 * row count, slot size, screen and button flags, and the row-height floor the tiles keep.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.log.FileLogger

private class HomeGridScrollLog(
    private val metrics: HomeGridMetrics,
    private val rows: List<List<HomeTile>>,
    private val layout: HomeLayout,
    private val shortScreen: Boolean,
    private val landscape: Boolean,
    private val syncLine: Boolean,
    private val logoutButton: Boolean,
) {
    operator fun invoke() {
        // Logs nothing when the grid fits without scrolling.
        if (metrics.scrolls) {
            // Dp values are cut to whole numbers, so a 47.6dp row height logs as 47dp.
            FileLogger.i(
                "MainScreen",
                "HOME_GRID scrolls rows=${rows.size} " +
                    "slot=${layout.slot.value.toInt()}dp short=$shortScreen landscape=$landscape " +
                    "sync=$syncLine logout=$logoutButton — the page scrolls, the tiles keep " +
                    "the ${metrics.rowHeight.value.toInt()}dp floor",
            )
        }
    }
}
