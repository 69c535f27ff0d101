package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

/**
 * Sakriva obavijest o ispisu kopije.
 * Extrahirano iz inline lambde u [InvoiceDetailScreen].
 */
internal class ClearCopyNoticeAction(
    private val copyNoticeState: MutableState<ReceiptPrintOutcome?>,
) : () -> Unit {
    override operator fun invoke() {
        // Null hides the notice; printCopy sets it again only for outcomes that have one.
        copyNoticeState.value = null
    }
}
