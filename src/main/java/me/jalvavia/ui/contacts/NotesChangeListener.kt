/*
 * Forwards each edited notes text to the view model under the NOTES field.
 */
package me.jalvavia.ui.contacts

internal class NotesChangeListener(
    private val viewModel: ContactFormViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.NOTES, it)
    }
}
