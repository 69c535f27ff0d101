/*
 * Drives an ESC/POS thermal printer through a serial device. initialize opens the port and sends
 * the init command; text, feed, bitmap and raw jobs then write to the shared output stream. Every
 * method that writes to the port runs on the IO dispatcher under one mutex. printText, feedPaper
 * and printBitmap return an error until the port is open, while printRaw and testPrint open it
 * themselves. All writes go through send or writeChunkedPaced, which push forward an estimate of
 * when the line finishes transmitting, and the status probe is skipped while that estimate lies in
 * the future. The invoice methods build a command buffer with EscPosInvoicePrinter and pass it to
 * printRaw.
 */
package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.serialport.SerialPort
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse

/**
 * Implementation for printers connected via serial port
 * Requires read/write access to the serial device (typically root)
 *
 * Supports:
 * - ESC/POS commands for text and formatting
 * - Bitmap printing for images (logo, QR codes)
 * - Gray level control (adjusting print darkness)
 */
class SerialPortPrinter(
    private val portPath: String,
    private val baudRate: Int
) : ThermalPrinterInterface {

    companion object {
        private const val TAG = "SerialPortPrinter"
        private const val DRIVER = "serial"

        /**
         * After this many consecutive probes with no paper-sensor reply, probeStatusLocked returns
         * early on every later call, so the count is never reset again for this instance.
         */
        private const val MAX_UNANSWERED_PROBES = 3
        private const val PROBE_TIMEOUT_MS = 400L

        /**
         * Dot width that printBitmap scales every image to, giving raster rows of 384 / 8 = 48
         * bytes.
         */
        const val PAPER_WIDTH_58MM = 384

        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A

        /**
         * Base value of the ESC ! mode byte that printText ORs its size and bold bits into.
         */
        private const val PRINT_MODE_SINGLE_DENSITY = 0x00
        private const val PRINT_MODE_DOUBLE_DENSITY = 0x01

        private val CMD_INIT = byteArrayOf(ESC, '@'.code.toByte())
        /**
         * ESC d 2, which prints the buffer and feeds two lines; testPrint sends it last.
         */
        private val CMD_PRINT_FEED = byteArrayOf(0x1B, 0x64, 0x02)
        private val CMD_CUT = byteArrayOf(GS, 'V'.code.toByte(), 0x00)
    }

    /**
     * Null while closed; a non-null outputStream is all that checkStatus and isConnected treat as
     * connected.
     */
    private var serialPort: SerialPort? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    /**
     * Serializes port access across jobs; Mutex is not reentrant, so code already holding it calls
     * initializeLocked rather than initialize.
     */
    private val portLock = Mutex()
    /**
     * Kept in 1..5 by setGrayLevel and used only to pick the bitmap threshold; the default 2 gives
     * 160.
     */
    private var currentGrayLevel = 2

    /**
     * Wall-clock time in ms at which the bytes written so far should have finished transmitting at
     * baudRate; noteSent advances it, and the boot wait and the probe compare against it.
     */
    @Volatile
    private var txBusyUntilMs: Long = 0L

    /**
     * Consecutive probes whose paper-sensor query got no reply; any answer resets it to zero.
     */
    private var unansweredProbes = 0

    /**
     * Limits the boot probe to the first successful open on this instance, even if initialize or
     * testPrint reopen the port later.
     */
    private var bootProbeDone = false

    override val printerName: String
        get() = "Serial Port Printer ($portPath @ $baudRate)"

    override suspend fun initialize(): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
            initializeLocked()
        }
    }

    /**
     * The caller must hold portLock. It checks that the device exists and is readable and
     * writable, replaces any open port with a new one, and sends ESC @; failures become Error
     * results instead of exceptions.
     */
    private fun initializeLocked(): PrinterResult {
        return try {
            Log.i(TAG, "Initializing serial port: $portPath at $baudRate baud")

            val portFile = File(portPath)
            if (!portFile.exists()) {
                Log.e(TAG, "Serial port not found: $portPath")
                return PrinterResult.Error("Serijski port nije pronađen: $portPath")
            }

            if (!portFile.canRead() || !portFile.canWrite()) {
                Log.e(TAG, "No permission to access serial port: $portPath")
                return PrinterResult.Error("Nema dozvole za pristup serijskom portu. Potreban root pristup.")
            }

            // Releases a previously opened port before reopening, so repeated initialize calls do
            // not keep two handles; close synchronizes on the instance, which is separate from
            // portLock.
            close()

            serialPort = SerialPort(
                /* device = */ portFile,
                /* baudrate = */ baudRate
            )

            outputStream = serialPort?.outputStream
            inputStream = serialPort?.inputStream

            if (outputStream == null) {
                Log.e(TAG, "Failed to get output stream")
                return PrinterResult.Error("Greška pri otvaranju serijskog porta")
            }

            // Going through send advances txBusyUntilMs, so the boot wait below includes these two
            // bytes.
            send(outputStream!!, CMD_INIT)
            outputStream!!.flush()

            // One boot probe, once the bytes sent so far have drained.
            if (!bootProbeDone) {
                bootProbeDone = true
                // At 9600 baud the two init bytes add 2 * 10000 / 9600 = 2 ms, so ready is about 2
                // and the sleep about 22 ms; the wait never exceeds 1020 ms.
                val ready = txBusyUntilMs - System.currentTimeMillis()
                Thread.sleep(ready.coerceIn(0L, 1000L) + 20L)
                // isPrint false records this as the boot probe rather than a pre-job probe.
                probeStatusLocked(false)
            }

            Log.i(TAG, "Serial port initialized successfully")
            PrinterResult.Success

        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception - need root access", e)
            PrinterResult.Error("Potreban root pristup za serijski port")
        } catch (e: IOException) {
            Log.e(TAG, "IO exception initializing serial port", e)
            PrinterResult.Error("Greška pri otvaranju serijskog porta: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing serial port", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
    }

    /**
     * Takes no lock and queries nothing; the result reflects only whether a stream is open.
     */
    override suspend fun checkStatus(): PrinterResult = withContext(Dispatchers.IO) {
        if (outputStream == null) {
            PrinterResult.Error("Štampač nije povezan")
        } else {
            PrinterResult.Success
        }
    }

    /**
     * Set print darkness/density level (1-5)
     * Used as the black/white threshold when printing bitmaps
     */
    override suspend fun setGrayLevel(level: Int): PrinterResult = withContext(Dispatchers.IO) {
        // Out-of-range levels are clamped, for example 0 becomes 1 and 9 becomes 5.
        currentGrayLevel = level.coerceIn(1, 5)
        Log.d(TAG, "Gray level set to: $currentGrayLevel")
        PrinterResult.Success
    }

    /**
     * Print bitmap image using ESC/POS raster commands
     * Scales the bitmap to paper width, converts it to monochrome and applies threshold
     */
    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
        // Unlike printRaw, this does not open the port on demand.
        val stream = outputStream ?: return@withLock PrinterResult.Error("Štampač nije povezan")

        // Best-effort status probe before the job.
        probeStatusLocked()

        try {
            Log.i(TAG, "Printing bitmap: ${bitmap.width}x${bitmap.height}")

            // Aspect ratio is kept and the height truncated: a 576x300 image gives scale 0.6667
            // and a height of 200.
            val processedBitmap = if (bitmap.width != PAPER_WIDTH_58MM) {
                val scale = PAPER_WIDTH_58MM.toFloat() / bitmap.width
                val newHeight = (bitmap.height * scale).toInt()
                Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH_58MM, newHeight, true)
            } else {
                bitmap
            }

            // A pixel prints black when its gray value is below the threshold, so level 1 (180)
            // blackens more pixels than level 5 (100).
            val threshold = when (currentGrayLevel) {
                1 -> 180
                2 -> 160
                3 -> 140
                4 -> 120
                5 -> 100
                else -> 140
            }

            val escPosData = bitmapToEscPosRaster(processedBitmap, threshold)

            // GS v 0: Print raster bit image
            val width = processedBitmap.width
            val height = processedBitmap.height

            // Width is given in bytes and height in dots, each as low and high bytes: 384 wide
            // gives xL 48, xH 0; 600 high gives yL 88, yH 2.
            val xL = (width / 8) and 0xFF
            val xH = ((width / 8) shr 8) and 0xFF
            val yL = height and 0xFF
            val yH = (height shr 8) and 0xFF

            // GS v 0 m xL xH yL yH d1...dk
            // m = 0 (normal mode)
            send(stream, byteArrayOf(GS, 0x76, 0x30, 0x00))
            send(stream, byteArrayOf(xL.toByte(), xH.toByte()))
            send(stream, byteArrayOf(yL.toByte(), yH.toByte()))

            // Chunked and paced writes (see writeChunkedPaced).
            writeChunkedPaced(stream, escPosData)

            // Only the scaled copy made above is recycled; the caller's bitmap is left untouched.
            if (processedBitmap != bitmap) {
                processedBitmap.recycle()
            }

            Log.i(TAG, "Bitmap printed successfully")
            PrinterResult.Success

        } catch (e: IOException) {
            Log.e(TAG, "IO error printing bitmap", e)
            PrinterResult.Error("Greška pri štampanju: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error printing bitmap", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
        }
    }

    /**
     * Convert bitmap to ESC/POS raster format
     * Each bit represents one pixel (1 = black, 0 = white)
     */
    private fun bitmapToEscPosRaster(bitmap: Bitmap, threshold: Int): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        // Rounds up so a partial final byte is kept: a 10-dot row takes 2 bytes, and its last 6
        // bits stay 0.
        val bytesPerRow = (width + 7) / 8
        val data = ByteArray(bytesPerRow * height)

        val pixels = IntArray(width * height)
        // Pixels arrive as ARGB ints in row-major order with a stride of width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (xByte in 0 until bytesPerRow) {
                var byteValue = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < width) {
                        // Alpha is not read; only the red, green and blue channels decide the gray
                        // value, so pure red gives 0.299 * 255 = 76, which is below every
                        // threshold and prints black.
                        val pixel = pixels[y * width + x]
                        // Calculate grayscale value using luminance formula
                        val gray = (
                            0.299 * ((pixel shr 16) and 0xFF) +
                            0.587 * ((pixel shr 8) and 0xFF) +
                            0.114 * (pixel and 0xFF)
                        ).toInt()

                        // 1 = black (pixel is dark), 0 = white (pixel is light)
                        if (gray < threshold) {
                            // Most significant bit first: bit 0 sets 0x80, and bit 3 sets 0x10.
                            byteValue = byteValue or (1 shl (7 - bit))
                        }
                    }
                }
                data[y * bytesPerRow + xByte] = byteValue.toByte()
            }
        }

        return data
    }

    /**
     * Print text using ESC/POS commands
     */
    override suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
        val stream = outputStream ?: return@withLock PrinterResult.Error("Štampač nije povezan")

        try {
            // The mode byte combines bits: fontSize 30 with bold gives 0x00 | 0x30 | 0x08 = 0x38.
            var printMode = PRINT_MODE_SINGLE_DENSITY
            if (fontSize > 24) printMode = printMode or 0x30  // Double height/width
            if (bold) printMode = printMode or 0x08  // Bold

            val escPrintMode = byteArrayOf(ESC, '!'.code.toByte(), printMode.toByte())
            send(stream, escPrintMode)

            // Sent as UTF-8 bytes; the LF that follows prints the line.
            send(stream, text.toByteArray(Charsets.UTF_8))
            send(stream, byteArrayOf(LF))
            stream.flush()

            // Restores plain mode so later output does not inherit the size or bold setting.
            send(stream, byteArrayOf(ESC, '!'.code.toByte(), 0x00))

            PrinterResult.Success

        } catch (e: IOException) {
            Log.e(TAG, "IO error printing text", e)
            PrinterResult.Error("Greška pri štampanju: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error printing text", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
        }
    }

    override suspend fun feedPaper(dots: Int): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
        val stream = outputStream ?: return@withLock PrinterResult.Error("Štampač nije povezan")

        try {
            // 24 dots per line, clamped to 1..255: 100 dots gives 4 lines, 10 gives 0 and becomes
            // 1, and 10000 gives 416 and becomes 255.
            val lines = (dots / 24).coerceIn(1, 255)

            val feedCmd = byteArrayOf(ESC, 'd'.code.toByte(), lines.toByte())
            send(stream, feedCmd)
            stream.flush()

            PrinterResult.Success

        } catch (e: IOException) {
            Log.e(TAG, "IO error feeding paper", e)
            PrinterResult.Error("Greška: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error feeding paper", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
        }
    }

    /**
     * Send bytes to the printer and advance the transmit-busy estimate (10 bit-times per byte approximates
     * 8N1 framing).
     */
    private fun send(stream: OutputStream, bytes: ByteArray) {
        stream.write(bytes)
        noteSent(bytes.size)
    }

    /**
     * Starting from the later of now and the current deadline makes back-to-back writes queue up:
     * 1024 bytes at 115200 baud add 10240000 / 115200 = 88 ms. A baudRate of 0 makes the division
     * throw ArithmeticException.
     */
    private fun noteSent(byteCount: Int) {
        val base = maxOf(System.currentTimeMillis(), txBusyUntilMs)
        txBusyUntilMs = base + (byteCount * 10_000L) / baudRate
    }

    /**
     * Best-effort status read once the line is idle: queries the paper sensor, then the offline cause,
     * and records the outcome. After too many unanswered probes the printer is treated as unsupported
     * and no further probes are sent.
     */
    private fun probeStatusLocked(isPrint: Boolean = true) {
        // Returns without probing, and without counting a miss, when probing is disabled, a stream
        // is missing or the line is still estimated busy.
        if (unansweredProbes >= MAX_UNANSWERED_PROBES) return
        val input = inputStream ?: return
        val output = outputStream ?: return
        val ready = System.currentTimeMillis()
        if (ready < txBusyUntilMs) return

        try {
            val paper = EscPosRealtimeStatus.query(
                input, output, EscPosRealtimeStatus.CMD_PAPER_SENSOR, PROBE_TIMEOUT_MS
            )
            // No paper reply counts as a miss; the third consecutive miss is recorded as
            // "unsupported" and disables later probes.
            if (paper == null) {
                unansweredProbes++
                val state = if (unansweredProbes >= MAX_UNANSWERED_PROBES) "unsupported" else "no_answer"
                PrinterStatusObserver.record(DRIVER, state, null, null, false, false, false)
                return
            }
            // The offline-cause query runs only after a paper reply, and a null answer to it is
            // logged as "none".
            unansweredProbes = 0
            val offline = EscPosRealtimeStatus.query(
                input, output, EscPosRealtimeStatus.CMD_OFFLINE_CAUSE, PROBE_TIMEOUT_MS
            )
            PrinterStatusObserver.record(
                DRIVER,
                EscPosRealtimeStatus.stateName(paper, offline),
                null,
                "paper=0x%02x offline=%s".format(paper, offline?.let { "0x%02x".format(it) } ?: "none"),
                wouldBlock = EscPosRealtimeStatus.errorKind(paper, offline).isOperatorCondition,
                isReading = true,
                isPrint = isPrint
            )
        } catch (e: IOException) {
            // An IOException is recorded as query_failed and does not count as a miss.
            PrinterStatusObserver.record(DRIVER, "query_failed", null, e.javaClass.simpleName, false, false, false)
        }
    }

    /**
     * Writes data in 1024-byte chunks, flushing after each chunk, advancing the transmit-busy estimate
     * and pausing briefly between chunks.
     */
    private fun writeChunkedPaced(stream: OutputStream, data: ByteArray) {
        // A 10000-byte job becomes nine 1024-byte chunks plus 784 bytes, each flushed, with nine
        // 10 ms pauses and none after the last chunk.
        val chunk = 1024
        var idx = 0
        while (idx < data.size) {
            val len = minOf(chunk, data.size - idx)
            stream.write(data, idx, len)
            stream.flush()
            noteSent(len)
            if (idx + len < data.size) Thread.sleep(10L)
            idx += len
        }
    }

    /**
     * Fields are cleared before the streams are closed, so the instance reads as disconnected even
     * if a close throws.
     */
    @Synchronized
    fun close() {
        val stream = outputStream
        val input = inputStream
        val port = serialPort

        outputStream = null
        inputStream = null
        serialPort = null

        try {
            stream?.close()
            input?.close()
            port?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing serial port", e)
        }
    }

    fun isConnected(): Boolean = outputStream != null

    override fun supportsEscPos(): Boolean = true
    override fun supportsGrayLevel(): Boolean = true

    /**
     * Reopens the port through initializeLocked on every call, replacing any open connection, then
     * prints a bold header block and ends with print-and-feed.
     */
    suspend fun testPrint(): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
        val initResult = initializeLocked()
        if (initResult is PrinterResult.Error) {
            return@withLock initResult
        }

        try {
            val stream = outputStream ?: return@withLock PrinterResult.Error("Štampač nije povezan")

            send(stream, CMD_INIT)
            send(stream, byteArrayOf(ESC, '!'.code.toByte(), 0x08))
            send(stream, "=== JalvaVia Test ===\n".toByteArray(Charsets.UTF_8))
            send(stream, "Printer: $portPath\n".toByteArray(Charsets.UTF_8))
            send(stream, "Baud rate: $baudRate\n".toByteArray(Charsets.UTF_8))
            // The timestamp is formatted with the pattern shown, using the device's default
            // locale.
            send(stream, "Date: ${SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date())}\n".toByteArray(Charsets.UTF_8))
            send(stream, "====================\n\n\n".toByteArray(Charsets.UTF_8))
            send(stream, byteArrayOf(ESC, '!'.code.toByte(), 0x00))
            send(stream, CMD_PRINT_FEED)
            stream.flush()

            Log.i(TAG, "Test print completed")
            PrinterResult.Success

        } catch (e: Exception) {
            Log.e(TAG, "Test print error", e)
            PrinterResult.Error("Test greška: ${e.message}")
        }
        }
    }

    /**
     * Print raw ESC/POS data (already encoded)
     * Use this when data is already in ESC/POS format
     */
    override suspend fun printRaw(data: ByteArray): PrinterResult = withContext(Dispatchers.IO) {
        portLock.withLock {
        // Opens the port on demand, so invoice printing works without an earlier initialize call.
        if (outputStream == null) {
            val initResult = initializeLocked()
            if (initResult is PrinterResult.Error) {
                return@withLock initResult
            }
        }

        val stream = outputStream ?: return@withLock PrinterResult.Error("Štampač nije povezan")

        // Best-effort status probe before the job.
        probeStatusLocked()

        try {
            Log.i(TAG, "Printing ${data.size} bytes of raw ESC/POS data")

            // Chunked and paced (see writeChunkedPaced).
            writeChunkedPaced(stream, data)

            Log.i(TAG, "Raw print completed successfully")
            PrinterResult.Success

        } catch (e: IOException) {
            Log.e(TAG, "IO error printing raw data", e)
            PrinterResult.Error("Greška pri štampanju: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error printing raw data", e)
            PrinterResult.Error("Greška: ${e.message}")
        }
        }
    }

    /**
     * Print invoice using ESC/POS text commands
     * Generates ESC/POS commands in memory and sends them to the printer
     */
    suspend fun printInvoice(
        invoice: InvoiceResponse,
        lineItems: List<InvoiceRequest.LineItem>? = null,
        companyName: String? = null,
        companyPib: String? = null,
        companyAddress: String? = null,
        operatorName: String? = null,
        customerName: String? = null,
        customerIdNumber: String? = null,
        paymentItems: List<InvoiceRequest.PaymentItem>? = null,
        qrCodeSize: Int = 200
    ): PrinterResult = withContext(Dispatchers.IO) {
        // Exceptions from building the commands become an Error result; printRaw takes portLock
        // itself, so the buffer is built before the lock is taken, and its result is returned
        // unchanged.
        try {
            Log.i(TAG, "Printing invoice using ESC/POS text commands: ${invoice.invoiceNumber}")

            val invoicePrinter = me.jalvavia.util.printer.EscPosInvoicePrinter()
            val escPosCommands = invoicePrinter.generateInvoiceCommands(
                invoice = invoice,
                lineItems = lineItems,
                companyName = companyName,
                companyPib = companyPib,
                companyAddress = companyAddress,
                operatorName = operatorName,
                customerName = customerName,
                customerIdNumber = customerIdNumber,
                paymentItems = paymentItems,
                qrCodeSize = qrCodeSize
            )

            printRaw(escPosCommands)
        } catch (e: Exception) {
            Log.e(TAG, "Error printing invoice", e)
            PrinterResult.Error("Greška pri štampanju računa: ${e.message}")
        }
    }

    /**
     * Print invoice from InvoiceListResponse
     */
    suspend fun printInvoiceFromList(
        invoiceList: InvoiceListResponse,
        companySnapshot: CompanySnapshot? = null,
        qrCodeSize: Int = 200
    ): PrinterResult = withContext(Dispatchers.IO) {
        // Same flow as printInvoice, with the buffer built from the list entry and the optional
        // company snapshot.
        try {
            Log.i(TAG, "Printing invoice from list using ESC/POS: ${invoiceList.invoiceNumber}")

            val invoicePrinter = me.jalvavia.util.printer.EscPosInvoicePrinter()
            val escPosCommands = invoicePrinter.generateInvoiceCommands(
                invoiceList = invoiceList,
                companySnapshot = companySnapshot,
                qrCodeSize = qrCodeSize
            )

            printRaw(escPosCommands)
        } catch (e: Exception) {
            Log.e(TAG, "Error printing invoice from list", e)
            PrinterResult.Error("Greška pri štampanju računa: ${e.message}")
        }
    }
}
