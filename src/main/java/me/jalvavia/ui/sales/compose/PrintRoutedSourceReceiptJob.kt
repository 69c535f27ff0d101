/*
 * Holds one routing status and passes it to RoutedReceiptPrinter.printIfSource when invoked.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.sales.RoutedReceiptPrinter

internal class PrintRoutedSourceReceiptJob(
    private val routing: RoutingStatusResponse,
) {
    suspend operator fun invoke() {
        RoutedReceiptPrinter.printIfSource(routing)
    }
}
