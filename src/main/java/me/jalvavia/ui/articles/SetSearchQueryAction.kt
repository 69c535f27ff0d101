/*
 * Callable object that forwards each query string, unchanged, to the view model's setSearchQuery.
 */
package me.jalvavia.ui.articles

internal class SetSearchQueryAction(private val viewModel: ArticlesViewModel) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.setSearchQuery(it)
    }
}
