package me.jalvavia.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * A thin scroll indicator drawn beneath a horizontal chip row.
 *
 * It draws nothing when the whole row fits: a bar that is present means there is something hidden.
 * [sidePadding] is the row's own inset, so the track lines up with the ends of the chips.
 */
fun Modifier.chipRowScrollBar(
    state: LazyListState,
    sidePadding: Dp,
    gap: Dp,
): Modifier = composed {
    // The track shows the row's extent, the thumb the current position.
    val track = MaterialTheme.colorScheme.outlineVariant
    val thumb = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)

    drawWithContent {
        // Drawn after the content so the bar sits on top of the chips.
        drawContent()

        val info = state.layoutInfo
        // An empty row has no visible items, so nothing is drawn.
        val first = info.visibleItemsInfo.firstOrNull() ?: return@drawWithContent
        val last = info.visibleItemsInfo.last()

        val spacing = info.mainAxisItemSpacing
        // Average pitch of the visible items, not the first item's: chip sizes vary by label.
        val pitch = (last.offset + last.size - first.offset + spacing).toFloat() /
            info.visibleItemsInfo.size
        // One spacing is taken off because the last item has no gap after it. With 10 items, pitch
        // 100 (92 wide plus 8 spacing) and 16 of padding each side: 16 + 16 + 1000 - 8 = 1024.
        val content = info.beforeContentPadding + info.afterContentPadding +
            info.totalItemsCount * pitch - spacing
        val viewport = info.viewportSize.width.toFloat()

        // At either end pin the thumb to the end the row reports, rather than trusting the estimate.
        val scrolled = when {
            !state.canScrollBackward -> 0f
            // Puts the thumb flush with the right end of the track even when the content estimate
            // is off.
            !state.canScrollForward -> content - viewport
            else -> state.firstVisibleItemIndex * pitch + state.firstVisibleItemScrollOffset
        }

        // Nothing to scroll: draw nothing rather than a full-length bar.
        if (!state.canScrollBackward && !state.canScrollForward) return@drawWithContent

        val inset = sidePadding.toPx()
        val trackWidth = size.width - inset * 2
        val (offsetPx, thumbPx) = groupRowThumb(
            scrolled = scrolled,
            content = content,
            viewport = viewport,
            track = trackWidth,
            // Keeps the thumb visible on a long row.
            minThumb = 24.dp.toPx(),
        ) ?: return@drawWithContent

        val height = 3.dp.toPx()
        // Centres the 3 dp bar within the bottom [gap] of the drawing area.
        val top = size.height - (gap.toPx() + height) / 2f
        val radius = CornerRadius(height / 2f)
        drawRoundRect(
            color = track,
            topLeft = Offset(inset, top),
            size = Size(trackWidth, height),
            cornerRadius = radius,
        )
        drawRoundRect(
            color = thumb,
            topLeft = Offset(inset + offsetPx, top),
            size = Size(thumbPx, height),
            cornerRadius = radius,
        )
    }
}

/**
 * The thumb's offset and length, or `null` when there is no track or the content fits
 * (within half a pixel) in the viewport.
 */
internal fun groupRowThumb(
    scrolled: Float,
    content: Float,
    viewport: Float,
    track: Float,
    minThumb: Float = 0f,
): Pair<Float, Float>? {
    // The half-pixel margin stops rounding in the content estimate from showing a bar on a row
    // that fits.
    if (track <= 0f || content <= viewport + 0.5f) return null

    // The lower bound is capped at track so coerceIn never gets a minimum above its maximum, which
    // would throw. Track 300, viewport 400 and content 1200 give a thumb of 100.
    val thumb = (track * viewport / content).coerceIn(min(minThumb, track), track)
    // Content exceeds viewport here, so the division is defined. The clamp keeps the thumb inside
    // the track when scrolled overshoots the estimate.
    val offset = (track - thumb) * (scrolled / (content - viewport)).coerceIn(0f, 1f)
    return offset to thumb
}
