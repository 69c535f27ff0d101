package me.jalvavia.data.sales

import me.jalvavia.util.printer.PrinterCondition

/**
 * The outcome of printing a routed sale.
 */
sealed class RoutedPrintOutcome {
    /** The receipt was printed. */
    object Printed : RoutedPrintOutcome()

    /** Nothing was printed on this device. */
    object NotHere : RoutedPrintOutcome()

    /** The receipt wasn't printed; [condition] is the printer's state, [queued] whether the job was queued. */
    data class NotPrinted(val condition: PrinterCondition?, val queued: Boolean) : RoutedPrintOutcome()
}
