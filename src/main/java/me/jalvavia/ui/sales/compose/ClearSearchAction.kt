/*
 * Clears the search by sending an empty string to the query callback.
 */
package me.jalvavia.ui.sales.compose

/** Clears the search query. */
internal class ClearSearchAction(
    private val onQueryChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onQueryChange("")
    }
}
