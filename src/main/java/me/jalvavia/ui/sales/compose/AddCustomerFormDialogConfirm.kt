package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact
import me.jalvavia.ui.contacts.ContactFormViewModel

/**
 * Passes the saved contact from [ContactFormViewModel.uiState] to [onCustomerCreated],
 * or dismisses when the form has not saved a contact.
 */
internal class AddCustomerFormDialogConfirm(
    private val formViewModel: ContactFormViewModel,
    private val onCustomerCreated: (Contact) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The state is read once, when confirm is pressed. A null savedContact means the form
        // never saved, so the dialog just closes.
        val savedContact = formViewModel.uiState.value.savedContact
        if (savedContact != null) onCustomerCreated(savedContact) else onDismiss()
    }
}
