package me.jalvavia.ui.common

/** Clears the search query by passing an empty string to [onQueryChange]. */
internal class ClearQueryAction(private val onQueryChange: (String) -> Unit) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed wherever a no-argument callback is expected.
     */
    override fun invoke() = onQueryChange("")
}
