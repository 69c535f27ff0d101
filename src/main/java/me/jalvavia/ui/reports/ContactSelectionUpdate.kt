package me.jalvavia.ui.reports

import me.jalvavia.data.model.Contact

/**
 * Selects [contact] AND keeps it on the local cache in the same pass.
 */
private class ContactSelectionUpdate(private val contact: Contact) : (ReportsUiState) -> ReportsUiState {
    /**
     * The contact is appended only when no cached contact has the same id, so reselecting never
     * duplicates it.
     */
    override fun invoke(state: ReportsUiState): ReportsUiState = state.copy(
        selectedContactId = contact.id,
        contacts = if (state.contacts.any { it.id == contact.id }) state.contacts else state.contacts + contact,
    )
}
