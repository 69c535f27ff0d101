/*
 * Forwards each edited name text to the view model under the NAME field.
 */
package me.jalvavia.ui.contacts

internal class NameChangeListener(
    private val viewModel: ContactFormViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.NAME, it)
    }
}
