/*
 * No-argument callback that forwards to the view model's pullRefresh.
 */
package me.jalvavia.ui.articles

internal class PullRefreshAction(
    private val viewModel: ArticlesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.pullRefresh()
    }
}
