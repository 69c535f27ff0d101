/*
 * Runs when the owning effect leaves composition, removing the PDF file held in shared state only
 * if the reprint flag is true at that moment.
 */
package me.jalvavia.ui.sales.compose

import java.io.File

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import me.jalvavia.util.pdf.PdfStorageCleaner

/**
 * Deletes the generated PDF on dispose when [pdfKeptForReprint]
 * is set.
 */
internal class PdfCleanupOnDispose(
    private val pdfKeptForReprint: MutableState<Boolean>,
    private val generatedPdfFile: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (!pdfKeptForReprint.value) return
        PdfStorageCleaner.deleteQuietly(generatedPdfFile.value)
    }
}
