package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact
import me.jalvavia.ui.contacts.BuyerEditOutcome
import me.jalvavia.ui.contacts.ContactFormViewModel

/**
 * Hands the saved contact and the buyer outcome to [onEdited] when both are present;
 * otherwise dismisses without a callback.
 */
internal class EditBuyerFormConfirmAction(
	private val formViewModel: ContactFormViewModel,
	private val onEdited: (Contact, BuyerEditOutcome) -> Unit,
	private val onDismiss: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		val uiState = formViewModel.uiState.value
		val saved = uiState.savedContact
		val outcome = uiState.buyerOutcome
		// Both the contact and the outcome are required. If either one is missing, the dialog
		// dismisses without calling onEdited.
		if (saved != null && outcome != null) onEdited(saved, outcome) else onDismiss()
	}
}
