/*
 * When the home grid's gaps were tightened, writes a debug line to the file log with the icon size
 * and label the tiles keep.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.log.FileLogger

private class HomeGapTightenLog(
    private val tightened: Boolean,
    private val look: HomeTileLook,
) {
    operator fun invoke() {
        if (tightened) {
            // The icon size is cut to a whole number, so a 23.8dp icon logs as 23dp.
            FileLogger.d(
                "MainScreen",
                "[home] gaps tightened (passing banners or a short page) — the tiles keep " +
                    "a ${look.icon.value.toInt()}dp icon and the ${look.label} label",
            )
        }
    }
}
