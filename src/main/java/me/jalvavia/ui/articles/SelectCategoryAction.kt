/*
 * Callable object that forwards each CategoryPick it receives to the view model's selectCategory.
 */
package me.jalvavia.ui.articles

internal class SelectCategoryAction(private val viewModel: ArticlesViewModel) : (CategoryPick) -> Unit {
    override fun invoke(it: CategoryPick) {
        viewModel.selectCategory(it)
    }
}
