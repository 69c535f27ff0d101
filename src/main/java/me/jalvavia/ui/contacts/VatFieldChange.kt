/*
 * Forwards each edited text to the view model's SECONDARY_VAT_NUMBER field, unchanged.
 */
package me.jalvavia.ui.contacts

internal class VatFieldChange(
    val viewModel: ContactFormViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateField(ContactField.SECONDARY_VAT_NUMBER, it)
    }
}
