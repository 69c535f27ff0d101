/*
 * Click handler that lowers the shared year state by one, with no lower bound.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState

internal class YearDecrementAction(
    private val yearState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        yearState.intValue = (yearState.intValue - 1)
    }
}
