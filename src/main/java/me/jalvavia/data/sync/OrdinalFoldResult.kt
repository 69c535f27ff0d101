package me.jalvavia.data.sync

/**
 * Result of [foldServerOrdinalIntoCounter]: the counter row (tcr, year) that was considered, the
 * folded ordinal and the row count reported by the counter update.
 */
data class OrdinalFoldResult(
    val tcr: String,
    val year: Int,
    val ordinal: Int,
    val rowsUpdated: Int
)
