package me.jalvavia.ui.invoices

/**
 * source defaults to null when the row has no RecipientSource.
 */
private data class RecipientRow(
    val id: String,
    val value: String,
    val source: RecipientSource? = null,
)
