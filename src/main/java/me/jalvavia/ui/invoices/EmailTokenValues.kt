package me.jalvavia.ui.invoices

/**
 * Values for the email-template tokens.
 */
data class EmailTokenValues(
    val documentType: String,
    val number: String,
    val internalNumber: String,
    val firmName: String,
    val buyerName: String,
)
