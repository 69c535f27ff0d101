/*
 * Copies a measured size's height into shared Compose int state, so readers of that state
 * recompose when it changes.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class FullTotalsHeightUpdater(
    private val fullTotalsHeight: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Only the height is kept; the width is dropped.
        fullTotalsHeight.intValue = size.height
    }
}
