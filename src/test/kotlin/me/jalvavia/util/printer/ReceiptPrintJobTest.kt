package me.jalvavia.util.printer

import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.RoutedReceiptPrinter
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import me.jalvavia.util.platform.printerDriverName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

/**
 * Job: a receipt sent through ThermalPrinterService reaches the printer that PlatformDetector picks on this
 * host. Here no vendor printer answers (the ZCS SDK is bundled but reports no printer), so the hardware
 * manager falls back to the mock printer, and the ESC/POS receipt ends there.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintJobTest {

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    /** onCreate started the printer's init; waits for the hardware manager to report it connected. */
    private fun printerUp() {
        for (attempt in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (app.hardwareManager.isConnected && app.thermalPrinter.isAvailable()) break
            Thread.sleep(50)
        }
    }

    @Test
    fun aReceiptReachesThePrinterPickedOnThisHost() = runBlocking {
        printerUp()
        assertEquals("mock", printerDriverName(app.hardwareManager.printer))
        assertEquals(app.hardwareManager.printer!!.printerName, app.thermalPrinter.getPrinterName())

        app.settingsManager.setUseEscPosPrinting(true)
        val result = app.thermalPrinter.printInvoice(fiscalizedTeaSale().toReceipt(), File(app.cacheDir, "none.pdf"))

        assertEquals(PrinterResult.Success, result)
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("printRaw:") })
    }

    /** A receipt note of two lines, printed as a picture: its line break is kept, so the receipt is longer than with the note on one line. */
    @Test
    @Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    fun aReceiptNoteOfTwoLinesIsPrintedOnTwoLines() {
        printerUp()
        app.settingsManager.setUseEscPosPrinting(false)
        fun printedHeight(note: String): Int {
            val printing = CoroutineScope(Dispatchers.IO).async {
                RoutedReceiptPrinter.printReceiptDirect(fiscalizedTeaSale().toReceipt().copy(notes = note))
            }
            while (!printing.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            return ShadowLog.getLogsForTag("MockPrinter").last().msg.substringAfter("x").toInt()
        }

        assertTrue(printedHeight("Plaćeno avansno\nIsporuka sutra") > printedHeight("Plaćeno avansno Isporuka sutra"))
    }

    /** Printing as a picture with no PDF made for the receipt: nothing is sent, and the cashier is told why. */
    @Test
    fun aReceiptWithoutItsPdfIsNotPrintedAndTheCashierIsToldWhy() = runBlocking {
        printerUp()
        app.settingsManager.setUseEscPosPrinting(false)
        fun print() = runBlocking { app.thermalPrinter.printInvoice(fiscalizedTeaSale().toReceipt(), File(app.cacheDir, "none.pdf")) }

        // Robolectric's disk has no free space: the storage is why.
        val full = print()
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_000_000, 1_000_000)
        val roomy = print()

        assertEquals(
            listOf("Memorija uređaja je puna — račun nije odštampan. Oslobodite prostor i pokušajte ponovo.", "Štampanje nije uspjelo — dokument nije kreiran."),
            listOf(full, roomy).map { (it as PrinterResult.Error).message },
        )
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").none { it.msg.startsWith("printBitmap:") })
    }
}
