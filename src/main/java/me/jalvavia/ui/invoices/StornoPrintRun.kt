package me.jalvavia.ui.invoices

import java.io.File

/** What one pass through the print pipeline left behind. */
private class StornoPrintRun(
    val outcome: ReceiptPrintOutcome,
    val rowId: Long?,
    val rowPrinted: Boolean,
    val pdf: File?,
)
