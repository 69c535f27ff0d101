package me.jalvavia.ui.tables.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How a table tile is painted: fill, rim with its width, and text colour.
 */
data class TableTileColors(
    val fill: Color,
    val rim: Color,
    val rimWidth: Dp = NORMAL_RIM,
    val text: Color = Color.White,
)

/** Default fills of a free table, one held by the current user and one held by someone else. */
val FREE_FILL = Color(0xFF3C863C)
val MINE_FILL = Color(0xFF2F6099)
val OTHER_FILL = Color(0xFF64748B)

/** Rim of an ordinary tile; the transfer source gets [SOURCE_RIM]. */
val NORMAL_RIM = 2.dp
private val SOURCE_RIM = 4.dp

/** The fill a table's own "#RRGGBB" colour asks for, or null when it sets none (or an unreadable one). */
fun customTableFill(hex: String?): Color? =
    hex?.trim()?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }

/** WCAG contrast ratio of two colours, from 1 to 21. */
fun contrastRatio(a: Color, b: Color): Float {
    val hi = maxOf(a.luminance(), b.luminance())
    val lo = minOf(a.luminance(), b.luminance())
    return (hi + 0.05f) / (lo + 0.05f)
}

/**
 * A tile's colours. A table held by someone else is always [OTHER_FILL]; a free table or one of
 * the current user's keeps its own colour where it has one, and its rim then shows the state.
 * The transfer source gets a wide rim that stands out on [surfaceColor]. The text turns dark on
 * a light fill.
 */
fun tableTileColors(
    lockedByMe: Boolean,
    lockedByOther: Boolean,
    isTransferSource: Boolean,
    manualHex: String?,
    surfaceColor: Color,
): TableTileColors {
    val stateFill = when {
        lockedByOther -> OTHER_FILL
        lockedByMe -> MINE_FILL
        else -> FREE_FILL
    }
    val fill = if (lockedByOther) stateFill else customTableFill(manualHex) ?: stateFill
    val text = if (contrastRatio(fill, Color.White) >= contrastRatio(fill, Color.Black)) Color.White else Color.Black
    if (!isTransferSource) return TableTileColors(fill, rim = stateFill, text = text)
    val rim = if (surfaceColor.luminance() < 0.5f) Color.White else Color.Black
    return TableTileColors(fill, rim, SOURCE_RIM, text)
}
