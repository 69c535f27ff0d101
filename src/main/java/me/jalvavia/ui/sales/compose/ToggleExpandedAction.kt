/*
 * Flips a shared Boolean state each time it is invoked, for use as a click callback.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

private class ToggleExpandedAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { expanded.value = !expanded.value }
}
