/*
 * Sets the shared zoom level back to defaultZoom, whatever its current value.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableFloatState

internal class PdfZoomReset(
    private val defaultZoom: Float,
    private val zoomLevel: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        zoomLevel.floatValue = defaultZoom
    }
}
