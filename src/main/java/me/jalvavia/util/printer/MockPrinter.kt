package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.util.Log

/**
 * The printer of a device without one (generic Android, or a POS whose printer failed to come up):
 * every job is logged and reported as printed, and nothing reaches paper.
 */
class MockPrinter : ThermalPrinterInterface {

    companion object {
        private const val TAG = "MockPrinter"
    }

    override val printerName: String = "Mock Printer"

    override suspend fun checkStatus(): PrinterResult = PrinterResult.Success

    override suspend fun initialize(): PrinterResult = PrinterResult.Success

    override suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult {
        Log.i(TAG, "printText: ${text.length} chars (size $fontSize, bold $bold)")
        return PrinterResult.Success
    }

    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult {
        Log.i(TAG, "printBitmap: ${bitmap.width}x${bitmap.height}")
        return PrinterResult.Success
    }

    override suspend fun feedPaper(dots: Int): PrinterResult = PrinterResult.Success

    // Accepts the ESC/POS path as well, so every print path ends here when there is no printer.
    override fun supportsEscPos(): Boolean = true

    override suspend fun printRaw(data: ByteArray): PrinterResult {
        Log.i(TAG, "printRaw: ${data.size} bytes")
        return PrinterResult.Success
    }

    override suspend fun setGrayLevel(level: Int): PrinterResult = PrinterResult.Success
}
