/*
 * Immutable snapshot of the contact detail screen, tracking the contact load, its deletion and the
 * invoice list with separate flags and errors.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Defaults set isLoading to true with no contact, so a new instance stands for the first fetch.
 */
data class ContactDetailUiState(
    val isLoading: Boolean = true,
    val isDeleting: Boolean = false,
    val contact: Contact? = null,
    val error: String? = null,
    val deleteError: String? = null,
    val invoicesLoading: Boolean = false,
    val invoices: List<InvoiceListResponse> = emptyList(),
    val invoiceTotal: Int = 0,
)
