/*
 * Renders one PDF page whose height is fitted to its content, while subclasses decide what is
 * drawn through drawContent. generatePdf first gets a height from drawContentAndReturnHeight on a
 * throwaway bitmap canvas. It then opens one page of that height, calls drawContent again on the
 * page canvas, and writes the document under the app's files directory. The protected helpers
 * place text and rules using the config's page width and margin. Each returns the baseline y it
 * ends on, so callers chain them by adding their own spacing. A QR helper turns text into a bitmap
 * that subclasses can draw.
 */
package me.jalvavia.util.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.Log

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

import java.io.File
import java.io.IOException

abstract class BasePdfGenerator(protected val context: Context, protected val config: PdfConfig = PdfConfig.getDefault()) {

        companion object {
                private const val TAG = "BasePdfGenerator"
        }

        /**
         * The five paints are built once, while the constructor runs, from the config's text
         * sizes. All are black, antialiased and monospace, and they differ only in size and
         * weight.
         */
        protected val headerPaint =
                        Paint().apply {
                                color = Color.BLACK
                                textSize = config.textSizeHeader
                                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                isAntiAlias = true
                        }

        protected val titlePaint =
                        Paint().apply {
                                color = Color.BLACK
                                textSize = config.textSizeTitle
                                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                isAntiAlias = true
                        }

        protected val normalPaint =
                        Paint().apply {
                                color = Color.BLACK
                                textSize = config.textSizeNormal
                                typeface = Typeface.MONOSPACE
                                isAntiAlias = true
                        }

        protected val boldPaint =
                        Paint().apply {
                                color = Color.BLACK
                                textSize = config.textSizeNormal
                                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                isAntiAlias = true
                        }

        protected val smallPaint =
                        Paint().apply {
                                color = Color.BLACK
                                textSize = config.textSizeSmall
                                typeface = Typeface.MONOSPACE
                                isAntiAlias = true
                        }

        protected val pageWidth: Int
                get() = config.pageWidth

        protected val margin: Int
                get() = config.margin

        /**
         * Throws IOException if the folder can't be created or the write fails. The PdfDocument is
         * closed on every path, including when drawContent throws.
         */
        @Throws(IOException::class)
        fun generatePdf(filename: String): File {
                // Page height is fitted to the measured content plus the margin and a small padding
                val contentHeight = measureContentHeight()
                // With the default measured height of 2000 and a margin of 20, the page is 2030
                // units tall, and anything drawn below that is cut off.
                val pageHeight = contentHeight + config.margin + 10

                Log.d(
                        TAG,
                        "Measured content height: $contentHeight, final page height: $pageHeight"
                )

                val pdfDocument = PdfDocument()

                try {
                        // A single page, numbered 1, whose width comes from the same config the
                        // drawing helpers use.
                        val pageInfo =
                                PdfDocument.PageInfo.Builder(config.pageWidth, pageHeight, 1)
                                        .create()
                        val page = pdfDocument.startPage(pageInfo)
                        // finishPage sits in a finally so the started page is always finished
                        // before the document is closed, even if drawContent throws.
                        try {
                                val canvas = page.canvas
                                drawContent(canvas)
                        } finally {
                                pdfDocument.finishPage(page)
                        }

                        // filename is resolved against the app's files directory and may include
                        // subfolders, so parentFile can name a folder that does not exist yet.
                        val file = File(context.filesDir, filename)
                        file.parentFile?.let { directory ->
                                if (!directory.exists() && !directory.mkdirs()) {
                                        throw IOException(
                                                "Failed to create directory: ${directory.absolutePath}"
                                        )
                                }
                        }

                        // use closes the stream even if writeTo fails, and writeTo must run before
                        // the outer finally closes the document.
                        file.outputStream().use { output -> pdfDocument.writeTo(output) }
                        Log.d(TAG, "PDF generated successfully: ${file.absolutePath}")
                        return file
                } finally {
                        pdfDocument.close()
                }
        }

        // Draws the content onto a tall scratch bitmap to find out how much height it needs
        private fun measureContentHeight(): Int {
                // The 10000-unit height only sizes a scratch canvas, and its pixels are never
                // read. The result comes from the drawing code's return value. At ARGB_8888 and a
                // page width of 300, the bitmap holds 300 × 10000 × 4 = 12,000,000 bytes while it
                // lives.
                val bitmap = Bitmap.createBitmap(config.pageWidth, 10000, Bitmap.Config.ARGB_8888)
                return try {
                        val canvas = Canvas(bitmap)
                        // toInt truncates, so a measured 512.7 becomes 512.
                        drawContentAndReturnHeight(canvas).toInt()
                } finally {
                        // Frees the scratch pixels at once, also when drawing throws.
                        bitmap.recycle()
                }
        }

