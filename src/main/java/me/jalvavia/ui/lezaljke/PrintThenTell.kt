package me.jalvavia.ui.lezaljke

import kotlinx.coroutines.CoroutineScope
import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.util.log.FileLogger

/**
 * Runs the sale's print, logs when the receipt was not printed, then shows the success toast
 * shaped by the print outcome.
 */
internal class PrintThenTell(
    private val print: suspend () -> RoutedPrintOutcome,
    private val viewModel: LezaljkeViewModel,
    private val successText: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The toast waits for the print because its text depends on the outcome. If print throws,
        // no toast is set.
        val outcome = print()
        // Only unprinted receipts are logged, and condition may be null.
        if (outcome is RoutedPrintOutcome.NotPrinted) {
            FileLogger.i(
                "LezaljkeViewModel",
                "chair sale fiscalized, receipt not printed (${outcome.condition?.name ?: "no printer condition"}) — " +
                    "said in the snackbar; ${if (outcome.queued) "the unprinted strip lists it" else "no queue row, reprint from Računi"}"
            )
        }
        viewModel._toast.value = ChairSaleSnackbar.toast(successText, outcome)
    }
}
