/*
 * Writes a reported size's height into the shared state, ignoring the width; each call overwrites
 * the previous value.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class CartRegionHeightUpdate(private val cartRegionHeight: MutableIntState) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        cartRegionHeight.intValue = size.height
    }
}
