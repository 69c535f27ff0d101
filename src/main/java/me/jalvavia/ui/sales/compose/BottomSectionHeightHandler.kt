package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

// Stores the measured height of the bottom section in pixels.
internal class BottomSectionHeightHandler(
    private val bottomSectionHeightPx: MutableState<Int>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        // Each call overwrites the previous height, so the state holds only the latest
        // measurement.
        bottomSectionHeightPx.value = it.size.height
    }
}
