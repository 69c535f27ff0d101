package me.jalvavia.ui.main.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

/** Record the passing bands' rendered height in pixels. */
private class PassingBandsMeasure(
    private val passingBandsPx: MutableIntState,
) : (IntSize) -> Unit {
    /**
     * The width is dropped; the height is stored in pixels, not dp.
     */
    override fun invoke(it: IntSize) {
        passingBandsPx.intValue = it.height
    }
}
