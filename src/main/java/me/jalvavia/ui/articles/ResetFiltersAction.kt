/*
 * Resets the category to All first, then clears the product type, as two separate view model
 * calls.
 */
package me.jalvavia.ui.articles

internal class ResetFiltersAction(
    private val viewModel: ArticlesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectCategory(CategoryPick.All)
        viewModel.selectProductType(null)
    }
}
