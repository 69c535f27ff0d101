/*
 * Wraps the view model's load retry as a plain callback.
 */
package me.jalvavia.ui.contacts

/**
 * Retries the failed load.
 */
private class ContactFormRetryAction(private val viewModel: ContactFormViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryLoad()
    }
}
