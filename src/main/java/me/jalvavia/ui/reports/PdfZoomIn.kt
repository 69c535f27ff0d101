/*
 * Raises the zoom level by zoomStep, capped at maxZoom; for example, 1.9 plus a step of 0.25 with
 * a max of 2.0 gives 2.0.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableFloatState

internal class PdfZoomIn(
    private val zoomStep: Float,
    private val maxZoom: Float,
    private val zoomLevel: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        zoomLevel.floatValue = (zoomLevel.floatValue + zoomStep).coerceAtMost(maxZoom)
    }
}
