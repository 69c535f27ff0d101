/*
 * Callable object that passes null to the view model's selectProductType each time it is invoked.
 */
package me.jalvavia.ui.articles

internal class ClearProductTypeAction(private val viewModel: ArticlesViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.selectProductType(null)
    }
}
