package me.jalvavia.data.model.report

import java.io.Serializable

// --- Invoice Type Breakdown ---

data class InvoiceTypeBreakdown(
    val corrective: InvoiceTypeEntry?,
    val advance: InvoiceTypeEntry?,
) : Serializable
