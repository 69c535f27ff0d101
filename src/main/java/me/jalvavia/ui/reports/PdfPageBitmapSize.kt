package me.jalvavia.ui.reports

import android.graphics.pdf.PdfRenderer

/** Bitmap size for a PDF page, always at 2× the page size. */
internal object PdfPageBitmapSize : (PdfRenderer.Page) -> Pair<Int, Int> {
    override fun invoke(page: PdfRenderer.Page): Pair<Int, Int> {
        // For example, a 300×400 page gives a 600×800 bitmap.
        val scale = 2f
        return (page.width * scale).toInt() to (page.height * scale).toInt()
    }
}
