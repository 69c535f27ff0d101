/*
 * Closes a dropdown by setting the shared expanded state to false.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableState

internal class LabeledSelectCollapse(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
