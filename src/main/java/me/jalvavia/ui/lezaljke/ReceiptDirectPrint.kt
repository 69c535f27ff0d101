package me.jalvavia.ui.lezaljke

import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.data.sales.RoutedReceiptPrinter
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.data.sync.InvoiceSubmissionOutcome

/**
 * Prints an unrouted chair sale directly: the receipt is assembled locally ([toReceipt]) from the
 * response of a [InvoiceSubmissionOutcome.Online.Success] outcome and handed to
 * [RoutedReceiptPrinter.printReceiptDirect].
 */
internal class ReceiptDirectPrint(
    private val outcome: InvoiceSubmissionOutcome,
) : suspend () -> RoutedPrintOutcome {
    /**
     * The cast throws ClassCastException for any outcome other than Online.Success. The receipt is
     * rebuilt from that response on each invocation.
     */
    override suspend operator fun invoke(): RoutedPrintOutcome =
        RoutedReceiptPrinter.printReceiptDirect(
            (outcome as InvoiceSubmissionOutcome.Online.Success).response.toReceipt(),
        )
}
