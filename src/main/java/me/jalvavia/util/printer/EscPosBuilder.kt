package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * Builder class for ESC/POS commands
 *
 * Optimized for 58mm thermal paper (32 characters per line).
 * Can be adjusted for 80mm paper if needed (48 chars per line).
 *
 * Supports Bosnian/Croatian/Serbian characters via CP852 encoding.
 */
class EscPosBuilder {

    private val buffer = ByteArrayOutputStream()

    // Configurable characters per line (32 for 58mm, 48 for 80mm)
    var charsPerLine: Int = CHARS_PER_LINE_58MM
        private set

    // Paper width in pixels for QR code scaling (384 for 58mm, 576 for 80mm @ 203 DPI)
    var paperWidthPixels: Int = PAPER_WIDTH_58MM_PIXELS
        private set

    companion object {
        // Common sizes for thermal printers
        const val CHARS_PER_LINE_58MM = 32
        const val CHARS_PER_LINE_80MM = 48

        // Paper width in pixels at 203 DPI
        const val PAPER_WIDTH_58MM_PIXELS = 384
        const val PAPER_WIDTH_80MM_PIXELS = 576

        // ESC/POS Commands
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
        private const val LF: Byte = 0x0A

        // Font sizes at or below this value use Font B
        private const val FONT_B_THRESHOLD = 10

        // Boldness values at or above this value enable double-strike
        private const val DOUBLE_STRIKE_THRESHOLD = 3

        // Quiet zone drawn around the QR bitmap, in modules
        private const val QR_QUIET_ZONE_MODULES = 2

        // Minimum printer dots per QR module (limited by the paper width)
        private const val MIN_QR_DOTS_PER_MODULE = 4

        // CP852 codepage map for Bosnian/Croatian/Serbian Latin characters
        private val CP852_MAP = mapOf(
            'č' to 0x9F.toInt(), 'Č' to 0xAC.toInt(), 'ć' to 0x86.toInt(), 'Ć' to 0x8F.toInt(),
            'ž' to 0xA7.toInt(), 'Ž' to 0xA6.toInt(), 'š' to 0xE7.toInt(), 'Š' to 0xE6.toInt(),
            'đ' to 0xD0.toInt(), 'Đ' to 0xD1.toInt(), 'ś' to 0x98.toInt(), 'Ś' to 0x97.toInt(),
            'ź' to 0xAB.toInt(), 'Ź' to 0x8D.toInt()
        )
    }

    // ==================== PAPER WIDTH ====================

    /**
     * Configure for 58mm paper
     */
    fun setPaperWidth58mm(): EscPosBuilder {
        charsPerLine = CHARS_PER_LINE_58MM
        paperWidthPixels = PAPER_WIDTH_58MM_PIXELS
        return this
    }

    /**
     * Configure for 80mm paper
     */
    fun setPaperWidth80mm(): EscPosBuilder {
        charsPerLine = CHARS_PER_LINE_80MM
        paperWidthPixels = PAPER_WIDTH_80MM_PIXELS
        return this
    }

    // ==================== INITIALIZATION ====================

