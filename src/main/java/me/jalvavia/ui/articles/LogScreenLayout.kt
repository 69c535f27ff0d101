/*
 * Writes one info line to FileLogger about the articles layout, only when there is more than one
 * column or the screen is short.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import me.jalvavia.util.log.FileLogger

internal suspend fun BoxWithConstraintsScope.logScreenLayout(columns: Int, shortScreen: Boolean) {
    // For example, 1 column on a normal screen logs nothing, while 2 columns log.
    if (columns > 1 || shortScreen) {
        FileLogger.i(
            "ArticlesScreen",
            "layout: $columns column(s) at ${maxWidth.value.toInt()} dp wide, " +
                "FAB ${if (shortScreen) "kept folded and header collapsing on scroll (short screen)" else "folds on scroll"}"
        )
    }
}
