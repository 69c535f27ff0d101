/*
 * Writes a reported size's height into the shared viewport state; the width is dropped, and each
 * call overwrites the last value.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class CartViewportHeightUpdate(private val cartViewportHeight: MutableIntState) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        cartViewportHeight.intValue = size.height
    }
}
