/*
 * Pairs a prefilled address with the RecipientSource it came from.
 */
package me.jalvavia.ui.invoices

data class PrefilledRecipient(
    val address: String,
    val source: RecipientSource,
)
