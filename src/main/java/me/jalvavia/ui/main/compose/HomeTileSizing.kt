package me.jalvavia.ui.main.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The margin left and right of a tile's content: tight on narrow tiles. */
fun homeTileSidePadding(width: Dp): Dp = if (width < 120.dp) 6.dp else 12.dp

/** The text style of a tile label at [label]. */
fun homeTileLabelStyle(label: HomeTileLabel): TextStyle = when (label) {
    HomeTileLabel.SMALL -> TextStyle(fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.Medium)
    HomeTileLabel.MEDIUM -> TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    HomeTileLabel.LARGE -> TextStyle(fontSize = 17.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)
}

/** The look a tile of this size starts from: the largest label whose widest title fits, and an icon scaled to the tile. */
fun homeTileLook(width: Dp, height: Dp, text: HomeTileText): HomeTileLook {
    val room = width - homeTileSidePadding(width) * 2
    val label = HomeTileLabel.entries.lastOrNull { text.of(it).widest <= room } ?: HomeTileLabel.SMALL
    val icon = (minOf(width, height) * 0.36f).coerceIn(24.dp, 56.dp)
    return HomeTileLook(icon, label, if (label == HomeTileLabel.SMALL) 4.dp else 8.dp)
}

/**
 * Shrinks [look] until icon, gap and two label lines fit the tile's height (less its 6dp top and bottom
 * margins): first the gap, then the label size, then the icon, down to a 20dp icon.
 */
fun homeTileFit(look: HomeTileLook, width: Dp, height: Dp, text: HomeTileText): HomeTileLook {
    val room = height - 12.dp
    var fit = look
    fun tall(l: HomeTileLook) = l.icon + l.gap + text.of(l.label).line * 2 > room
    if (tall(fit)) fit = fit.copy(gap = 2.dp)
    while (tall(fit) && fit.label != HomeTileLabel.SMALL) fit = fit.copy(label = HomeTileLabel.entries[fit.label.ordinal - 1])
    if (tall(fit)) fit = fit.copy(icon = (room - fit.gap - text.of(fit.label).line * 2).coerceAtLeast(20.dp))
    return fit
}
