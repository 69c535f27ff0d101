package me.jalvavia.util.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.pdf.PdfPageRenderer
import java.io.File

/**
 * Sunmi built-in printer implementation using the Sunmi inner printer library.
 *
 * Uses InnerPrinterManager for printer access.
 */
class SunmiPrinter(private val context: Context) : ThermalPrinterInterface {

    companion object {
        private const val TAG = "SunmiPrinter"
        private const val PAPER_80MM_PIXELS = 576
        private const val PAPER_58MM_PIXELS = 384
    }

    private var printerService: SunmiPrinterService? = null

    /**
     * Detected paper width in pixels based on the Sunmi printer model
     */
    var paperWidthPixels: Int = PAPER_58MM_PIXELS
        private set

    /**
     * Detected paper width in mm
     */
    var paperWidthMm: Int = 58
        private set

    /**
     * InnerPrinterCallback for the Sunmi Inner Printer Library
     */
    private val innerPrinterCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            Log.i(TAG, "=== SUNMI PRINTER SERVICE CONNECTED (Library) ===")
            // Stored before the model probe so the service is usable and isConnected is true even
            // if every info call below throws.
            printerService = service

            try {
                val model = service.printerModal
                val serialNo = service.printerSerialNo
                val version = service.printerVersion

                Log.i(TAG, "Printer model: $model")
                Log.i(TAG, "Printer serial: $serialNo")
                Log.i(TAG, "Printer version: $version")

                // Detect paper width from model name
                if (model != null) {
                    // This is only a first guess from the model name: any name containing "80",
                    // "T2" or "T1" counts as 80mm. A null model keeps whatever width was set
                    // before, which is 58mm on a fresh instance.
                    when {
                        model.contains("80") || model.contains("T2") || model.contains("T1") -> {
                            paperWidthMm = 80
                            paperWidthPixels = PAPER_80MM_PIXELS
                            Log.i(TAG, "Paper width: 80mm (${PAPER_80MM_PIXELS}px) from model name")
                        }
                        else -> {
                            paperWidthMm = 58
                            paperWidthPixels = PAPER_58MM_PIXELS
                            Log.i(TAG, "Paper width: 58mm (${PAPER_58MM_PIXELS}px) default")
                        }
                    }
                }

                // Try to get more accurate paper width via getPrinterPaper()
                try {
                    val paperWidth = service.printerPaper
                    Log.i(TAG, "getPrinterPaper() returned: $paperWidth")
                    // Only 1, 58, 2 and 80 change the width. Any other value keeps the model-name
                    // guess, and if printerPaper throws, the guess stands as well.
                    when (paperWidth) {
                        1, 58 -> {
                            paperWidthMm = 58
                            paperWidthPixels = PAPER_58MM_PIXELS
                        }
                        2, 80 -> {
                            paperWidthMm = 80
                            paperWidthPixels = PAPER_80MM_PIXELS
                        }
                    }
                    Log.i(TAG, "Paper width: ${paperWidthMm}mm (${paperWidthPixels}px)")
                } catch (e: Exception) {
                    Log.w(TAG, "getPrinterPaper() not available: ${e.message}")
                }
                // Records only a status sample here (isPrint = false). An exception in the inner
                // paper probe is caught on its own, so it does not skip this call.
                recordState(service, isPrint = false)
            } catch (e: Exception) {
                Log.w(TAG, "Could not get printer info: ${e.message}", e)
            }
        }

        override fun onDisconnected() {
            Log.w(TAG, "=== SUNMI PRINTER SERVICE DISCONNECTED ===")
            // Surface mid-session loss to the shared file log so the disconnect
            // is visible to field diagnostics.
            FileLogger.w(TAG, "SUNMI printer service disconnected mid-session — prints will fail until it rebinds")
            printerService = null
        }
    }

    override val printerName: String = "Sunmi Printer"

    /**
     * Connect to the Sunmi printer service via InnerPrinterManager.
     * MUST be called before using the printer.
     * @return true if binding was initiated successfully
     */
    fun connectService(): Boolean {
        return try {
            // A true result only means binding started. printerService stays null until
            // onConnected runs, so print calls made before then return the not-connected error.
            val bindResult = InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback)
            Log.i(TAG, "InnerPrinterManager.bindService result: $bindResult")
            bindResult
        } catch (e: Exception) {
            Log.e(TAG, "Error binding to Sunmi printer service", e)
            false
        }
    }

    /**
     * Disconnect from the Sunmi printer service
     */
    fun disconnectService() {
        try {
            InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback)
            // Cleared here as well, so isConnected turns false right away instead of waiting for
            // onDisconnected.
            printerService = null
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting service", e)
        }
    }

    val isConnected: Boolean
        get() = printerService != null

    override suspend fun initialize(): PrinterResult = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Initializing Sunmi printer...")
            val service = printerService

            if (service == null) {
                Log.w(TAG, "Service not connected")
                return@withContext PrinterResult.Error("Štampač nije povezan")
            }

            service.printerInit(null)
            Log.i(TAG, "Printer initialized successfully")
            PrinterResult.Success

        } catch (e: RemoteException) {
            Log.e(TAG, "Error initializing printer", e)
            PrinterResult.Error("Greška pri inicijalizaciji: ${e.message}")
        }
    }

    override suspend fun checkStatus(): PrinterResult = withContext(Dispatchers.IO) {
        val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")
        recordState(service, isPrint = true)
        // Returns Success even when the recorded state is an error. The state only goes to
        // PrinterStatusObserver.
        PrinterResult.Success
    }

    private fun recordState(service: SunmiPrinterService, isPrint: Boolean) {
        // A throwing state query becomes a null code, which is recorded as not wired.
        val code = try { service.updatePrinterState() } catch (_: Exception) { null }
        PrinterStatusObserver.record(
            driver = "sunmi",
            state = SunmiPrinterState.stateName(code),
            code = code,
            wouldBlock = SunmiPrinterState.errorKindFor(code).isOperatorCondition,
            isReading = code != null,
            isPrint = isPrint,
        )
    }

    override suspend fun setGrayLevel(level: Int): PrinterResult {
        // Sunmi printer manages gray level internally
        Log.d(TAG, "setGrayLevel($level) - using default")
        return PrinterResult.Success
    }

    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Printing bitmap: ${bitmap.width}x${bitmap.height}")

            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            // Scale bitmap to paper width if needed
            val printBitmap = if (bitmap.width > paperWidthPixels) {
                // Only downscales and keeps the aspect ratio. For example, 800x1200 on 576px gives
                // a scale of 0.72 and a 576x864 bitmap. Narrower bitmaps are printed as they are,
                // centred.
                val scale = paperWidthPixels.toFloat() / bitmap.width
                val newHeight = (bitmap.height * scale).toInt()
                Bitmap.createScaledBitmap(bitmap, paperWidthPixels, newHeight, true)
            } else {
                bitmap
            }

            // Print with centered alignment
            service.setAlignment(1, null) // 1 = center
            service.printBitmap(printBitmap, null)

            // Add some feed
            service.lineWrap(3, null)

            // Clean up if we created a new bitmap (avoid double-recycle)
            if (printBitmap !== bitmap) {
                // The caller owns the original bitmap, so only the scaled copy made here is
                // recycled.
                printBitmap.recycle()
            }

            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.e(TAG, "Error printing bitmap", e)
            PrinterResult.Error("Greška pri štampanju slike: ${e.message}")
        }
    }

    override suspend fun printText(
        text: String,
        fontSize: Int,
        bold: Boolean
    ): PrinterResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Printing text: ${text.take(50)}...")

            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            // Re-initialises before each text so settings from earlier calls, such as centred
            // alignment, don't carry over.
            service.printerInit(null)
            service.printTextWithFont(text, null, fontSize.toFloat(), null)
            service.lineWrap(3, null)

            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.e(TAG, "Error printing text", e)
            PrinterResult.Error("Greška pri štampanju teksta: ${e.message}")
        }
    }

    override suspend fun feedPaper(dots: Int): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")
            // lineWrap takes number of lines, approximate 24 dots per line
            val lines = (dots / 24).coerceAtLeast(1)
            // Integer division with a floor of 1 line. For example, 60 dots gives 2 lines, and 10
            // dots still gives 1.
            service.lineWrap(lines, null)
            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.e(TAG, "Error feeding paper", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
    }

    /**
     * Render PDF and print optimized for thermal printer
     *
     * @param pdfFile The PDF file to print
     * @param paperWidth Paper width in pixels
     * @param grayLevel Gray level (not used for Sunmi)
     * @param onProgress Progress callback
     */
    suspend fun printPdf(
        pdfFile: File,
        paperWidth: Int = paperWidthPixels,
        grayLevel: Int = 2,
        onProgress: ((Int, Int) -> Unit)? = null
    ): PrinterResult = withContext(Dispatchers.IO) {
        var fileDescriptor: ParcelFileDescriptor? = null
        var pdfRenderer: PdfRenderer? = null

        try {
            Log.i(TAG, "Printing PDF: ${pdfFile.name}")

            // Checked before the file is opened, so a missing service returns without touching the
            // PDF.
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            // Initialize printer
            service.printerInit(null)

            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fileDescriptor)

            val pageCount = pdfRenderer.pageCount
            Log.i(TAG, "PDF has $pageCount pages")

            // A zero or negative width falls back to the detected paper width. grayLevel is not
            // read.
            val actualPaperWidth = if (paperWidth > 0) paperWidth else paperWidthPixels

            // Every page's bitmaps are recycled within the same pass, so at most one page's render
            // and its monochrome copy are in memory at once.
            for (i in 0 until pageCount) {
                onProgress?.invoke(i + 1, pageCount)
                Log.d(TAG, "Rendering page ${i + 1}/$pageCount")

                // Render the page scaled to the paper width
                val pageBitmap = PdfPageRenderer.renderPage(pdfRenderer, i, renderMode = 2) { page ->
                    val scale = actualPaperWidth.toFloat() / page.width
                    // Each page is fitted to the paper width. For example, a 595x842 page at 576px
                    // has a scale of about 0.968 and becomes about 576x815.
                    val scaledHeight = (page.height * scale).toInt()
                    actualPaperWidth to scaledHeight
                }

                // Convert to pure black & white for thermal printer (crisp print output)
                val monochromeBitmap = toMonochromeBitmap(pageBitmap, threshold = 160)

                // Recycle original after conversion to free memory before next page
                pageBitmap.recycle()

                Log.d(TAG, "Printing page ${i + 1} bitmap: ${monochromeBitmap.width}x${monochromeBitmap.height}")

                service.setAlignment(1, null) // Center
                service.printBitmap(monochromeBitmap, null)

                monochromeBitmap.recycle()

                // Small delay between pages
                if (i < pageCount - 1) {
                    // This blocks the IO thread, not the caller, and is skipped after the last
                    // page.
                    Thread.sleep(100)
                }
            }

            // Feed paper at the end
            service.lineWrap(4, null)

            Log.i(TAG, "PDF print complete")
            PrinterResult.Success

        } catch (e: Exception) {
            // Catches every exception, unlike the other print methods that catch only
            // RemoteException, so PDF open or render failures also become an Error result.
            Log.e(TAG, "Error printing PDF", e)
            PrinterResult.Error("Greška pri štampanju: ${e.message}")
        } finally {
            try {
                // The renderer is closed before the descriptor it reads from. Each close is
                // guarded so that one failure doesn't skip the other.
                pdfRenderer?.close()
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
            try {
                fileDescriptor?.close()
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
        }
    }

    override fun supportsEscPos(): Boolean = true

    override suspend fun printRaw(data: ByteArray): PrinterResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Printing raw ESC/POS data: ${data.size} bytes")

            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            // Send raw ESC/POS commands directly to printer
            service.sendRAWData(data, null)

            Log.i(TAG, "Raw ESC/POS print complete")
            PrinterResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Error printing raw data", e)
            PrinterResult.Error("Greška pri štampanju: ${e.message}")
        }
    }

    suspend fun printQrCode(data: String, size: Int = 8): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            service.setAlignment(1, null) // Center
            service.printQRCode(data, size, 2, null)
            service.lineWrap(2, null)

            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.e(TAG, "Error printing QR code", e)
            PrinterResult.Error("Greška pri štampanju QR koda: ${e.message}")
        }
    }

    suspend fun printBarcode(
        data: String,
        type: Int = 8,
        height: Int = 100,
        width: Int = 2
    ): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            service.setAlignment(1, null) // Center
            service.printBarCode(data, type, height, width, 2, null)
            service.lineWrap(2, null)

            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.e(TAG, "Error printing barcode", e)
            PrinterResult.Error("Greška pri štampanju barkoda: ${e.message}")
        }
    }

    override suspend fun cutPaper(): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            // Send cut command
            service.cutPaper(null)

            Log.d(TAG, "Paper cut command sent")
            PrinterResult.Success
        } catch (e: Exception) {
            // Any failure, including a missing cutter, is reported as Success so a receipt run
            // does not abort at the cut.
            Log.w(TAG, "cutPaper not available: ${e.message}")
            // Not critical - silently continue if cutter not available
            PrinterResult.Success
        }
    }

    suspend fun openDrawer(): PrinterResult = withContext(Dispatchers.IO) {
        try {
            val service = printerService ?: return@withContext PrinterResult.Error("Štampač nije povezan")

            service.openDrawer(null)

            Log.d(TAG, "Cash drawer opened")
            PrinterResult.Success
        } catch (e: Exception) {
            Log.w(TAG, "openDrawer not available: ${e.message}")
            // Return error for drawer if not available (unlike the cutter)
            PrinterResult.Error("Kasa nije dostupna")
        }
    }

    fun isDrawerOpen(): Boolean {
        return try {
            // False is returned both when disconnected and when the query fails, so false does not
            // prove the drawer is closed.
            printerService?.getDrawerStatus() ?: false
        } catch (e: Exception) {
            Log.w(TAG, "Could not get drawer status: ${e.message}")
            false
        }
    }

    /**
     * Convert a bitmap to pure black & white using luminance threshold.
     *
     * @param source The source bitmap
     * @param threshold Luminance threshold (0-255). Pixels above this become white, the rest become black.
     * @return A new pure black & white bitmap
     */
    private fun toMonochromeBitmap(source: Bitmap, threshold: Int = 160): Bitmap {
        val width = source.width
        val height = source.height

        // Create output bitmap
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Process pixels
        val pixels = IntArray(width * height)
        // Reads the whole image into one IntArray of width*height ints. The source is left
        // unchanged, and the returned bitmap is new and owned by the caller.
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in pixels.indices) {
            // Alpha is ignored. A fully transparent pixel with zero RGB counts as black.
            val pixel = pixels[i]

            // Extract RGB components
            val red = (pixel shr 16) and 0xFF
            val green = (pixel shr 8) and 0xFF
            val blue = pixel and 0xFF

            // Calculate luminance using standard formula (perceptual brightness)
            // Human eye is more sensitive to green, less to blue
            val luminance = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

            // Apply threshold: darker than threshold = black, lighter = white
            pixels[i] = if (luminance > threshold) {
                // Strictly greater than the threshold is white. For example, grey 170 gives 170,
                // which turns white. Pure red gives 0.299*255 ≈ 76, which turns black. A luminance
                // of exactly 160 turns black.
                0xFFFFFFFF.toInt() // White with full alpha
            } else {
                0xFF000000.toInt() // Black with full alpha
            }
        }

        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }
}
