package me.jalvavia.ui.invoices

/** Resolved default subject/body for "email this invoice", with whether each came from the firm. */
data class InvoiceEmailTexts(
    val subject: String,
    val body: String,
    val subjectFromFirm: Boolean,
    val bodyFromFirm: Boolean,
)
