package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

/**
 * Postavlja preview u Loading stanje i uključuje njegov prikaz.
 * Extrahirano iz inline lambde u [InvoiceDetailScreen].
 */
internal class ShowLoadingPreviewAction(
    private val previewState: MutableState<ReceiptPreview?>,
    private val showPreviewState: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // Loading is set first, so the preview reads Loading instead of an older value once it is
        // shown.
        previewState.value = ReceiptPreview.Loading
        showPreviewState.value = true
    }
}
