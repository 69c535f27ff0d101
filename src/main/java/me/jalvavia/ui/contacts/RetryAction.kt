/*
 * No-argument callback that asks the view model to retry its last action.
 */
package me.jalvavia.ui.contacts

internal class RetryAction(private val viewModel: ContactListViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryLastAction()
}
