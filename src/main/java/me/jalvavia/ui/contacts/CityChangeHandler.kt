/*
 * Forwards each edited text of the city field to the view model as its CITY value.
 */
package me.jalvavia.ui.contacts

internal class CityChangeHandler(
    private val viewModel: ContactFormViewModel,
) : (String) -> Unit {

    override fun invoke(text: String) {
        viewModel.updateField(ContactField.CITY, text)
    }
}
