/*
 * Forwards each edited ID number text to the view model under ID_NUMBER.
 */
package me.jalvavia.ui.contacts

internal class IdChangeListener(
    private val viewModel: ContactFormViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.ID_NUMBER, it)
    }
}
