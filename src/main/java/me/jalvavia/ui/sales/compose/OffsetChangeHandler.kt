/*
 * Supplies a shared offset callback that discards each offset it receives.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.geometry.Offset

internal object OffsetChangeHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
