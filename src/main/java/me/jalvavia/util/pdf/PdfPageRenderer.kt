package me.jalvavia.util.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer

/**
 * PdfPageRenderer — bitmap-render one PDF page. Each caller supplies its own
 * dimension policy via [sizeOf]. Shared core: open → allocate sized ARGB_8888 bitmap
 * → erase to WHITE → render. The page is always closed via [use]; on any throw the
 * bitmap is recycled before rethrowing.
 */
object PdfPageRenderer {
    fun renderPage(
        renderer: PdfRenderer,
        index: Int,
        renderMode: Int,
        sizeOf: (PdfRenderer.Page) -> Pair<Int, Int>
    ): Bitmap = renderer.openPage(index).use { page ->
        val (w, h) = sizeOf(page)
        // createBitmap throws for a width or height of zero or less. The page is still closed by
        // use.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, renderMode)
            bmp
        } catch (t: Throwable) {
            // On failure the bitmap never reaches the caller, so it is recycled here.
            bmp.recycle()
            throw t
        }
    }
}
