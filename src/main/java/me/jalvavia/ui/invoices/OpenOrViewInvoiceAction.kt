package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Ako postoji pronađena faktura i `onOpenInvoice`, otvara je; u suprotnom
 * prosljeđuje `iicRef` trenutne fakture na `onViewOriginalInvoice`.
 * Extrahirano iz inline lambde u [InvoiceDetailScreen].
 */
internal class OpenOrViewInvoiceAction(
    private val pair: Pair<InvoiceListResponse, Boolean>?,
    private val onOpenInvoice: ((InvoiceListResponse, Boolean) -> Unit)?,
    private val currentState: MutableState<InvoiceListResponse>,
    private val onViewOriginalInvoice: ((String) -> Unit)?,
) : () -> Unit {
    override operator fun invoke() {
        // Both the found pair and the callback must be present; the pair's Boolean is forwarded
        // unchanged.
        if (pair != null && onOpenInvoice != null) {
            onOpenInvoice.invoke(pair.first, pair.second)
        } else {
            // Reads the state at call time; does nothing if iicRef or the callback is null.
            currentState.value.iicRef?.let { onViewOriginalInvoice?.invoke(it) }
        }
    }
}