    /**
     * Initialize printer (resets to defaults)
     */
    fun initialize(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x40)) // ESC @
        return this
    }

    /**
     * Set character encoding to CP852 (for accented characters)
     */
    fun setCharset(): EscPosBuilder {
        // Select character code table - CP852 (Latin2) is page 18 (0x12)
        buffer.write(byteArrayOf(ESC, 0x74, 0x12)) // ESC t 18
        return this
    }

    /**
     * Line feed
     */
    fun lineFeed(): EscPosBuilder {
        buffer.write(byteArrayOf(LF))
        return this
    }

    /**
     * Multiple line feeds
     */
    fun lineFeed(count: Int): EscPosBuilder {
        repeat(count) { lineFeed() }
        return this
    }

    // ==================== ALIGNMENT ====================

    /**
     * Align text to left
     */
    fun alignLeft(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x61, 0x00)) // ESC a 0
        return this
    }

    /**
     * Align text to center
     */
    fun alignCenter(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x61, 0x01)) // ESC a 1
        return this
    }

    /**
     * Align text to right
     */
    fun alignRight(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x61, 0x02)) // ESC a 2
        return this
    }

    // ==================== TEXT STYLES ====================

    /**
     * Set bold on/off
     */
    fun boldOn(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x45, 0x01)) // ESC E 1
        return this
    }

    fun boldOff(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x45, 0x00)) // ESC E 0
        return this
    }

    /**
     * Enable double-strike (boldness boost without changing font)
     */
    fun doubleStrikeOn(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x47, 0x01)) // ESC G 1
        return this
    }

    fun doubleStrikeOff(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x47, 0x00)) // ESC G 0
        return this
    }

    /**
     * Set underline on/off
     */
    fun underlineOn(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x2D, 0x01)) // ESC - 1
        return this
    }

    fun underlineOff(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x2D, 0x00)) // ESC - 0
        return this
    }

    /**
     * Set text size (width, height: 1-8)
     */
    fun setTextSize(width: Int = 1, height: Int = 1): EscPosBuilder {
        val w = (width - 1).coerceIn(0, 7)
        val h = (height - 1).coerceIn(0, 7)
        val size = (w shl 4) or h
        buffer.write(byteArrayOf(GS, 0x21, size.toByte())) // GS ! n
        return this
    }

    /**
     * Normal text size
     */
    fun normalSize(): EscPosBuilder = setTextSize(1, 1)

    /**
     * Double height text
     */
    fun doubleHeight(): EscPosBuilder = setTextSize(1, 2)

    /**
     * Double width text
     */
    fun doubleWidth(): EscPosBuilder = setTextSize(2, 1)

    /**
     * Double size text
     */
    fun doubleSize(): EscPosBuilder = setTextSize(2, 2)

    /**
     * Select fixed Font A (12×24) and update charsPerLine accordingly
     */
    fun selectFontA(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x4D, 0x00)) // ESC M 0 = Font A
        // Font A: 12 pixels per char — fewer chars per line
        charsPerLine = paperWidthPixels / 12
        return this
    }

    /**
     * Select compressed Font B (9×17) and update charsPerLine accordingly
     */
    fun selectFontB(): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x4D, 0x01)) // ESC M 1 = Font B
        // Font B: 9 pixels per char — more chars per line
        charsPerLine = paperWidthPixels / 9
        return this
    }

    /**
     * Apply print tuning based on user settings.
     * Selects the appropriate font and enables/disables double-strike boldness.
     *
     * @param fontSize User-facing font size. Values ≤ FONT_B_THRESHOLD select Font B.
     * @param boldness User-facing boldness. Values ≥ DOUBLE_STRIKE_THRESHOLD enable double-strike.
     * @return This builder for chaining
     */
    fun applyPrintTuning(fontSize: Int, boldness: Int): EscPosBuilder {
        // Font selection
        if (fontSize <= FONT_B_THRESHOLD) {
            selectFontB()
        } else {
            selectFontA()
        }

        // Double-strike (boldness boost)
        if (boldness >= DOUBLE_STRIKE_THRESHOLD) {
            doubleStrikeOn()
        } else {
            doubleStrikeOff()
        }

        return this
    }

    // ==================== TEXT OUTPUT ====================

    /**
     * Print text (automatically encoded to CP852 for Bosnian characters)
     */
    fun text(text: String): EscPosBuilder {
        val sanitized = sanitizeText(text)
        buffer.write(encodeCp852(sanitized))
        return this
    }

    /**
     * Print text with line feed
     */
    fun textLine(text: String): EscPosBuilder {
        text(text)
        lineFeed()
        return this
    }

    /**
     * Print left-aligned text
     */
    fun leftText(text: String, bold: Boolean = false, doubleHeight: Boolean = false): EscPosBuilder {
        alignLeft()
        if (doubleHeight) this.doubleHeight() else this.normalSize()
        if (bold) boldOn()
        textLine(text)
        if (bold) boldOff()
        normalSize()
        return this
    }

    /**
     * Print center-aligned text
     */
    fun centerText(text: String, bold: Boolean = false, doubleHeight: Boolean = false): EscPosBuilder {
        alignCenter()
        if (doubleHeight) this.doubleHeight() else this.normalSize()
        if (bold) boldOn()
        textLine(text)
        if (bold) boldOff()
        normalSize()
        alignLeft()
        return this
    }

    /**
     * Print right-aligned text
     */
    fun rightText(text: String, bold: Boolean = false): EscPosBuilder {
        alignRight()
        if (bold) boldOn()
        textLine(text)
        if (bold) boldOff()
        alignLeft()
        return this
    }

    /**
     * Print two-column text (left and right aligned)
     */
    fun twoColumnText(
        left: String,
        right: String,
        bold: Boolean = false,
        doubleHeight: Boolean = false
    ): EscPosBuilder {
        alignLeft()
        if (doubleHeight) this.doubleHeight() else this.normalSize()
        if (bold) boldOn()

        val maxWidth = charsPerLine

        val leftMaxLen = maxWidth - right.length - 1
        val leftTrimmed = left.take(leftMaxLen.coerceAtLeast(0))
        val padding = maxWidth - leftTrimmed.length - right.length
        val line = leftTrimmed + " ".repeat(padding.coerceAtLeast(1)) + right

        textLine(line)
        if (bold) boldOff()
        normalSize()
        return this
    }

    /**
     * Print three-column text
     */
    fun threeColumnText(left: String, center: String, right: String): EscPosBuilder {
        alignLeft()
        normalSize()

        val totalContent = left.length + center.length + right.length
        if (totalContent >= charsPerLine) {
            // Fallback for too long content
            val line = "$left $center $right"
            textLine(line.take(charsPerLine))
        } else {
            val totalPadding = charsPerLine - totalContent
            val leftPad = totalPadding / 2
            val rightPad = totalPadding - leftPad
            val line = left + " ".repeat(leftPad) + center + " ".repeat(rightPad) + right
            textLine(line)
        }
        return this
    }

    /**
     * Print divider line
     */
    fun divider(char: Char = '-'): EscPosBuilder {
        alignLeft()
        normalSize()
        textLine(char.toString().repeat(charsPerLine))
        return this
    }

    /**
     * Print solid divider
     */
    fun doubleDivider(): EscPosBuilder = divider('=')

    /**
     * Print empty line
     */
    fun emptyLine(): EscPosBuilder = lineFeed()

    // ==================== QR CODE ====================

    /**
     * Print QR code using native ESC/POS commands
     *
     * Uses the GS ( k command which is supported by most modern ESC/POS printers.
     * This is more reliable than bitmap printing and faster.
     *
     * @param data The data to encode in the QR code (e.g., URL)
     * @param moduleSize Size of each QR module (default 6, range 1-16)
     * @param errorCorrection Error correction level: 'L', 'M', 'Q', 'H'
     *        L = 7% recovery - smallest QR code, least robust
     *        M = 15% recovery - default, balance between size and robustness
     *        Q = 25% recovery - higher robustness, larger QR code
     *        H = 30% recovery - maximum robustness, largest QR code (ideal for damaged/dirty labels)
     */
    fun printQrCodeNative(
        data: String,
        moduleSize: Int = 6,
        errorCorrection: Char = 'M'
    ): EscPosBuilder {
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        val dataLength = dataBytes.size

        // Center the QR code
        alignCenter()

        // QR Code: Select model (Model 2)
        // GS ( k <pL> <pH> 49 65 <n1> <n2>
        // n1 = 50 (model 2), n2 = 0 (standard)
        buffer.write(byteArrayOf(
            GS, 0x28, 0x6B,           // GS ( k
            0x04, 0x00,               // pL pH = 4 bytes
            0x31, 0x41,               // cn=49, fn=65
            0x32, 0x00                // n1=50 (model 2), n2=0
        ))

        // QR Code: Set module size
        // GS ( k <pL> <pH> 49 67 <size>
        val clampedModuleSize = moduleSize.coerceIn(1, 16)
        buffer.write(byteArrayOf(
            GS, 0x28, 0x6B,           // GS ( k
            0x03, 0x00,               // pL pH = 3 bytes
            0x31, 0x43,               // cn=49, fn=67
            clampedModuleSize.toByte()   // Module size in dots
        ))

        // QR Code: Set error correction level
        // GS ( k <pL> <pH> 49 69 <level>
        // L=48, M=49, Q=50, H=51
        val errLevel = when (errorCorrection.uppercaseChar()) {
            'L' -> 48.toByte()
            'M' -> 49.toByte()
            'Q' -> 50.toByte()
            'H' -> 51.toByte()
            else -> 49.toByte() // Default to M
        }
        buffer.write(byteArrayOf(
            GS, 0x28, 0x6B,           // GS ( k
            0x03, 0x00,               // pL pH = 3 bytes
            0x31, 0x45,               // cn=49, fn=69
            errLevel
        ))

        // QR Code: Store data in symbol storage area
        // GS ( k <pL> <pH> 49 80 48 <data>
        val storeDataLength = dataLength + 3 // 3 header bytes + data
        val pL = (storeDataLength and 0xFF).toByte()
        val pH = ((storeDataLength shr 8) and 0xFF).toByte()
        buffer.write(byteArrayOf(
            GS, 0x28, 0x6B,           // GS ( k
            pL, pH,                   // pL pH = data length
            0x31, 0x50, 0x30          // cn=49, fn=80, m=48
        ))
        buffer.write(dataBytes)

        // QR Code: Print symbol data
        // GS ( k <pL> <pH> 49 81 48
        buffer.write(byteArrayOf(
            GS, 0x28, 0x6B,           // GS ( k
            0x03, 0x00,               // pL pH = 3 bytes
            0x31, 0x51,               // cn=49, fn=81
            0x30                      // m=48
        ))

        // Align back to left (default)
        alignLeft()

        // Print a line feed after the QR code
        lineFeed()

        return this
    }

    /**
     * Generate QR code as a bitmap
     *
     * @param data The data to encode in the QR code (e.g., URL)
     * @param targetWidth Target width in pixels for the QR code
     * @return The generated bitmap, or null if generation failed
     */
    private fun generateQrCodeBitmap(data: String, targetWidth: Int): Bitmap? {
        return try {
            // Medium error correction, no margin (the quiet zone is drawn manually)
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 0
            )

            val qrCodeWriter = QRCodeWriter()
            val bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, 1, 1, hints)

            val matrixWidth = bitMatrix.width
            val moduleCount = matrixWidth + QR_QUIET_ZONE_MODULES * 2

            // Calculate optimal scale to fit both target width and paper width
            val maxPrinterScale = (paperWidthPixels / moduleCount).coerceAtLeast(1)
            val scale = (targetWidth / moduleCount).coerceAtMost(maxPrinterScale).coerceAtLeast(MIN_QR_DOTS_PER_MODULE.coerceAtMost(maxPrinterScale))
            val bitmapSize = moduleCount * scale

            // Create the bitmap
            val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)

            // White background
            canvas.drawColor(Color.WHITE)

            // Draw QR code modules
            val paint = Paint().apply {
                color = Color.BLACK
            }

            for (x in 0 until matrixWidth) {
                for (y in 0 until matrixWidth) {
                    if (bitMatrix[x, y]) {
                        val left = (x + QR_QUIET_ZONE_MODULES) * scale
                        val top = (y + QR_QUIET_ZONE_MODULES) * scale
                        canvas.drawRect(
                            left.toFloat(),
                            top.toFloat(),
                            (left + scale).toFloat(),
                            (top + scale).toFloat(),
                            paint
                        )
                    }
                }
            }

            bitmap
        } catch (e: Exception) {
            Log.e("EscPosBuilder", "Failed to generate QR code bitmap", e)
            null
        }
    }

    /**
     * Print QR code using bitmap image (fallback method)
     *
     * This method generates the QR code as a bitmap and prints it as a raster image.
     * Only use this if native printing doesn't work with your printer.
     *
     * @param data The data to encode in the QR code (e.g., URL)
     * @param targetWidth Target width in pixels for the QR code (before scaling to paper width)
     */
    fun printQrCodeAsBitmap(data: String, targetWidth: Int = 280): EscPosBuilder {
        val qrBitmap = generateQrCodeBitmap(data, targetWidth)
        if (qrBitmap != null) {
            // Scale to full printer width for better readability
            printQrCodeBitmap(qrBitmap, paperWidthPixels)
            qrBitmap.recycle()
        } else {
            Log.w("EscPosBuilder", "QR code generation failed for: $data")
        }
        return this
    }

    /**
     * Print QR code image bitmap
     *
     * @param bitmap The QR code bitmap to print
     * @param maxWidth Maximum width in printer dots (default 200)
     */
    fun printQrCodeBitmap(bitmap: Bitmap, maxWidth: Int = 200): EscPosBuilder {
        // Scale bitmap if necessary
        val scaledBitmap = if (bitmap.width > maxWidth) {
            val scale = maxWidth.toFloat() / bitmap.width
            val newHeight = (bitmap.height * scale).toInt()
            Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)
        } else {
            bitmap
        }

        // Center the QR code on the paper
        val leftMargin = (paperWidthPixels - scaledBitmap.width) / 2

        if (leftMargin > 0) {
            val lowByte = (leftMargin and 0xFF).toByte()
            val highByte = ((leftMargin shr 8) and 0xFF).toByte()
            buffer.write(byteArrayOf(GS, 0x4C, lowByte, highByte))
        }

        printBitmapRaster(scaledBitmap)

        if (leftMargin > 0) {
            buffer.write(byteArrayOf(GS, 0x4C, 0x00, 0x00))
        }

        // Recycle scaled bitmap if it's different from original
        if (scaledBitmap != bitmap) {
            scaledBitmap.recycle()
        }

        return this
    }

    /**
     * Print a logo/branding bitmap centered on the paper with Floyd-Steinberg dithering
     * for sharp monochrome output on thermal printers.
     *
     * @param bitmap The logo bitmap to print
     * @param maxHeight Maximum height in printer dots (default 160)
     */
    fun printLogoBitmap(bitmap: Bitmap, maxHeight: Int = 160): EscPosBuilder {
        // Calculate scale to fit paper width and max height
        var w = minOf(bitmap.width, (paperWidthPixels * 0.90f).toInt().coerceAtLeast(1))
        var h = Math.round(bitmap.height * (w.toFloat() / bitmap.width))
        if (h > maxHeight) {
            h = maxHeight
            w = Math.round(bitmap.width * (h.toFloat() / bitmap.height))
        }

        // Draw scaled bitmap on white background
        val w_ = w.coerceAtLeast(1)
        val h_ = h.coerceAtLeast(1)
        val tmp = Bitmap.createBitmap(w_, h_, Bitmap.Config.ARGB_8888)
        val c = Canvas(tmp)
        c.drawColor(Color.WHITE)
        c.drawBitmap(bitmap,
            Rect(0, 0, bitmap.width, bitmap.height),
            Rect(0, 0, w_, h_),
            null
        )

        // Floyd-Steinberg dither to monochrome
        val dithered = floydSteinbergDither(tmp)
        tmp.recycle()

        // Center on paper
        val leftMargin = (paperWidthPixels - w_) / 2
        if (leftMargin > 0) {
            val lowByte = (leftMargin and 0xFF).toByte()
            val highByte = ((leftMargin shr 8) and 0xFF).toByte()
            buffer.write(byteArrayOf(GS, 0x4C, lowByte, highByte))
        }

        printBitmapRaster(dithered)

        if (leftMargin > 0) {
            buffer.write(byteArrayOf(GS, 0x4C, 0x00, 0x00))
        }

        dithered.recycle()
        return this
    }

    /**
     * Floyd-Steinberg dithering — converts a color/grayscale bitmap to a
     * high-quality monochrome bitmap suitable for thermal printing.
     */
    private fun floydSteinbergDither(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Convert to float grayscale for error diffusion
        val gray = FloatArray(w * h)
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val b = pixels[i] and 0xFF
            gray[i] = 0.299f * r + 0.587f * g + 0.114f * b
        }

        // Floyd-Steinberg: threshold at 128, diffuse error to neighbors
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val old = gray[i]
                val new_ = if (old < 128f) 0f else 255f
                gray[i] = new_
                val err = old - new_

                if (x + 1 < w) gray[i + 1] += err * 7f / 16f
                if (y + 1 < h) {
                    if (x - 1 >= 0) gray[i + w - 1] += err * 3f / 16f
                    gray[i + w] += err * 5f / 16f
                    if (x + 1 < w) gray[i + w + 1] += err * 1f / 16f
                }
            }
        }

        // Convert back to ARGB_8888
        val out = IntArray(w * h)
        for (i in out.indices) {
            out[i] = if (gray[i] < 128f) Color.BLACK else Color.WHITE
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Print QR code using native ESC/POS commands (preferred method).
     *
     * This uses the GS ( k command which is supported by most modern thermal printers.
     * It's faster and more reliable than bitmap printing.
     *
     * @param data The data to encode in the QR code
     * @param moduleSize Size of each QR module (default 6)
     */
    fun printQrCode(data: String, moduleSize: Int = 6): EscPosBuilder = printQrCodeNative(data, moduleSize, 'M')

    /**
     * Print QR code using bitmap image.
     *
     * This is a fallback method that generates the QR code as a bitmap.
     * Use this if native printing doesn't work with your printer.
     */
    @Deprecated("Use printQrCode(data: String) for faster native QR code printing", ReplaceWith("printQrCode(url)"))
    fun printQrCode(bitmap: Bitmap, maxWidth: Int = 200): EscPosBuilder {
        return printQrCodeBitmap(bitmap, maxWidth)
    }

    /**
     * Print a bitmap image using raster image printing (GS v 0).
     *
     * Converts the bitmap to 1-bit monochrome and sends it as a raster image block.
     * The bitmap should already be scaled to the desired size before calling this.
     */
    private fun printBitmapRaster(bitmap: Bitmap, threshold: Int = 127) {
        val width = bitmap.width
        val height = bitmap.height

        // Width in bytes (must be multiple of 8)
        val widthBytes = (width + 7) / 8

        // GS v 0 m xL xH yL yH [data]
        // m = 0 (normal density)
        val xL = (widthBytes and 0xFF).toByte()
        val xH = ((widthBytes shr 8) and 0xFF).toByte()
        val yL = (height and 0xFF).toByte()
        val yH = ((height shr 8) and 0xFF).toByte()

        // GS v 0 m xL xH yL yH
        buffer.write(byteArrayOf(GS, 0x76, 0x30, 0x00, xL, xH, yL, yH))

        // Convert bitmap to monochrome bitmap data
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (xByte in 0 until widthBytes) {
                var byteValue = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    if (x < width) {
                        val pixelIndex = y * width + x
                        val pixel = pixels[pixelIndex]

                        // Convert to grayscale luminance
                        val r = (pixel shr 16) and 0xFF
                        val g = (pixel shr 8) and 0xFF
                        val b = pixel and 0xFF
                        val luminance = (0.299 * r + 0.587 * g + 0.114 * b).toInt()

                        // Black pixel = 1 in thermal printing
                        if (luminance < threshold) {
                            byteValue = byteValue or (0x80 shr bit)
                        }
                    }
                }
                buffer.write(byteValue)
            }
        }
    }

    // ==================== PAPER CONTROL ====================

    /**
     * Feed paper by specified number of lines
     */
    fun feedLines(lines: Int): EscPosBuilder {
        buffer.write(byteArrayOf(ESC, 0x64, lines.coerceIn(1, 255).toByte())) // ESC d n
        return this
    }

    /**
     * Feed paper by specified number of dots (clamped to 0-255)
     */
    fun feedDots(dots: Int): EscPosBuilder {
        // ESC J - feed paper n units
        buffer.write(byteArrayOf(ESC, 0x4A, dots.coerceIn(0, 255).toByte()))
        return this
    }

    /**
     * Full paper cut
     */
    fun cut(): EscPosBuilder {
        buffer.write(byteArrayOf(GS, 0x56, 0x00)) // GS V 0
        return this
    }

    /**
     * Partial paper cut (leaves small connection)
     */
    fun partialCut(): EscPosBuilder {
        buffer.write(byteArrayOf(GS, 0x56, 0x01)) // GS V 1
        return this
    }

    /**
     * Feed before cutting
     */
    fun feedAndCut(lines: Int = 3): EscPosBuilder {
        feedLines(lines)
        cut()
        return this
    }

    // ==================== BUILD ====================

    /**
     * Build the final byte array
     */
    fun build(): ByteArray = buffer.toByteArray()

    /**
     * Clear the buffer (for reuse)
     */
    fun clear(): EscPosBuilder {
        buffer.reset()
        return this
    }

    // ==================== TEXT HELPERS ====================

    /**
     * Sanitize text — replace common Unicode chars that thermal printers can't handle.
     * Bosnian/Croatian/Serbian chars (č, ž, š, ć, đ) are handled via CP852 encoding.
     */
    private fun sanitizeText(text: String): String {
        return text
            .replace("•", "")       // Bullet
            .replace("–", "-")      // En-dash
            .replace("—", "-")      // Em-dash
            .replace("\u201C", "\"")    // Smart quote
            .replace("\u201D", "\"")    // Smart quote
            .replace("\u2018", "'")      // Smart apostrophe
            .replace("\u2019", "'")      // Smart apostrophe
            .replace("…", "...")    // Ellipsis
    }

    /**
     * Encode text using CP852 codepage (Latin-2) for Bosnian/Croatian/Serbian.
     * ASCII chars pass through as-is, special chars use CP852 byte codes.
     * Chars without CP852 mapping fall back to ASCII approximation.
     */
    private fun encodeCp852(text: String): ByteArray {
        val out = ByteArrayOutputStream(text.length)
        for (ch in text) {
            when {
                ch.code < 128 -> out.write(ch.code) // ASCII pass-through
                CP852_MAP.containsKey(ch) -> out.write(CP852_MAP[ch]!!)
                else -> {
                    // Fallback: strip diacritics, keep printable ASCII only
                    val normalized = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
                    val ascii = normalized.filter { it.code < 127 && it.code >= 32 }
                    out.write((ascii.ifEmpty { "?" }).toByteArray())
                }
            }
        }
        return out.toByteArray()
    }
}
