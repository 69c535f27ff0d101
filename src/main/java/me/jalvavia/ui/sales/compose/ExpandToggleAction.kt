/*
 * Forwards each invocation to the toggle callback, but only when canExpand was true at
 * construction.
 */
package me.jalvavia.ui.sales.compose

internal class ExpandToggleAction(
    private val canExpand: Boolean,
    private val onToggleExpanded: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (canExpand) onToggleExpanded()
    }
}
