package me.jalvavia.ui.contacts

/**
 * Where a buyer save goes.
 */
sealed interface BuyerSaveTarget {
    /** The edits go straight to the partner. */
    data object Partner : BuyerSaveTarget

    /** The edits ride on the invoice only. */
    data class InvoiceOnly(val reason: InvoiceOnlyReason) : BuyerSaveTarget
}
