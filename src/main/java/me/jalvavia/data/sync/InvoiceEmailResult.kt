package me.jalvavia.data.sync

/** Outcome of an emailed invoice. */
data class InvoiceEmailResult(val invoiceId: Int?, val emailMessageId: Int?, val success: Boolean, val error: String?)
