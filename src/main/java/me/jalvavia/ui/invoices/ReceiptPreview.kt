package me.jalvavia.ui.invoices

import android.graphics.Bitmap

/** State of the receipt preview: loading, failed, or the rendered pages. */
sealed interface ReceiptPreview {
    /**
     * Loading is a singleton. Failed and Ready are plain classes, so they compare by identity.
     */
    data object Loading : ReceiptPreview
    class Failed(val message: String) : ReceiptPreview
    class Ready(val pages: List<Bitmap>) : ReceiptPreview
}
