package me.jalvavia.ui.invoices

import me.jalvavia.util.printer.PrinterCondition

/** The result of a receipt print attempt. */
sealed interface ReceiptPrintOutcome {

    /** The receipt was printed. */
    data object Printed : ReceiptPrintOutcome

    /** It printed, but the printer reported a [condition]. */
    data class PrintedWithWarning(val condition: PrinterCondition) : ReceiptPrintOutcome

    /** Printing failed; [queued] tells whether the job was handed to the print queue. */
    data class Failed(
        val condition: PrinterCondition?,
        val message: String?,
        val queued: Boolean = false,
    ) : ReceiptPrintOutcome

    /** A system print dialog was opened instead of printing directly. */
    data object SystemDialog : ReceiptPrintOutcome
}
