/*
 * Outlined-button click handler that stores its fixed month value in the shared month state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState

internal class MonthSelectOutlinedAction(
    private val value: Int,
    private val monthState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        monthState.intValue = value
    }
}
