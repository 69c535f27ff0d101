/*
 * Draws a horizontal scroll indicator along the bottom of a lazy row, on top of the row's own
 * content. It estimates the total content width and the scrolled distance from the first visible
 * item, assuming every item is as wide as that one. It passes these to groupRowThumb, which
 * returns the thumb's offset and length within the track. Then it paints a rounded track and
 * thumb, and it draws nothing when no item is visible or groupRowThumb returns null.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.groupRowThumb

/**
 * Crta traku i ručku pomicanja ispod kategorijske trake, preko njezina sadržaja.
 */
internal class GroupRowScrollBarDraw(
    private val state: LazyListState,
    private val sidePadding: Dp,
    private val gap: Dp,
    private val track: Color,
    private val thumb: Color
) : (ContentDrawScope) -> Unit {

    override fun invoke(scope: ContentDrawScope) {
        // The content is drawn first so that the track and thumb painted below overlay it.
        scope.drawContent()
        val layoutInfo = state.layoutInfo
        // bez vidljive kategorije nema se što crtati
        val item = layoutInfo.visibleItemsInfo.firstOrNull() ?: return
        // The pitch is one item plus one gap, so a 100px item with 8px spacing gives 108.
        val itemPitch = item.size + layoutInfo.mainAxisItemSpacing
        // One spacing is removed because n items have n−1 gaps, so 10 items give paddings + 1080 −
        // 8.
        val contentExtent = layoutInfo.beforeContentPadding +
            layoutInfo.afterContentPadding +
            layoutInfo.totalItemsCount * itemPitch -
            layoutInfo.mainAxisItemSpacing
        val viewportWidthPx = layoutInfo.viewportSize.width
        // pomak procijenjen iz prve vidljive stavke, uz jednaku širinu svih stupaca
        val scrolledPx = state.firstVisibleItemIndex * itemPitch + state.firstVisibleItemScrollOffset
        // The track is inset by sidePadding on both sides, which is why its width below subtracts
        // twice the inset.
        val trackStartPx = scope.run { sidePadding.toPx() }
        val trackWidthPx = scope.size.width - 2 * trackStartPx
        val result = groupRowThumb(
            scrolledPx.toFloat(),
            contentExtent.toFloat(),
            viewportWidthPx.toFloat(),
            trackWidthPx,
            scope.run { 24.dp.toPx() }
        ) ?: return
        val trackHeightPx = scope.run { 3.dp.toPx() }
        // This y is the track's top edge, which puts the track's centre gap/2 above the bottom
        // edge.
        val y = scope.size.height - (scope.run { gap.toPx() } + trackHeightPx) / 2f
        val radius = CornerRadius(trackHeightPx / 2f)
        scope.drawRoundRect(
            color = track,
            topLeft = Offset(trackStartPx, y),
            size = Size(trackWidthPx, trackHeightPx),
            cornerRadius = radius
        )
        // The thumb is shifted from the track start by result.first and shares the track's height
        // and corner radius.
        scope.drawRoundRect(
            color = thumb,
            topLeft = Offset(trackStartPx + result.first, y),
            size = Size(result.second, trackHeightPx),
            cornerRadius = radius
        )
    }
}
