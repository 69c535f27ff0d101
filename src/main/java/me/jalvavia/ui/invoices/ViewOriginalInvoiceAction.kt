package me.jalvavia.ui.invoices

/**
 * Prosljeđuje zadani IKOF na `onViewOriginalInvoice`, ako postoji.
 * Extrahirano iz inline lambde u [InvoiceDetailScreen].
 */
internal class ViewOriginalInvoiceAction(
    private val onViewOriginalInvoice: ((String) -> Unit)?,
) : (String) -> Unit {
    override operator fun invoke(ikof: String) {
        // Does nothing if the callback is null; the IKOF is passed on unchanged.
        onViewOriginalInvoice?.invoke(ikof)
    }
}
