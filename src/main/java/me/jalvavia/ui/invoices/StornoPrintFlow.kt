package me.jalvavia.ui.invoices

import me.jalvavia.ui.sales.compose.SaleDialogPrint
import me.jalvavia.util.print.RetryClaim
import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNotices

/**
 * Decisions for a storno receipt's print cycle: what the cashier is told about
 * the print ([notice], [statusLine]) and how a retry reaches the printer
 * ([retryRoute]).
 */
object StornoPrintFlow {

    /** Label of the reprint action, also named in the manual-print notice. */
    const val REPRINT_LABEL = "Štampaj ponovo"

    /** Status line for the print outcome; null when a [notice] reports it instead. */
    fun statusLine(print: ReceiptPrintOutcome?): String? = when (print) {
        // A null outcome has its own status line, separate from Printed.
        null -> "Storno račun je odštampan na glavnom terminalu"
        ReceiptPrintOutcome.Printed -> "Storno račun je odštampan"
        ReceiptPrintOutcome.SystemDialog -> "Otvoren je sistemski dijalog za štampu"
        is ReceiptPrintOutcome.Failed, is ReceiptPrintOutcome.PrintedWithWarning -> null
    }

    /** Notice for a failed or warning outcome; null otherwise. */
    fun notice(print: ReceiptPrintOutcome?): PrintNoticeCopy? = when (print) {
        is ReceiptPrintOutcome.Failed ->
            if (print.queued) PrintNotices.forStorno(print.condition, print.message)
            else PrintNotices.forManualPrint(print.condition, print.message, REPRINT_LABEL)
        is ReceiptPrintOutcome.PrintedWithWarning -> PrintNotices.forObservedPrint(print.condition)
        // Every case is listed with no else, so adding an outcome fails compilation until it is
        // handled here.
        null, ReceiptPrintOutcome.Printed, ReceiptPrintOutcome.SystemDialog -> null
    }

    /** Whether retry reaches a printer from here, and how. */
    fun retryRoute(
        rowPrinted: Boolean,
        hasRow: Boolean,
        claim: RetryClaim?,
        canPrintHere: Boolean,
    ): Retry = when {
        // This is checked first, so a printed row yields DIRECT_COPY whatever the other flags are.
        rowPrinted -> Retry.DIRECT_COPY // the storno document is done; a copy is the only print
        // With no local printer and no queued row, only the system dialog is left.
        !canPrintHere && !hasRow -> Retry.SYSTEM_DIALOG
        else -> when (SaleDialogPrint.retryRoute(hasRow, claim, canPrintHere)) {
            // This when is exhaustive, so a new SaleDialogPrint route will not compile until it is
            // mapped here.
            SaleDialogPrint.RetryRoute.PRINT_HERE -> Retry.PRINT_HERE
            SaleDialogPrint.RetryRoute.PRINT_WITHOUT_ROW -> Retry.PRINT_WITHOUT_ROW
            SaleDialogPrint.RetryRoute.HAND_TO_QUEUE -> Retry.HAND_TO_QUEUE
            SaleDialogPrint.RetryRoute.ALREADY_PRINTED -> Retry.ALREADY_PRINTED
            SaleDialogPrint.RetryRoute.WAIT_FOR_QUEUE -> Retry.WAIT_FOR_QUEUE
        }
    }

    /** Whether a reprint is offered for this outcome. */
    fun offersReprint(print: ReceiptPrintOutcome?): Boolean =
        print is ReceiptPrintOutcome.Failed || print is ReceiptPrintOutcome.PrintedWithWarning

    /** A direct send failed, yet the queued row carries printed. */
    fun queuePrintedIt(rowStatus: String?, print: ReceiptPrintOutcome?): Boolean =
        rowStatus == "printed" && print is ReceiptPrintOutcome.Failed && print.queued

    /**
     * DIRECT_COPY and SYSTEM_DIALOG come only from this object's own checks. The others mirror
     * SaleDialogPrint routes.
     */
    enum class Retry { PRINT_HERE, PRINT_WITHOUT_ROW, DIRECT_COPY, HAND_TO_QUEUE, SYSTEM_DIALOG, ALREADY_PRINTED, WAIT_FOR_QUEUE }

    const val WAITS_FOR_PRINTER =
        "Štampač nije povezan — storno račun će se odštampati čim se poveže."
}
