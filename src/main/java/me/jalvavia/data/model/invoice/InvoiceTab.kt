package me.jalvavia.data.model.invoice

/**
 * Invoice tab types for filtering lists.
 */
enum class InvoiceTab(val invType: String?, val excludeInvType: String?, val displayName: String) {
    /**
     * Exclusion filter with null invType, so ADVANCE and CORRECTIVE invoices also list here.
     */
    INVOICE(null, "PROFORMA", "Računi"),        // All except PROFORMA
    ADVANCE("ADVANCE", null, "Avansni"),
    PROFORMA("PROFORMA", null, "Predračuni"),
    CORRECTIVE("CORRECTIVE", null, "Korektivni")
}
