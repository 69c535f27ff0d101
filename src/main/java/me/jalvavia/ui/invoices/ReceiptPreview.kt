/*
 * Turns a PDF receipt into one bitmap per page and shows them in a Compose column.
 * renderReceiptPreview opens the file, sizes each page with receiptPreviewScale, and returns the
 * bitmaps. The caller wraps that list in a ReceiptPreview state and passes it to
 * ReceiptPreviewBody, which shows a spinner, an error text or the pages. From there the bitmaps
 * belong to the composable: they are recycled when that Ready leaves composition or is replaced,
 * so they must not be shared with another Ready.
 */
package me.jalvavia.ui.invoices

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.ArrayList
import kotlin.math.min
import kotlin.math.sqrt
import me.jalvavia.util.pdf.PdfPageRenderer

/** State of the receipt preview: loading, failed, or the rendered pages. */
sealed interface ReceiptPreview {
    data object Loading : ReceiptPreview
    class Failed(val message: String) : ReceiptPreview
    /**
     * A plain class, so equality is by instance: two Ready objects with the same list still count
     * as different keys for DisposableEffect.
     */
    class Ready(val pages: List<Bitmap>) : ReceiptPreview
}

/** Najveća širina papira u pregledu. */
val RECEIPT_PREVIEW_PAPER = 312.dp

/** Gornja granica za broj piksela (w*h) jedne bitmape pregleda. */
const val RECEIPT_PREVIEW_MAX_PIXELS = 3_000_000

/** Renderuje sve stranice PDF računa u bitmape; pri grešci oslobađa već napravljene. */
fun renderReceiptPreview(file: File, widthPx: Int): List<Bitmap> {
    // Collects bitmaps as they render, so the catch block can recycle a partial result.
    val out = ArrayList<Bitmap>()
    var pfd: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    try {
        // If the file is missing or unreadable, this throws before any page renders, and the
        // rethrow carries it to the caller.
        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd)
        // A PDF with no pages yields an empty list, not an error.
        for (i in 0 until renderer.pageCount) {
            // Render za prikaz na ekranu, veličina po pregledu.
            out += PdfPageRenderer.renderPage(
                renderer, i,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
            ) {
                // For a 612×792 page and widthPx 1080, the width ratio is about 1.76 and the area
                // limit about 2.49. Width wins, so the bitmap is roughly 1080×1397.
                val scale = receiptPreviewScale(it.width, it.height, widthPx)
                // Truncation can reach zero for tiny scales, such as widthPx 0; the floor of 1
                // keeps the bitmap size valid.
                val w = (it.width * scale).toInt().coerceAtLeast(1)
                val h = (it.height * scale).toInt().coerceAtLeast(1)
                w to h
            }
        }
    } catch (t: Throwable) {
        // Recycles every page already rendered before rethrowing, so a failure on page three does
        // not leak pages one and two.
        out.forEach { it.recycle() }
        throw t
    } finally {
        // Greška pri zatvaranju ne mijenja rezultat.
        try { renderer?.close() } catch (e: Exception) { }
        try { pfd?.close() } catch (e: Exception) { }
    }
    return out
}

/** Koeficijent za render pregleda, ograničen na širinu i na ukupni broj piksela. */
fun receiptPreviewScale(
    pageWidth: Int,
    pageHeight: Int,
    widthPx: Int,
    maxPixels: Int = RECEIPT_PREVIEW_MAX_PIXELS,
): Float {
    // The area limit caps width×height: with the same 612×792 page and widthPx 3000,
    // sqrt(3,000,000/484,704) ≈ 2.49 beats 4.90. That gives about 1523×1970, roughly three million
    // pixels.
    val areaRatio = maxPixels.toDouble() / (pageWidth.toDouble() * pageHeight.toDouble())
    return min(widthPx.toFloat() / pageWidth.toFloat(), sqrt(areaRatio).toFloat())
}

/** Naslov pregleda uz opis režima štampe. */
fun receiptPreviewCaption(title: String, escPos: Boolean): String =
    title + if (escPos) " · PDF verzija — štampač koristi brzo štampanje"
    else " · ovako izlazi na štampaču"

/**
 * Sadržaj pregleda računa preko cijele širine. [title] se prikazuje uz opis režima
 * štampe; [preview] je stanje pregleda koje daje pozivalac.
 */
@Composable
fun ReceiptPreviewBody(
    title: String,
    preview: ReceiptPreview?,
    escPos: Boolean
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = receiptPreviewCaption(title, escPos),
            modifier = Modifier.padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // Papir je ograničen na širinu pregleda; svaka stranica dobija poseban Image.
        val mod = Modifier.widthIn(max = RECEIPT_PREVIEW_PAPER).fillMaxWidth()
        when (preview) {
            // A null preview is treated like Loading. Both placeholder boxes share the 240 dp
            // height, so the paper area keeps its size between states.
            null, ReceiptPreview.Loading -> Box(
                mod.height(240.dp), contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.5.dp
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Pripremam pregled…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp)
                }
            }
            is ReceiptPreview.Failed -> Box(
                mod.height(240.dp), contentAlignment = Alignment.Center
            ) {
                Text(preview.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
            is ReceiptPreview.Ready -> {
                // Bitmape se oslobađaju kad se pregled zamijeni ili napusti kompoziciju.
                DisposableEffect(preview) {
                    // Keyed on the Ready instance, so swapping in a new Ready recycles the old
                    // pages. Leaving composition does the same, and the disposed pages must not be
                    // drawn again.
                    onDispose { preview.pages.forEach { it.recycle() } }
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each page gets the shared paper modifier; FillWidth scales it to that width
                    // and keeps its aspect ratio.
                    preview.pages.forEach { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Pregled računa",
                            modifier = mod.shadow(
                                4.dp, RoundedCornerShape(2.dp)
                            ),
                            contentScale = ContentScale.FillWidth
                        )
                    }
                }
            }
        }
    }
}
