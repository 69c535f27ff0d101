package me.jalvavia.ui.invoices

import me.jalvavia.ui.common.WebTone

/**
 * Libellé + ton sémantique d'une facture. [struck] indique au pill de barrer
 * le libellé. Résolu par [invoiceStatusStyle], sans Compose.
 */
data class InvoiceStatusStyle(
    val label: String, val tone: WebTone, val struck: Boolean = false
)
