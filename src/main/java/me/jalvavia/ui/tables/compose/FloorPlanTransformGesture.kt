/*
 * Applies one pan/zoom step to the floor plan. It scales around the gesture centroid, limits zoom
 * between the fit scale and 6x, clamps the offset through clampOffset, then stores both values in
 * the shared view state.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Two-finger pan/zoom around the centroid; rotation is ignored. Marks the view as moved by the user. */
internal class FloorPlanTransformGesture(
    private val scope: PointerInputScope,
    private val userMoved: MutableState<Boolean>,
    private val bbox: Bounds,
    private val capTileDim: Float,
    private val fitMaxTilePx: Float,
    private val viewScale: MutableState<Float>,
    private val viewOffset: MutableState<Offset>,
    private val panMarginPx: Float,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        userMoved.value = true
        val vw = scope.size.width.toFloat()
        val vh = scope.size.height.toFloat()
        val fitScale = fitScale(bbox, capTileDim, fitMaxTilePx, vw, vh)
        // For example, scale 2 with zoom 1.5 gives 3. The fit scale is the lower bound, so the
        // plan cannot shrink below its fitted size.
        val newScale = (viewScale.value * zoom).coerceIn(fitScale, 6f)
        // This keeps the content point under the centroid fixed. With offset 0, centroid x 100 and
        // scale going from 1 to 2, the offset becomes -100, and content x 100 still lands at
        // screen x 100.
        val newOffset = (viewOffset.value - centroid) * (newScale / viewScale.value) + centroid + pan
        viewOffset.value = clampOffset(bbox, panMarginPx, newOffset, newScale, vw, vh)
        viewScale.value = newScale
    }
}