        /**
         * Subclasses override this to draw and return the real bottom of their content. The
         * default returns calculatePageHeight no matter what was drawn. drawContent runs here and
         * again on the real page, so it must lay out the same way both times.
         */
        protected open fun drawContentAndReturnHeight(canvas: Canvas): Float {
                drawContent(canvas)
                return calculatePageHeight().toFloat()
        }

        protected abstract fun drawContent(canvas: Canvas)

        /**
         * Fallback height, used only by the default drawContentAndReturnHeight.
         */
        protected open fun calculatePageHeight(): Int = 2000

        /**
         * Centers the text on the full page width, not the area inside the margins, with y as the
         * baseline. For example, a page 300 wide and text 100 wide gives x = 100. Null or empty
         * text draws nothing, and y comes back unchanged.
         */
        protected fun drawCenteredText(
                canvas: Canvas,
                text: String?,
                y: Float,
                paint: Paint
        ): Float {
                if (!text.isNullOrEmpty()) {
                        val textWidth = paint.measureText(text)
                        val x = (config.pageWidth - textWidth) / 2
                        canvas.drawText(text, x, y, paint)
                }
                return y
        }

        /**
         * When the text fits within pageWidth minus both margins, it is drawn centered as in
         * drawCenteredText. Otherwise it is broken greedily at single spaces into lines that fit,
         * and each line is centered lineHeight below the previous one. Returns the baseline of the
         * last line drawn, not the next free line.
         */
        protected fun drawCenteredTextWrapped(
                canvas: Canvas,
                text: String?,
                startY: Float,
                paint: Paint,
                lineHeight: Float
        ): Float {
                var y = startY
                if (!text.isNullOrEmpty()) {
                        val maxWidth = config.pageWidth - (config.margin * 2)
                        val textWidth = paint.measureText(text)

                        if (textWidth <= maxWidth) {
                                val x = (config.pageWidth - textWidth) / 2
                                canvas.drawText(text, x, y, paint)
                        } else {
                                // Splitting on single spaces means a run of spaces yields empty
                                // words, and these stay in the line as extra spaces.
                                val words = text.split(" ")
                                var currentLine = StringBuilder()
                                val lines = mutableListOf<String>()

                                for (word in words) {
                                        val testLine =
                                                if (currentLine.isEmpty()) word
                                                else "${currentLine} $word"
                                        val testWidth = paint.measureText(testLine)

                                        if (testWidth <= maxWidth) {
                                                currentLine = StringBuilder(testLine)
                                        } else {
                                                // A word that doesn't fit closes the current line
                                                // and starts the next one. A word wider than
                                                // maxWidth by itself still becomes its own line and
                                                // overflows the margins.
                                                if (currentLine.isNotEmpty()) {
                                                        lines.add(currentLine.toString())
                                                        currentLine = StringBuilder(word)
                                                } else {
                                                        lines.add(word)
                                                }
                                        }
                                }
                                // Flushes the last partial line, which the loop never adds.
                                if (currentLine.isNotEmpty()) {
                                        lines.add(currentLine.toString())
                                }

                                for ((index, line) in lines.withIndex()) {
                                        val lineWidth = paint.measureText(line)
                                        val x = (config.pageWidth - lineWidth) / 2
                                        canvas.drawText(line, x, y, paint)
                                        // y advances only between lines. For example, three lines
                                        // from startY 100 with lineHeight 12 sit at 100, 112 and
                                        // 124, and 124 is returned.
                                        if (index < lines.size - 1) {
                                                y += lineHeight
                                        }
                                }
                        }
                }
                return y
        }

        protected fun drawLeftText(
                canvas: Canvas,
                text: String?,
                y: Float,
                paint: Paint
        ): Float {
                if (!text.isNullOrEmpty()) {
                        canvas.drawText(text, config.margin.toFloat(), y, paint)
                }
                return y
        }

