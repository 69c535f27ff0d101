/*
 * Lowers the zoom level by zoomStep, floored at minZoom; for example, 0.6 minus 0.25 with a min of
 * 0.5 gives 0.5.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableFloatState

internal class PdfZoomOut(
    private val zoomStep: Float,
    private val minZoom: Float,
    private val zoomLevel: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        zoomLevel.floatValue = (zoomLevel.floatValue - zoomStep).coerceAtLeast(minZoom)
    }
}
