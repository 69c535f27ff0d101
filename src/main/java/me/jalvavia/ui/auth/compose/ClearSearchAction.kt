/*
 * Resets the search query by passing an empty string to the given callback.
 */
package me.jalvavia.ui.auth.compose

internal class ClearSearchAction(
    private val onSearchChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSearchChange("")
    }
}
