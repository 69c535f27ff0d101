package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Button sizes for the large-tile grid — one decision per device class, so
 * the tile height, icon, text sizes and insets stay together.
 */
data class LargeTileMetrics(
    val height: Dp,
    val icon: Dp,
    val letter: TextUnit,
    val name: TextUnit,
    val sidePadding: Dp,
    val topPadding: Dp,
    val bottomPadding: Dp
) {
    companion object {
        /**
         * Positional order is height, icon, letter, name, sidePadding, topPadding, bottomPadding.
         */
        val TABLET = LargeTileMetrics(LARGE_TILE_HEIGHT, 32.dp, 34.sp, 14.sp, LARGE_TILE_SIDE_PADDING, 8.dp, 10.dp)
        val STANDARD = LargeTileMetrics(64.dp, 24.dp, 26.sp, 12.sp, 8.dp, 6.dp, 7.dp)
    }
}
