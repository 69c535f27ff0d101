package me.jalvavia.ui.invoices

/**
 * The firm's invoice-email defaults (subject and body templates), the firm's name,
 * and the bookkeeping address that is added as a recipient.
 */
data class FirmEmailTemplates(
    val subject: String?,
    val body: String?,
    val firmName: String?,
    /** The firm's bookkeeping/accountant email. */
    val bookkeepingEmail: String? = null,
)
