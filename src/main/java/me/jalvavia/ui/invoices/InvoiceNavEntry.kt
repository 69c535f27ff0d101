package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Entrée de la pile de navigation des reçus : l'objet [InvoiceListResponse]
 * entier. [fromRoom] = vient de la base locale hors ligne.
 */
data class InvoiceNavEntry(
    val invoice: InvoiceListResponse,
    val fromRoom: Boolean = false
) {
    /** Même ikof (ou, à défaut, même numéro de facture) ⇒ même réception. */
    fun isSameReceipt(other: InvoiceNavEntry): Boolean {
        // Blank values count as absent, so two blank ikofs never match each other.
        val myIkof = invoice.montenegroInvoice?.ikof?.takeIf { it.isNotBlank() }
        val theirIkof = other.invoice.montenegroInvoice?.ikof?.takeIf { it.isNotBlank() }
        // The ikof decides only when both sides have one; if just one side has it, the comparison
        // falls through to the invoice number.
        if (myIkof != null && theirIkof != null) return myIkof == theirIkof
        val myNumber = invoice.invoiceNumber?.takeIf { it.isNotBlank() }
        val theirNumber = other.invoice.invoiceNumber?.takeIf { it.isNotBlank() }
        if (myNumber != null && theirNumber != null) return myNumber == theirNumber
        // Sans ikof ni numéro des deux côtés : même id, et seulement si
        // aucune des deux entrées ne vient de Room.
        return !fromRoom && !other.fromRoom && invoice.id == other.invoice.id
    }
}
