/*
 * Forwards each edited text of the bank account field to the view model as its BANK_ACCOUNT value.
 */
package me.jalvavia.ui.contacts

internal class BankAccountChangeHandler(
    private val viewModel: ContactFormViewModel,
) : (String) -> Unit {

    override fun invoke(text: String) {
        viewModel.updateField(ContactField.BANK_ACCOUNT, text)
    }
}
