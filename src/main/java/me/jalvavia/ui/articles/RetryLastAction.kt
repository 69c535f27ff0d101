/*
 * No-argument callback that asks the view model to retry its last action.
 */
package me.jalvavia.ui.articles

internal class RetryLastAction(
    private val viewModel: ArticlesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLastAction()
    }
}
