/*
 * No-argument callback that forwards a pull gesture to the view model's pullRefresh.
 */
package me.jalvavia.ui.contacts

internal class PullRefreshAction(private val viewModel: ContactListViewModel) : () -> Unit {
    override fun invoke() = viewModel.pullRefresh()
}
