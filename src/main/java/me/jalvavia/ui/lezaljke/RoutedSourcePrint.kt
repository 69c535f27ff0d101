package me.jalvavia.ui.lezaljke

import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.data.sales.RoutedReceiptPrinter
import me.jalvavia.data.sync.InvoiceSubmissionOutcome

/**
 * Prints a routed chair sale through [RoutedReceiptPrinter.printIfSource], using the routing
 * envelope of a [InvoiceSubmissionOutcome.Online.RoutedSuccess] outcome.
 */
internal class RoutedSourcePrint(
    private val outcome: InvoiceSubmissionOutcome,
) : suspend () -> RoutedPrintOutcome {
    /**
     * The cast throws ClassCastException unless the outcome is an Online.RoutedSuccess, so use
     * this class only for that case.
     */
    override suspend operator fun invoke(): RoutedPrintOutcome =
        RoutedReceiptPrinter.printIfSource(
            (outcome as InvoiceSubmissionOutcome.Online.RoutedSuccess).routing,
        )
}
