package me.jalvavia.ui.contacts

/** What happened to a buyer edit-save. */
sealed interface BuyerEditOutcome {
    /** The edits were saved to the partner; [changed] tells whether anything differed. */
    data class SavedToPartner(val changed: Boolean) : BuyerEditOutcome
    /** The edits live on the invoice only. */
    data class InvoiceOnly(val reason: InvoiceOnlyReason) : BuyerEditOutcome
    /** The partner was not updated; [status] may be null when no status is known. */
    data class PartnerNotUpdated(val reason: PartnerNotUpdatedReason, val status: Int?) : BuyerEditOutcome
}
