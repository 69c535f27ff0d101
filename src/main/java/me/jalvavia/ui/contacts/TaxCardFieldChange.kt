/*
 * Forwards each edited text to the view model's TAX_CARD_NUMBER field, unchanged.
 */
package me.jalvavia.ui.contacts

internal class TaxCardFieldChange(
    val viewModel: ContactFormViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.TAX_CARD_NUMBER, it)
    }
}
