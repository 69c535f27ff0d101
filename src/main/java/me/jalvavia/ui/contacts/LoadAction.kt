/*
 * Click handler that forwards each invocation to the view model's load.
 */
package me.jalvavia.ui.contacts

internal class LoadAction(private val viewModel: ContactDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
