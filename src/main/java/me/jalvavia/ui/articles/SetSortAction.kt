/*
 * Callable object that forwards each ArticleSort it receives to the view model's setSort.
 */
package me.jalvavia.ui.articles

internal class SetSortAction(private val viewModel: ArticlesViewModel) : (ArticleSort) -> Unit {
    override fun invoke(it: ArticleSort) {
        viewModel.setSort(it)
    }
}
