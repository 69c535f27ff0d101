/*
 * Callable object that stores each string it receives as the tax card number field.
 */
package me.jalvavia.ui.contacts

private class ContactFormTaxCardUpdate(private val viewModel: ContactFormViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateField(ContactField.TAX_CARD_NUMBER, value)
    }
}
