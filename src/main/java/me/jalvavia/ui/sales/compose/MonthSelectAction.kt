/*
 * Click handler that writes its fixed month value into the shared month state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState

internal class MonthSelectAction(
    private val value: Int,
    private val monthState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        monthState.intValue = value
    }
}
