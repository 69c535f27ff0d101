/*
 * Forwards each changed search text to the view model's onSearchQueryChange.
 */
package me.jalvavia.ui.contacts

internal class SearchQueryHandler(private val viewModel: ContactListViewModel) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.onSearchQueryChange(it)
}
