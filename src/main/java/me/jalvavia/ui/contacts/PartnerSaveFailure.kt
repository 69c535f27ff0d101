package me.jalvavia.ui.contacts

/**
 * How a partner save failed.
 *
 * [KeepOpen] carries a status and optional error messages; [InvoiceOnly] carries an optional status
 * and the [PartnerNotUpdatedReason] the partner was not updated.
 */
sealed interface PartnerSaveFailure {
    /** The status the failure carries; null when there is none. */
    val status: Int?

    data class KeepOpen(
        override val status: Int,
        val idNumberError: String? = null,
        val error: String? = null,
    ) : PartnerSaveFailure

    /**
     * Unlike KeepOpen, status is nullable here, so a failure with no status can only be
     * InvoiceOnly.
     */
    data class InvoiceOnly(
        override val status: Int?,
        val reason: PartnerNotUpdatedReason,
    ) : PartnerSaveFailure
}
