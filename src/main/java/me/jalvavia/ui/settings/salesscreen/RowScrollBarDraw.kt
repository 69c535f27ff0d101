/*
 * Builds a draw lambda for a horizontally scrolling row. The row content is drawn first.
 * groupRowThumb then works out the thumb position from the ScrollState, and the track and thumb
 * are drawn as two rounded bars, each inset from both edges.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import me.jalvavia.ui.common.groupRowThumb

/**
 * Iscrtava sadržaj, a zatim preko njega tanku traku i klizač pomaka, centrirane u donjem razmaku.
 * Kad nema klizača, crta se samo sadržaj.
 */
internal fun rowScrollBarDraw(
    state: ScrollState,
    inset: Dp,
    gap: Dp,
    track: Color,
    thumb: Color,
): ContentDrawScope.() -> Unit = draw@{
    drawContent()
    val width = size.width
    val insetPx = inset.toPx()
    val trackWidth = width - 2 * insetPx
    // The content length passed here is maxValue plus the visible width. A null result returns
    // early, so only the content is drawn.
    val (thumbOffset, thumbWidth) = groupRowThumb(
        state.value.toFloat(),
        state.maxValue + width,
        width,
        trackWidth,
        24.dp.toPx(),
    ) ?: return@draw
    val barHeight = 3.dp.toPx()
    // This centres the bar in the bottom gap. With a 12dp gap and a 3dp bar, top is height minus
    // 7.5dp, so the bar's middle sits 6dp above the bottom edge.
    val top = size.height - (gap.toPx() + barHeight) / 2f
    val radius = CornerRadius(barHeight / 2f)
    drawRoundRect(
        color = track,
        topLeft = Offset(insetPx, top),
        size = Size(trackWidth, barHeight),
        cornerRadius = radius,
    )
    // The thumb offset is measured from the track start, so insetPx is added to it.
    drawRoundRect(
        color = thumb,
        topLeft = Offset(insetPx + thumbOffset, top),
        size = Size(thumbWidth, barHeight),
        cornerRadius = radius,
    )
}
