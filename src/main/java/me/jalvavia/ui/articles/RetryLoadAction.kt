/*
 * A callback wrapper that asks the view model to retry loading.
 */
package me.jalvavia.ui.articles

internal class RetryLoadAction(
    private val viewModel: ArticleFormViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLoad()
    }
}
