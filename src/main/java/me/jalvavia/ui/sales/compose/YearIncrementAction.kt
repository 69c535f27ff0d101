/*
 * Click handler that raises the shared year state by one, with no upper bound checked.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState

internal class YearIncrementAction(
    private val yearState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        yearState.intValue = (yearState.intValue + 1)
    }
}
