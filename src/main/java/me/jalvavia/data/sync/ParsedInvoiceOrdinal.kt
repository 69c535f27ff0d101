package me.jalvavia.data.sync

/** An invoice ordinal split into its TCR code, year and ordinal number. */
data class ParsedInvoiceOrdinal(
    val tcr: String,
    val year: Int,
    val ordinal: Int,
)
