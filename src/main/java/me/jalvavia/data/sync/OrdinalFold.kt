package me.jalvavia.data.sync

import me.jalvavia.data.database.OfflineDatabase

/**
 * Splits an invoice number ("BU/ordinal/year/TCR") on "/" and reads the ordinal from the second
 * segment, the year from the third and the TCR code from the fourth. Returns null when there are
 * fewer than four segments, a number does not parse or the TCR code is blank.
 */
internal fun parseInvoiceOrdinal(invoiceNumber: String?): ParsedInvoiceOrdinal? {
    if (invoiceNumber == null) return null
    val parts = invoiceNumber.split("/")
    // Segment 0 is never read and segments past the fourth are ignored. For example, "X/17/2025/T1"
    // gives ordinal 17, year 2025 and TCR T1.
    if (parts.size < 4) return null
    val ordinal = parts[1].toIntOrNull() ?: return null
    val year = parts[2].toIntOrNull() ?: return null
    // A blank TCR is rejected so no counter row is keyed on an empty code.
    val tcr = parts[3].takeIf { it.isNotBlank() } ?: return null
    return ParsedInvoiceOrdinal(tcr, ordinal, year)
}

/**
 * Folds the ordinal of a server-issued invoice number into the (tcr, year) counter via the
 * counter DAO's seedToGreatest.
 *
 * @return the fold result, or null when [invoiceNumber] carries no parseable ordinal.
 */
suspend fun foldServerOrdinalIntoCounter(
    offlineDatabase: OfflineDatabase,
    invoiceNumber: String?
): OrdinalFoldResult? {
    val parsed = parseInvoiceOrdinal(invoiceNumber) ?: return null
    // This runs outside a transaction. It only seeds the counter and never allocates an ordinal.
    val rowsUpdated = offlineDatabase.ordinalCounterDao()
        .seedToGreatest(parsed.tcr, parsed.year, parsed.ordinal)
    return OrdinalFoldResult(
        tcr = parsed.tcr,
        year = parsed.year,
        ordinal = parsed.ordinal,
        rowsUpdated = rowsUpdated
    )
}
