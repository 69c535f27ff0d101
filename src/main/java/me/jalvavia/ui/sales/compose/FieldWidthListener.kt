package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

/** Records the measured width of the field, in pixels. */
internal class FieldWidthListener(
    private val fieldWidthPx: MutableIntState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Only the width is kept and height is dropped; the value is pixels, not dp.
        fieldWidthPx.intValue = size.width
    }
}
