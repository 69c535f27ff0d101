/*
 * Recipient row with an id, a value and an optional RecipientSource.
 */
package me.jalvavia.ui.invoices

internal data class RecipientRow(
    val id: String,
    val value: String,
    val source: RecipientSource? = null,
)
