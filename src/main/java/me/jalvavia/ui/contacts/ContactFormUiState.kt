package me.jalvavia.ui.contacts

import me.jalvavia.data.model.BusinessRegistryLookup
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.CrpsField
import me.jalvavia.data.model.CrpsPrefillStatus
import me.jalvavia.data.model.IdentificationType

/** UI state for the contact form. */
data class ContactFormUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val saveSuccess: Boolean = false,
    val savedContact: Contact? = null,
    val error: String? = null,
    val loadError: String? = null,

    // ── Form fields ───────────────────────────────────────────────────────────
    val name: String                                   = "",
    val identificationNumber: String                   = "",
    val identificationType: IdentificationType?        = IdentificationType.PIB,
    val street: String                                 = "",
    val city: String                                   = "",
    val postalCode: String                             = "",
    val country: String                                = "MNE",
    val phone: String                                  = "",
    val email: String                                  = "",
    val secondaryEmail: String                         = "",
    val secondaryVatNumber: String                     = "",
    val bankAccount: String                            = "",
    val notes: String                                  = "",
    val taxCardNumber: String                          = "",

    // ── Validation ────────────────────────────────────────────────────────────
    val idNumberError: String? = null,

    // ── CRPS auto-prefill ─────────────────────────────────────────────────────
    val crpsStatus: CrpsPrefillStatus         = CrpsPrefillStatus.IDLE,
    val crpsEntry: BusinessRegistryLookup?    = null,
    val crpsApplied: Boolean                  = false,
    val crpsUndone: Boolean                   = false,
    val crpsFlashFields: Set<CrpsField>       = emptySet(),

    // ── Buyer-form context ────────────────────────────────────────────────────
    val original: ContactEdits?                = null,
    val buyerTarget: BuyerSaveTarget?          = null,
    val buyerOutcome: BuyerEditOutcome?        = null,
) {
    /** The edits the form currently holds, with text fields trimmed (country is kept as is). */
    val edits: ContactEdits get() = ContactEdits(
        name.trim(), identificationNumber.trim(), identificationType, street.trim(), city.trim(), postalCode.trim(),
        country, phone.trim(), email.trim(), secondaryEmail.trim(), secondaryVatNumber.trim(), bankAccount.trim(),
        notes.trim(), taxCardNumber.trim(),
    )

    /**
     * Whether the edits diverge from the original, or from an empty form when
     * there is no original. Judged on [ContactEdits], so whitespace-only
     * differences are not "changes" and a typed-then-erased field is clean.
     */
    val isDirty: Boolean get() = edits != (original ?: ContactFormUiState().edits)

    /**
     * Summary of the partner changes the edits would make, when saving to the
     * partner and an original exists; null otherwise.
     */
    val partnerChangeHint: String? get() =
        if (buyerTarget == BuyerSaveTarget.Partner && original != null)
            // The `original != null` check lets `original` be passed as non-null, since it is a
            // `val` of this class. Both this hint and `edits` are getters, so every read rebuilds
            // the comparison from the current field values, and the hint stays in step with each
            // edit without extra state. The fields reach this call already trimmed, with `country`
            // as typed. `original` goes first and the current edits second.
            partnerChangeLine(partnerChanges(original, edits))
        else null
}