        /**
         * Wraps the same way as drawCenteredTextWrapped, but every line starts at the left margin.
         * The returned y is again the last line's baseline.
         */
        protected fun drawLeftTextWrapped(
                canvas: Canvas,
                text: String?,
                startY: Float,
                paint: Paint,
                lineHeight: Float
        ): Float {
                var y = startY
                if (!text.isNullOrEmpty()) {
                        val maxWidth = config.pageWidth - (config.margin * 2)
                        val textWidth = paint.measureText(text)

                        if (textWidth <= maxWidth) {
                                canvas.drawText(text, config.margin.toFloat(), y, paint)
                        } else {
                                val words = text.split(" ")
                                var currentLine = StringBuilder()
                                val lines = mutableListOf<String>()

                                for (word in words) {
                                        val testLine =
                                                if (currentLine.isEmpty()) word
                                                else "${currentLine} $word"
                                        val testWidth = paint.measureText(testLine)

                                        if (testWidth <= maxWidth) {
                                                currentLine = StringBuilder(testLine)
                                        } else {
                                                if (currentLine.isNotEmpty()) {
                                                        lines.add(currentLine.toString())
                                                        currentLine = StringBuilder(word)
                                                } else {
                                                        lines.add(word)
                                                }
                                        }
                                }
                                if (currentLine.isNotEmpty()) {
                                        lines.add(currentLine.toString())
                                }

                                for ((index, line) in lines.withIndex()) {
                                        canvas.drawText(
                                                line,
                                                config.margin.toFloat(),
                                                y,
                                                paint
                                        )
                                        if (index < lines.size - 1) {
                                                y += lineHeight
                                        }
                                }
                        }
                }
                return y
        }

        /**
         * The right edge of the text lands on pageWidth minus margin. For example, page 300,
         * margin 20 and text 60 wide give x = 220. Null or empty text draws nothing.
         */
        protected fun drawRightText(
                canvas: Canvas,
                text: String?,
                y: Float,
                paint: Paint
        ): Float {
                if (!text.isNullOrEmpty()) {
                        val textWidth = paint.measureText(text)
                        val x = config.pageWidth - config.margin - textWidth
                        canvas.drawText(text, x, y, paint)
                }
                return y
        }

        /**
         * Dashed rule between the margins, with 4-unit dashes and 4-unit gaps. A new Paint is
         * built on each call, and y is returned unchanged.
         */
        protected fun drawSeparatorLine(canvas: Canvas, y: Float): Float {
                val linePaint =
                        Paint().apply {
                                color = Color.BLACK
                                strokeWidth = 1f
                                style = Paint.Style.STROKE
                                pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
                        }
                canvas.drawLine(
                        config.margin.toFloat(),
                        y,
                        (config.pageWidth - config.margin).toFloat(),
                        y,
                        linePaint
                )
                return y
        }

        protected fun drawDoubleBorderLine(canvas: Canvas, y: Float): Float {
                val linePaint =
                        Paint().apply {
                                color = Color.BLACK
                                strokeWidth = 2f
                                style = Paint.Style.STROKE
                        }
                canvas.drawLine(
                        config.margin.toFloat(),
                        y,
                        (config.pageWidth - config.margin).toFloat(),
                        y,
                        linePaint
                )
                return y
        }

        /**
         * Same as drawSeparatorLine, but with 2-unit dashes and 3-unit gaps.
         */
        protected fun drawDottedLine(canvas: Canvas, y: Float): Float {
                val linePaint =
                        Paint().apply {
                                color = Color.BLACK
                                strokeWidth = 1f
                                style = Paint.Style.STROKE
                                pathEffect = DashPathEffect(floatArrayOf(2f, 3f), 0f)
                        }
                canvas.drawLine(
                        config.margin.toFloat(),
                        y,
                        (config.pageWidth - config.margin).toFloat(),
                        y,
                        linePaint
                )
                return y
        }

        /**
         * ZXing encodes the text as a QR code scaled to width by height, with a quiet zone of 1
         * module set by the MARGIN hint. WriterException is passed on when the text can't be
         * encoded.
         */
        @Throws(WriterException::class)
        protected fun generateQrCode(text: String, width: Int, height: Int): Bitmap {
                val qrCodeWriter = QRCodeWriter()
                val hints = mapOf(EncodeHintType.MARGIN to 1)
                val bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height, hints)
                // RGB_565 has no alpha channel, which is enough for the pure black and white
                // pixels that qrPixels produces.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val pixels = qrPixels(bitMatrix, width, height)
                // Offset 0 and stride width match the row-major layout of qrPixels, where pixel
                // (x, y) sits at y * width + x.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
                return bitmap
        }
}
