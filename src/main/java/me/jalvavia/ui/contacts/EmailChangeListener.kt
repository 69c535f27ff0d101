/*
 * Forwards each edited email text to the view model under the EMAIL field.
 */
package me.jalvavia.ui.contacts

internal class EmailChangeListener(
    private val viewModel: ContactFormViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.EMAIL, it)
    }
}
