package me.jalvavia.util.printer

import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.util.platform.printerDriverName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Job: a receipt sent through ThermalPrinterService reaches the printer that PlatformDetector picks on this
 * host. Here no vendor printer answers (the ZCS SDK is bundled but reports no printer), so the hardware
 * manager falls back to the mock printer, and the ESC/POS receipt ends there.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintJobTest {

    @Test
    fun aReceiptReachesThePrinterPickedOnThisHost() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as JalvaViaApplication
        // onCreate started the printer's init; wait for the hardware manager to report it connected.
        for (attempt in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (app.hardwareManager.isConnected && app.thermalPrinter.isAvailable()) break
            Thread.sleep(50)
        }
        assertEquals("mock", printerDriverName(app.hardwareManager.printer))
        assertEquals(app.hardwareManager.printer!!.printerName, app.thermalPrinter.getPrinterName())

        app.settingsManager.setUseEscPosPrinting(true)
        val result = app.thermalPrinter.printInvoice(fiscalizedTeaSale().toReceipt(), File(app.cacheDir, "none.pdf"))

        assertEquals(PrinterResult.Success, result)
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("printRaw:") })
    }
}
