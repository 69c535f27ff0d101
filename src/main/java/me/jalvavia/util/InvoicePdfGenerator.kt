/*
 * Layout math for the invoice PDF: the right edge of the VAT base column and a QR size clamped to
 * the printable width.
 */
package me.jalvavia.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.max
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.invoice.InvoiceLineResponse
import me.jalvavia.data.repository.LogoRepository
import me.jalvavia.data.sales.DiplomatReceipt
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.pdf.BasePdfGenerator
import me.jalvavia.util.pdf.PdfConfig

internal fun vatBaseColumnRight(
    margin: Float,
    pageWidth: Float,
    labelColumn: Float,
    baseColumn: Float,
    vatColumn: Float,
    gutter: Float
): Float {
    val minimumFromMargin = 110f + margin
    val minimumFromLabel = margin + labelColumn + gutter + baseColumn
    val maximumFromVat = pageWidth - margin - vatColumn - gutter
    // Example: margin 40, label 200, gutter 10, base 80, VAT 80 and page 595 give max(150, 330) =
    // 330, capped at 465.
    return maxOf(minimumFromMargin, minimumFromLabel).coerceAtMost(maxOf(minimumFromMargin, maximumFromVat))
}

internal fun fittedQrSize(setting: Int, pageWidth: Int, margin: Int): Int =
    setting.coerceAtMost(pageWidth - margin * 2).coerceAtLeast(1)

/**
 * Generator za kompaktni (80mm) račun (receipt) u PDF formatu.
 */
class InvoicePdfGenerator(
    context: Context,
    private val printSettings: PrintSettings = PrintSettings.fromContext(context),
    private val logoRepository: LogoRepository? =
        try { JalvaViaApplication.instance.logoRepository } catch (e: Exception) { null }
) : BasePdfGenerator(context, createConfigWithSettings(printSettings)) {

    private val qrCodeSize: Int get() = printSettings.qrCodeSize

    private lateinit var receipt: Receipt
    private var cachedLogoBitmap: Bitmap? = null
    // Null when the application instance cannot be reached. Every override paint then falls back
    // to its base paint.
    private val settingsManager: SettingsManager? =
        try { JalvaViaApplication.instance.settingsManager } catch (e: Exception) { null }

    interface OnPdfGeneratedListener {
        fun onSuccess(pdfFile: File)
        fun onError(error: String)
    }

    /**
     * Generiši kompaktni PDF za prikaz/deljenje.
     */
    fun generatePdf(receipt: Receipt, listener: OnPdfGeneratedListener?) {
        // The worker thread reads this field for the whole drawing pass, so one instance should
        // run a single generation at a time; a second call before the first finishes changes the
        // receipt the first thread is drawing.
        this.receipt = receipt
        generatePdfAsync(listener)
    }

    private fun generatePdfAsync(listener: OnPdfGeneratedListener?) {
        // The handler is bound to the main looper, so both listener callbacks run on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                // The logo is fetched on the worker thread because the fetch blocks.
                fetchLogoIfNeeded()
                // Slashes become underscores so an invoice number like "X/1/2" does not add path
                // segments. A null number yields "invoice_null.pdf".
                val fileName = "invoice_${receipt.invoiceNumber?.replace("/", "_")}.pdf"
                val pdfFile = generatePdf(fileName)
                // With a null listener the result is dropped, but failures are still logged and
                // reported.
                listener?.let { handler.post { it.onSuccess(pdfFile) } }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to generate PDF", e)
                com.bugsnag.android.Bugsnag.notify(e) { event ->
                    event.addMetadata("pdf", "action", "generateInvoicePdf")
                    event.addMetadata("pdf", "invoiceNumber", receipt.invoiceNumber ?: "unknown")
                    // Returning true lets the Bugsnag event be sent.
                    true
                }
                // An exception without a message is reported as "Unknown error".
                listener?.let { handler.post { it.onError(e.message ?: "Unknown error") } }
            }
        }.start()
    }

    // Snapshot-based getters
    private val invoiceSnapshot get() = receipt.invoiceSnapshot
    // A null snapshot leaves every company field absent, so the name and PIB print as "N/A".
    private val company get() = invoiceSnapshot?.company
    private val operator get() = invoiceSnapshot?.operator

    private fun getCompanyName() = company?.name?.uppercase() ?: "N/A"
    private fun getCompanyPib() = company?.pibDisplay ?: "N/A"
    private fun getCompanyPdv() = company?.pdv
    private fun getCompanyAddress() = company?.formattedAddress

    // Business unit getters; a unit named "POS" is not printed
    private fun getBusinessUnitSnapshot() = invoiceSnapshot?.businessUnit
    // The comparison ignores case, so "pos" and "Pos" are hidden as well.
    private fun getBusinessUnitName(): String? = getBusinessUnitSnapshot()?.name?.takeIf { it.uppercase() != "POS" }
    private fun getBusinessUnitAddress() = getBusinessUnitSnapshot()?.formattedAddress

    // Falls back to the operator code, then to "Kasir", when no formatted name exists.
    private fun getOperatorName() = operator?.formattedName ?: (receipt.operatorCode ?: "Kasir")

    private fun getCustomerName() = receipt.customer?.name
    private fun getCustomerIdNumber() = receipt.customer?.identificationNumber
    private fun getCustomerSecondaryVatNumber() = receipt.customer?.secondaryVatNumber?.takeIf { it.isNotBlank() }
    private fun getCustomerTaxCardNumber() = receipt.customer?.taxCardNumber?.takeIf { it.isNotBlank() }
    // The parts are joined in the order country, city, address, with blanks removed. The result is
    // null when every part is blank.
    private fun getCustomerAddress() = receipt.customer?.let { c ->
        listOfNotNull(c.country, c.city, c.address)
            .filter { it.isNotBlank() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(", ")
    }
    private fun getCustomerEmail() = receipt.customer?.email

    private fun getInvoiceNote() = receipt.notes
    private fun getCompanyNote() = company?.compactInvoiceNote
    private fun getCustomHeader() = company?.compactInvoiceHeader

    // Without a company snapshot, VAT is assumed to be on and the breakdown table is drawn.
    private fun isTaxEnabled(): Boolean = company?.taxEnabled ?: true

    private fun getSupplyDate() = receipt.supplyDate
    private fun getTotalDiscount() = receipt.totalDiscount

    private fun shouldBoldBusinessUnitName(): Boolean =
        company?.boldBusinessUnitName ?: false

    // If neither override is set, this returns the shared titlePaint itself, so callers must not
    // modify the result. A weight below 5 is regular and 5 or more is bold. With no weight set,
    // the name stays bold like titlePaint.
    private fun buildInvoiceCompanyNamePaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceCompanyNameSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceCompanyNameWeight
        if (sizeOverride == null && weightOverride == null) return titlePaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: titlePaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    // The size falls back from the invoice override to the report business-unit size, then to the
    // title size. Boldness comes from the weight (5 or more) when set, otherwise from the
    // company's bold-name flag.
    private fun buildInvoiceBusinessUnitPaint(): Paint {
        // Falls back to the report business-unit size, then to the config title size,
        // when the invoice override is unset.
        val defaultSize = config.textSizeTitle
        val sizeOverride = settingsManager?.storedInvoiceBusinessUnitSize?.toFloat()
            ?: settingsManager?.let { it.storedReportBusinessUnitSize.toFloat() }
            ?: defaultSize
        val weightOverride = settingsManager?.storedInvoiceBusinessUnitWeight
        val bold = weightOverride?.let { it >= 5 } ?: shouldBoldBusinessUnitName()
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride
            typeface = if (bold) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                       else Typeface.MONOSPACE
            isAntiAlias = true
        }
    }

    // This returns the shared normalPaint when nothing is overridden. With only a size set, the
    // typeface is regular.
    private fun buildInvoiceAddressPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceAddressSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceAddressWeight
        if (sizeOverride == null && weightOverride == null) return normalPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: normalPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.MONOSPACE
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    // This returns the shared boldPaint when nothing is overridden. With only a size set, the text
    // stays bold.
    private fun buildInvoicePibPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoicePibSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoicePibWeight
        if (sizeOverride == null && weightOverride == null) return boldPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: boldPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    private fun buildInvoiceContentPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceContentSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceContentWeight
        if (sizeOverride == null && weightOverride == null) return normalPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: normalPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.MONOSPACE
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    // This reads the same content settings as the regular content paint but defaults to bold. It
    // returns the shared boldPaint when nothing is overridden.
    private fun buildInvoiceContentBoldPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceContentSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceContentWeight
        if (sizeOverride == null && weightOverride == null) return boldPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: boldPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    // This returns the shared headerPaint when nothing is overridden. With only a size set, the
    // total stays bold.
    private fun buildInvoiceTotalPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceTotalSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceTotalWeight
        if (sizeOverride == null && weightOverride == null) return headerPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: headerPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    // This returns the shared smallPaint when nothing is overridden. With only a size set, the
    // typeface is regular.
    private fun buildInvoiceFiscalPaint(): Paint {
        val sizeOverride = settingsManager?.storedInvoiceFiscalSize?.toFloat()
        val weightOverride = settingsManager?.storedInvoiceFiscalWeight
        if (sizeOverride == null && weightOverride == null) return smallPaint
        return Paint().apply {
            color = Color.BLACK
            textSize = sizeOverride ?: smallPaint.textSize
            typeface = when {
                weightOverride == null -> Typeface.MONOSPACE
                weightOverride < 5 -> Typeface.MONOSPACE
                else -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }
            isAntiAlias = true
        }
    }

    /**
     * Re-apply the invoice-facing section size/weight overrides onto the base
     * paints. Called at the top of [drawContentInternal].
     */
    private fun applyInvoiceSectionOverrides() {
        // Without a settings manager the base paints keep the sizes built from config.
        val sm = settingsManager ?: return

        // This mutates the base paints that this instance shares across sections, and nothing here
        // restores the earlier values.
        sm.storedInvoiceContentSize?.let {
            normalPaint.textSize = it.toFloat()
            boldPaint.textSize = it.toFloat()
        }
        sm.storedInvoiceContentWeight?.let {
            // With integer weights, ">= 5" and "<= 4" split at the same point: 5 and above make
            // both paints bold, and 4 and below make both regular.
            normalPaint.typeface = if (it >= 5) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                   else Typeface.MONOSPACE
            boldPaint.typeface = if (it <= 4) Typeface.MONOSPACE
                                 else Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        sm.storedInvoiceTotalSize?.let {
            headerPaint.textSize = it.toFloat()
        }
        sm.storedInvoiceTotalWeight?.let {
            headerPaint.typeface = if (it >= 5) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                   else Typeface.MONOSPACE
        }
        sm.storedInvoiceFiscalSize?.let {
            smallPaint.textSize = it.toFloat()
        }
        sm.storedInvoiceFiscalWeight?.let {
            smallPaint.typeface = if (it >= 5) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                  else Typeface.MONOSPACE
        }
    }

    private fun getLogoAssetId() = company?.invoiceLogoAssetId

    private fun shouldHideLogo(): Boolean {
        return try {
            JalvaViaApplication.instance.settingsManager.storedHideLogoOnCompact
        } catch (e: Exception) {
            android.util.Log.w(TAG, "shouldHideLogo: settings unavailable, showing logo", e)
            false
        }
    }

    // Every exit path clears cachedLogoBitmap, so a logo fetched for an earlier receipt on this
    // instance is never drawn on this one. The hide setting takes precedence over a configured
    // asset.
    private fun fetchLogoIfNeeded() {
        val snapshotAssetId = company?.invoiceLogoAssetId
        val hideLogo = shouldHideLogo()
        android.util.Log.d(TAG, "fetchLogoIfNeeded: snapshotLogoId=$snapshotAssetId, hideLogo=$hideLogo")

        if (shouldHideLogo()) {
            FileLogger.i(TAG, "PDF_LOGO status=hidden asset=${getLogoAssetId()} (hideLogoOnCompact)")
            cachedLogoBitmap = null
            return
        }

        val assetId = getLogoAssetId()
        if (assetId == null) {
            android.util.Log.d(TAG, "No logo asset ID available")
            cachedLogoBitmap = null
            return
        }

        if (logoRepository == null) {
            android.util.Log.w(TAG, "LogoRepository not available")
            FileLogger.w(TAG, "PDF_LOGO status=no-repo asset=$assetId")
            cachedLogoBitmap = null
            return
        }

        try {
            android.util.Log.d(TAG, "Fetching logo with asset ID: $assetId")
            // runBlocking blocks the calling thread. It is only reached from the worker thread
            // started in generatePdfAsync.
            val bitmap = kotlinx.coroutines.runBlocking {
                logoRepository.getLogo(assetId)
            }
            cachedLogoBitmap = bitmap
            // A null result from the repository is logged as "no-cache", and the header is then
            // drawn without a logo.
            val status = if (bitmap != null) "ok ${cachedLogoBitmap?.width}x${cachedLogoBitmap?.height}" else "no-cache"
            FileLogger.i(TAG, "PDF_LOGO status=$status asset=$assetId")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to fetch logo for asset ID: $assetId", e)
            FileLogger.w(TAG, "PDF_LOGO status=failed asset=$assetId: ${e.message}")
            cachedLogoBitmap = null
        }
    }

    private val invoiceLines get() = receipt.lineItems
    private val paymentMethods get() = receipt.paymentMethods

    /**
     * Draw the content on the canvas.
     * Implementation of BasePdfGenerator.drawContent().
     */
    override fun drawContent(canvas: Canvas) {
        drawContentInternal(canvas)
    }

    /**
     * Draw content and return the final Y position (for auto-height).
     * Implementation of BasePdfGenerator.drawContentAndReturnHeight().
     */
    override fun drawContentAndReturnHeight(canvas: Canvas): Float {
        return drawContentInternal(canvas)
    }

    /**
     * Core drawing logic that returns the final Y position.
     */
    private fun drawContentInternal(canvas: Canvas): Float {
        // Overrides are applied to the shared base paints before any drawing, so every section
        // below uses the adjusted sizes and weights.
        applyInvoiceSectionOverrides()
        var y = margin.toFloat() + config.textSizeHeader

        invoiceSnapshot?.customerOrderNumber()?.let { orderNum ->
            y = drawCustomerOrderNumber(canvas, y, orderNum)
        }

        y = drawHeaderSection(canvas, y)
        if (receipt.isCopy) y = drawCopyBanner(canvas, y)
        y = drawReceiptMeta(canvas, y)
        y = drawItemsSection(canvas, y)
        y = drawTotalsSection(canvas, y)
        y = if (isTaxEnabled()) drawTaxBreakdown(canvas, y) else drawNonVatBanner(canvas, y)
        y = drawDiplomatNote(canvas, y)
        y = drawPaymentMethods(canvas, y)
        // The fiscal end position is kept so the code can detect whether the notes section drew
        // anything.
        val fiscalEndY = drawFiscalDataSection(canvas, y)
        y = drawNotesSection(canvas, fiscalEndY)

        // No notes were drawn: close the fiscal block with a separator
        if (y == fiscalEndY) {
            y = drawSeparatorLine(canvas, y) + config.lineHeightNormal
        }

        y = drawFooter(canvas, y)
        return y
    }

    private fun drawCustomerOrderNumber(canvas: Canvas, startY: Float, orderNum: Int): Float {
        var y = startY

        val labelFont = boldPaint
        y = drawCenteredText(canvas, "BROJ PORUDŽBINE", y, labelFont)

        // Center the number under the label and make it prominent
        val numberFont = Paint(boldPaint).apply { textSize = config.textSizeNormal * CUSTOMER_ORDER_NUMBER_SCALE }
        y += numberFont.textSize
        y = drawCenteredText(canvas, orderNum.toString(), y, numberFont)
        y += config.lineHeightNormal * 0.6f
        y = drawSeparatorLine(canvas, y)
        y += config.lineHeightNormal * 0.5f

        return y + config.textSizeHeader
    }

    private fun drawHeaderSection(canvas: Canvas, startY: Float): Float {
        var y = startY

        cachedLogoBitmap?.let { bitmap ->
            val maxLogoHeight = 120
            // The scale is capped at 1, so small logos are never enlarged. A 300×240 logo scales
            // by 0.5 to 150×120.
            val scale = minOf(1f, maxLogoHeight.toFloat() / bitmap.height, (pageWidth - margin * 2).toFloat() / bitmap.width)
            val logoWidth = (bitmap.width * scale).toInt()
            val logoHeight = (bitmap.height * scale).toInt()
            // Integer division centres the logo to within one point.
            val leftX = pageWidth / 2 - logoWidth / 2
            val topY = y.toInt()
            canvas.drawBitmap(bitmap, null, Rect(leftX, topY, leftX + logoWidth, topY + logoHeight), null)
            y += logoHeight + 16
            android.util.Log.d(TAG, "Drew logo: ${logoWidth}x${logoHeight} at y=$topY")
        }

        // Company name: wrapped text, line spacing scaled by the line-height multiplier.
        // Uses the per-section invoice size/weight overrides (falls back to titlePaint).
        val companyNamePaint = buildInvoiceCompanyNamePaint()
        // Spacing is the size × 1.4 × the line-height multiplier, for example 12 × 1.4 × 1.0 =
        // 16.8.
        val companyNameLineSpacing = companyNamePaint.textSize * 1.4f * printSettings.lineHeightMultiplier
        y = drawCenteredTextWrapped(canvas, getCompanyName(), y, companyNamePaint, companyNameLineSpacing) + config.lineHeightNormal

        // Full address of the company, below its name
        val companyAddressPaint = buildInvoiceAddressPaint()
        val addrLineSpacing = companyAddressPaint.textSize * 1.4f * printSettings.lineHeightMultiplier
        val companyAddr = getCompanyAddress()
        if (companyAddr != null) {
            y = drawCenteredTextWrapped(canvas, companyAddr, y, companyAddressPaint, addrLineSpacing) + config.lineHeightNormal
        }

        // Business unit (point of sale). Skipped when the unit is named "POS".
        // Paint honours the per-section invoice size/weight override; falls
        // back to the company's bold business unit name setting.
        getBusinessUnitName()?.let { buName ->
            val buPaint = buildInvoiceBusinessUnitPaint()
            val buLineSpacing = buPaint.textSize * 1.4f * printSettings.lineHeightMultiplier
            android.util.Log.d(TAG,
                "BusinessUnit name paint: size=${buPaint.textSize}pt typeface=${buPaint.typeface}")
            y = drawCenteredTextWrapped(canvas, buName, y, buPaint, buLineSpacing) + config.lineHeightNormal
        }

        // Address of the business unit itself
        getBusinessUnitAddress()?.let { buAddr ->
            y = drawCenteredTextWrapped(canvas, buAddr, y, companyAddressPaint, addrLineSpacing) + config.lineHeightNormal
        }

        // Taxpayer identification (PIB), plus the PDV number when present
        val pibPaint = buildInvoicePibPaint()
        val pibLineSpacing = pibPaint.textSize * 1.4f * printSettings.lineHeightMultiplier
        y = drawCenteredText(canvas, "PIB: ${getCompanyPib()}", y, pibPaint) + config.lineHeightNormal
        getCompanyPdv()?.takeIf { it.isNotBlank() }?.let { pdv ->
            y = drawCenteredText(canvas, "PDV broj: $pdv", y, pibPaint) + config.lineHeightNormal
        }

        // Custom header text, drawn with the PIB paint (falls back to boldPaint).
        getCustomHeader()?.let { header ->
            y = drawCenteredTextWrapped(canvas, header, y, pibPaint, pibLineSpacing) + config.lineHeightNormal
        }

        return y
    }

    private fun drawCopyBanner(canvas: Canvas, startY: Float): Float {
        var y = startY
        y = drawDottedLine(canvas, y) + config.lineHeightNormal
        y = drawCenteredText(canvas, "- - KOPIJA RACUNA - -", y, boldPaint) + config.lineHeightNormal
        return y
    }

    private fun drawReceiptMeta(canvas: Canvas, startY: Float): Float {
        var y = startY
        y = drawSeparatorLine(canvas, y) + config.lineHeightNormal

        // Invoice number, centered; split at the last '/' onto two lines when too wide
        val invoiceNum = receipt.invoiceNumber ?: "N/A"
        // The width check uses the printable width between the margins, but centering uses the
        // whole page width, which gives the same result because the margins are equal.
        val availableWidth = (pageWidth - margin * 2).toFloat()
        val numWidth = boldPaint.measureText(invoiceNum)

        if (numWidth <= availableWidth) {
            canvas.drawText(invoiceNum, (pageWidth - numWidth) / 2, y, boldPaint)
            y += config.lineHeightNormal
        } else {
            val lastSlash = invoiceNum.lastIndexOf('/')
            // lastSlash > 0 leaves a number that starts with its only slash unsplit. "AB/12/345"
            // splits into "AB/12" and "345".
            if (lastSlash > 0) {
                val line1 = invoiceNum.substring(0, lastSlash)
                val line2 = invoiceNum.substring(lastSlash + 1)
                val w1 = boldPaint.measureText(line1)
                val w2 = boldPaint.measureText(line2)
                canvas.drawText(line1, (pageWidth - w1) / 2, y, boldPaint)
                y += config.lineHeightNormal
                canvas.drawText(line2, (pageWidth - w2) / 2, y, boldPaint)
                y += config.lineHeightNormal
            } else {
                // No '/' to split at: draw left-aligned as one line
                canvas.drawText(invoiceNum, margin.toFloat(), y, boldPaint)
                y += config.lineHeightNormal
            }
        }

        // Supply date, falling back to the date part of the issue datetime
        val issuedDate = formatSupplyDate(getSupplyDate()?.takeIf { it.isNotBlank() } ?: receipt.issueDatetime?.take(10) ?: "")
        y = drawLabelValueRow(
            canvas,
            labelText = "Datum prometa:",
            valueText = issuedDate,
            y = y,
            labelPaint = normalPaint,
            valuePaint = normalPaint,
            wrapStep = config.lineHeightNormal
        ) + config.lineHeightNormal

        // Issue date: label line, then the value indented below
        val fullDatetime = formatIssueDatetime(receipt.issueDatetime)
        canvas.drawText("Datum izdavanja:", margin.toFloat(), y, normalPaint)
        y += config.lineHeightNormal
        canvas.drawText("  $fullDatetime", margin.toFloat(), y, normalPaint)
        y += config.lineHeightNormal

        // Operator: "username (Full name)" puts the full name on its own line
        val operatorRaw = getOperatorName()

        // The lazy first group stops at the last opening parenthesis that runs to the end, so
        // "user1 (Full Name)" gives "user1" and "Full Name". A string without trailing parentheses
        // prints on one line.
        val operatorWithUsername = Regex("""^(.+?)\s*\((.+)\)$""").find(operatorRaw)

        if (operatorWithUsername != null) {
            val header = "Operater: ${operatorWithUsername.groupValues[1]}"
            val fullName = operatorWithUsername.groupValues[2]

            y = drawLeftWrapped(canvas, header, y, normalPaint, config.lineHeightNormal)
            canvas.drawText("  ($fullName)", margin.toFloat(), y, normalPaint)
            y += config.lineHeightNormal
        } else {
            y = drawLeftWrapped(canvas, "Operater: $operatorRaw", y, normalPaint, config.lineHeightNormal)
        }

        // Table: name if set, otherwise "Sto N"; prefixed with the section name when present
        val displayName = receipt.tableName?.takeIf { it.isNotBlank() } ?: receipt.tableId?.let { "Sto $it" }
        if (displayName != null) {
            val tableLabel = if (!receipt.sectionName.isNullOrBlank()) {
                "${receipt.sectionName} - $displayName"
            } else {
                displayName
            }
            y = drawLeftWrapped(canvas, "Broj stola: $tableLabel", y, normalPaint, config.lineHeightNormal)
        }

        // Customer info, skipped for anonymous customers
        var customerName = getCustomerName()?.takeIf { it.isNotBlank() }
        // The anonymous check ignores case but needs an exact match, so "Anonimni kupac" is
        // skipped while "Anonimni kupac 2" is printed.
        if (customerName != null && customerName.lowercase() != "anonimni kupac" && customerName.lowercase() != "anonymous") {
            // Header
            canvas.drawText("Kupac:", margin.toFloat(), y, normalPaint)
            y += config.lineHeightNormal

            // Customer name, wrapped
            y = drawLeftTextWrapped(canvas, "  $customerName", y, normalPaint, config.lineHeightNormal)
            y += config.lineHeightNormal

            // ID number, labelled by identification type
            getCustomerIdNumber()?.let { idNumber ->
                val idLabel = IdentificationType.receiptLabelOf(getCustomerIdentificationType())
                canvas.drawText("  $idLabel: $idNumber", margin.toFloat(), y, normalPaint)
                y += config.lineHeightNormal
            }

            // Secondary VAT number, shown only when set
            val secondaryVat = getCustomerSecondaryVatNumber()
            if (secondaryVat != null) {
                canvas.drawText("  PDV broj: $secondaryVat", margin.toFloat(), y, normalPaint)
                y += config.lineHeightNormal
            }

            // Address is printed only for bank-transfer (virman) payments
            if (hasVirmanPayment()) {
                val addressParts = listOfNotNull(
                    getCustomerStreet()?.takeIf { it.isNotBlank() },
                    getCustomerCity()?.takeIf { it.isNotBlank() },
                    normalizeCountryCode(getCustomerCountry())
                )
                if (addressParts.isNotEmpty()) {
                    y = drawLeftTextWrapped(canvas, "  Adresa: ${addressParts.joinToString(", ")}", y, normalPaint, config.lineHeightNormal)
                    y += config.lineHeightNormal
                }
            }

            // Tax card number
            getCustomerTaxCardNumber()?.let { cardNumber ->
                y = drawTaxCardLine(canvas, cardNumber, y)
            }

            // Email
            getCustomerEmail()?.let { email ->
                canvas.drawText("  $email", margin.toFloat(), y, normalPaint)
                y += config.lineHeightNormal
            }
        }

        return y
    }

    /** True when any payment is a bank transfer (virman, payment type ACCOUNT). */
    private fun hasVirmanPayment(): Boolean =
        paymentMethods.any { it.paymentType == "ACCOUNT" }

    /** Maps a country code to its printed country name. */
    private fun normalizeCountryCode(code: String?): String? = ReceiptCountryNames.name(code)

    // Customer address parts
    private fun getCustomerStreet() = receipt.customer?.address
    private fun getCustomerCity() = receipt.customer?.city
    private fun getCustomerCountry() = receipt.customer?.country

    /** The customer's identification type; labels the ID number line. */
    private fun getCustomerIdentificationType() = receipt.customer?.identificationType


    private fun getPorezColumnX() = margin + ((pageWidth - margin * 2) * 0.55f)
    private fun getIznosColumnX() = margin + ((pageWidth - margin * 2) * 0.75f)

    private fun drawItemsSection(canvas: Canvas, startY: Float): Float {
        val lines = receipt.lineItems
        // No items means no header row and no separators. The totals follow the receipt meta
        // directly.
        if (lines.isEmpty()) return startY
        var y = startY

        // Pre-items separator
        y = drawSeparatorLine(canvas, y - 6) + config.lineHeightNormal

        val showVat = isTaxEnabled()

        // Header row: Artikal … Iznos
        canvas.drawText("Artikal", margin.toFloat(), y, boldPaint)
        val totalHdrW = boldPaint.measureText("Iznos")
        canvas.drawText("Iznos", (pageWidth - margin - totalHdrW).toFloat(), y, boldPaint)
        y += 8
        y = drawSeparatorLine(canvas, y) + config.lineHeightNormal

        if (lines.isNotEmpty()) {
            y = drawInvoiceLines(canvas, lines, y, showVat)
        }

        // This removes 8 points of the last item's trailing space before the totals border.
        y -= 8

        return y
    }

    /** Gap before a right-aligned column: the width of two spaces in [paint]. */
    private fun columnGutter(paint: Paint): Float = paint.measureText("  ")

    /** Ellipsizes [text] to at most [maxWidth]: drops trailing characters and
     *  appends ".." instead of wrapping onto a second line. */
    private fun ellipsizeToWidth(text: String, paint: Paint, maxWidth: Float): String {
        // Text that fits, or a non-positive width, is returned unchanged. If not even ".." fits,
        // only ".." is returned.
        if (maxWidth <= 0f || paint.measureText(text) <= maxWidth) return text
        val ellipsisWidth = paint.measureText("..")
        if (maxWidth <= ellipsisWidth) return ".."
        var end = text.length
        // Characters are trimmed from the end until the prefix plus ".." fits, so "Chocolate cake"
        // might become "Chocolate c..".
        while (end > 0 && paint.measureText(text, 0, end) + ellipsisWidth > maxWidth) end--
        return text.substring(0, end) + ".."
    }

    /**
     * Prints the sold lines:
     *   - name flush-left (ellipsized with ".." rather than wrapped) and, when
     *     [showPdv] is set, the "(VAT%)" rate flush-right
     *   - qty/price line with the line total flush-right; discounted lines add a
     *     discount line and the final total under a dashed line
     */
    private fun drawInvoiceLines(canvas: Canvas, lines: List<InvoiceLineResponse>, startY: Float, showPdv: Boolean = true): Float {
        var y = startY

        for (line in lines) {
            // %.0f rounds a BigDecimal HALF_UP, so 21 prints "(21%)" and 7.5 prints "(8%)".
            val vatRateStr = line.vatRate?.let { String.format(Locale.US, "(%.0f%%)", it) }

            val lineName = line.name
            val afterVat = line.unitPriceAfterVat ?: BigDecimal.ZERO
            val priceAfter = line.priceAfterVat ?: BigDecimal.ZERO
            val discountPct = line.discountPercent ?: BigDecimal.ZERO
            // Only a positive percentage counts as a discount. A null, zero or negative value
            // takes the single-row branch.
            val hasDiscount = discountPct > BigDecimal.ZERO
            val unit = line.measureUnit?.symbol ?: line.measureUnit?.code ?: "kom"

            // Line 1: name, ellipsized so it never wraps; the "(VAT%)" suffix is right-aligned
            val nameBaseline = if (showPdv && vatRateStr != null) {
                val suffixW = normalPaint.measureText(vatRateStr)
                val suffixX = (pageWidth - margin - suffixW).toFloat()
                val nameW = suffixX - margin - columnGutter(normalPaint)
                canvas.drawText(ellipsizeToWidth(lineName, normalPaint, nameW), margin.toFloat(), y, normalPaint)
                canvas.drawText(vatRateStr, suffixX, y, normalPaint)
                y + config.lineHeightNormal
            } else {
                val nameW = (pageWidth - margin * 2).toFloat()
                canvas.drawText(ellipsizeToWidth(lineName, normalPaint, nameW), margin.toFloat(), y, normalPaint)
                y + config.lineHeightNormal
            }
            y = nameBaseline

            // qty line — right side gets the row total; discounted lines end with a dashed-line total.
            val effectiveQty = line.quantity

            if (hasDiscount) {
                val originalUnitPrice = DisplayLineDiscount.originalUnitPrice(
                    afterVat, discountPct, line.originalUnitPriceAfterVat
                )
                val fullTotal = priceAfter
                val discountAmount = DisplayLineDiscount.amount(
                    effectiveQty, afterVat, priceAfter, discountPct, line.originalUnitPriceAfterVat
                )
                // The qty line shows the pre-discount total. If the amount comes back as 2.00 for
                // an 18.00 line, this prints 20.00, then "-2.00" on the discount line, then 18.00
                // in bold under the dashed rule.
                val displayFinal = fullTotal + discountAmount  // Line total before the discount

                val totalStr = String.format(Locale.US, "%.2f", displayFinal)
                val totalX = (pageWidth - margin - normalPaint.measureText(totalStr)).toFloat()
                val leftStr = DisplayLineDiscount.qtyPriceSubline(
                    effectiveQty, unit, originalUnitPrice,
                    totalX - margin - columnGutter(normalPaint),
                    { normalPaint.measureText(it) }
                )
                canvas.drawText(leftStr, margin.toFloat(), y, normalPaint)
                canvas.drawText(totalStr, totalX, y, normalPaint)
                y += config.lineHeightNormal

                // Discount line: percentage and discount amount
                val discountText = String.format(Locale.US, "  Popust %.2f%%", discountPct)
                canvas.drawText(discountText, margin.toFloat(), y, normalPaint)
                val discountAmountStr = DisplayLineDiscount.formatPrintedDiscount(discountAmount)
                val discountAmtWidth = normalPaint.measureText(discountAmountStr)
                canvas.drawText(discountAmountStr, (pageWidth - margin - discountAmtWidth).toFloat(), y, normalPaint)
                y += config.lineHeightNormal

                val strikeStr = String.format(Locale.US, "%.2f", fullTotal)
                val strikeW = boldPaint.measureText(strikeStr)
                val strikeRight = (pageWidth - margin).toFloat()
                val strikePaint = Paint().apply {
                    color = Color.BLACK
                    strokeWidth = 1f
                    pathEffect = DashPathEffect(floatArrayOf(3f, 2f), 0f)
                }
                // The dashed rule sits 2 points below the discount line's baseline, so it
                // separates that line from the final total. It starts 10 points left of the
                // total's text.
                val strikeY = y - config.lineHeightNormal + 2f
                canvas.drawLine(strikeRight - strikeW - 10f, strikeY, strikeRight, strikeY, strikePaint)
                canvas.drawText(strikeStr, (pageWidth - margin - strikeW).toFloat(), y, boldPaint)
                y += config.lineHeightNormal
            } else {
                // Single qty-price row with the total in bold on the right
                val totalStr = String.format(Locale.US, "%.2f", priceAfter)
                // The total is measured with boldPaint because it is drawn bold, while the gutter
                // uses normalPaint to match the qty text on its left.
                val totalX = (pageWidth - margin - boldPaint.measureText(totalStr)).toFloat()
                val leftStr = DisplayLineDiscount.qtyPriceSubline(
                    effectiveQty, unit, afterVat,
                    totalX - margin - columnGutter(normalPaint),
                    { normalPaint.measureText(it) }
                )
                canvas.drawText(leftStr, margin.toFloat(), y, normalPaint)
                canvas.drawText(totalStr, totalX, y, boldPaint)
                y += config.lineHeightNormal
            }

            // Item spacing comes from the print settings and is added after every item, including
            // the last.
            y += config.itemSpacing
        }

        return y
    }

    private fun drawTotalsSection(canvas: Canvas, startY: Float): Float {
        var y = startY
        y = drawDoubleBorderLine(canvas, y)

        // When a discount is present, print the pre-discount total and the discount above UKUPNO.
        val totalDiscount = getTotalDiscount()
        // Only a null discount skips these rows. A zero discount still prints "Ukupno bez popusta"
        // and "Popust -0.00 €".
        if (totalDiscount != null) {
            // Pre-discount total = current sales total + the discount the customer received.
            val preDiscountTotal = receipt.totalPriceWithVat.add(totalDiscount)

            y += 6 + config.textSizeNormal
            y = drawLabelValueRow(
                canvas,
                labelText = "Ukupno bez popusta:",
                valueText = String.format(Locale.US, "%.2f €", preDiscountTotal),
                y = y,
                labelPaint = normalPaint,
                valuePaint = normalPaint,
                wrapStep = config.lineHeightNormal
            ) + config.lineHeightNormal

            y = drawLabelValueRow(
                canvas,
                labelText = "Popust:",
                valueText = String.format(Locale.US, "-%.2f €", totalDiscount),
                y = y,
                labelPaint = normalPaint,
                valuePaint = normalPaint,
                wrapStep = config.lineHeightNormal
            ) + 6
            y = drawDottedLine(canvas, y)
        }

        y += 6 + config.textSizeHeader
        y = drawLabelValueRow(
            canvas,
            labelText = "UKUPNO:",
            valueText = String.format(Locale.US, "%.2f €", receipt.totalPriceWithVat),
            y = y,
            labelPaint = headerPaint,
            valuePaint = headerPaint,
            wrapStep = config.lineHeightHeader
        ) + 6 + 4
        y = drawDoubleBorderLine(canvas, y)
        y += config.lineHeightNormal

        return y
    }

    /**
     * One VAT group built by [calculateVatBreakdown]:
     *
     *   - [rate]   — stopa poreza
     *   - [label]  — slovna oznaka stope (A/B/C/E)
     *   - [base]   — osnovica za ovu stopu
     *   - [amount] — iznos PDV-a za ovu stopu
     */
    data class VatGroupInfo(
        val rate: BigDecimal,
        val label: String,
        val base: BigDecimal,
        val amount: BigDecimal
    )

    /**
     * PDV table: Stopa, Osnovica and PDV columns, one row per VAT group,
     * followed by a bold Ukupno row.
     */
    private fun drawTaxBreakdown(canvas: Canvas, startY: Float): Float {
        val taxBreakdown = calculateVatBreakdown()
        if (taxBreakdown.isEmpty()) {
            // No VAT groups: log it and print nothing rather than a 0.00 row.
            FileLogger.w(
                "InvoicePdfGenerator",
                "PDF tax breakdown omitted on ${receipt.invoiceNumber}: no VAT groups " +
                    "(lines=${receipt.lineItems.size}) — printing nothing rather than a " +
                    "0.00 base / 0.00 PDV row"
            )
            return startY
        }

        var y = startY

        // Sums across the groups, used for the column widths
        val totalMain = taxBreakdown.fold(BigDecimal.ZERO) { acc, it -> acc + it.base }
        val totalTax = taxBreakdown.fold(BigDecimal.ZERO) { acc, it -> acc + it.amount }

        // Column gutter: one space in the data font
        val singleSpaceWidth = normalPaint.measureText(" ")

        // Widest content of each column (header, rows and Ukupno row)
        val stopaColumnWidth = boldPaint.measureText("Stopa")
        val ukupnoLabelWidth = boldPaint.measureText("Ukupno:")
        val rateColumnWidth = taxBreakdown.maxOf {
            normalPaint.measureText(String.format(Locale.US, "%.0f%%", it.rate))
        }
        /**
         * The rate column is as wide as its widest entry: the "Stopa" header, the "Ukupno:" label
         * or any formatted rate.
         */
        val rightAlignedRateWidth = maxOf(stopaColumnWidth, ukupnoLabelWidth, rateColumnWidth)

        val baseColumnWidth = taxBreakdown.maxOf {
            normalPaint.measureText(String.format(Locale.US, "%.2f", it.base))
        }
        val ukupnoBaseWidth = boldPaint.measureText(String.format(Locale.US, "%.2f", totalMain))
        val widestBaseWidth = maxOf(baseColumnWidth, ukupnoBaseWidth)

        val taxColumnWidth = boldPaint.measureText("PDV")
        val taxAmountWidth = taxBreakdown.maxOf {
            normalPaint.measureText(String.format(Locale.US, "%.2f", it.amount))
        }
        val ukupnoTaxWidth = boldPaint.measureText(String.format(Locale.US, "%.2f", totalTax))
        val widestTaxWidth = maxOf(taxColumnWidth, taxAmountWidth, ukupnoTaxWidth)

        // Right edge of the Osnovica column
        val valueCol2X = vatBaseColumnRight(
            margin.toFloat(),
            pageWidth.toFloat(),
            rightAlignedRateWidth,
            widestBaseWidth,
            widestTaxWidth,
            singleSpaceWidth
        )
        /**
         * The header is drawn at margin + 60 + (valueCol2X - margin - 110), which is valueCol2X -
         * 50. "Osnovica" therefore starts 50 points left of the right edge that the base values
         * align to.
         */
        val osnovicaExtraGap = valueCol2X - (margin + 110)

        // Header row
        canvas.drawText("Stopa", margin.toFloat(), y, boldPaint)
        canvas.drawText("Osnovica", margin + 60 + osnovicaExtraGap, y, boldPaint)
        val pdvRightEdge = pageWidth - margin - boldPaint.measureText("PDV")
        canvas.drawText("PDV", pdvRightEdge.toFloat(), y, boldPaint)
        y += 8
        y = drawSeparatorLine(canvas, y) + config.lineHeightNormal

        // One aligned row per VAT group.
        var totalBase = BigDecimal.ZERO
        var totalAmount = BigDecimal.ZERO
        for (info in taxBreakdown) {
            val rateStr = String.format(Locale.US, "%.0f%%", info.rate)
            canvas.drawText(rateStr, margin.toFloat(), y, normalPaint)

            val baseStr = String.format(Locale.US, "%.2f", info.base)
            canvas.drawText(baseStr, valueCol2X - normalPaint.measureText(baseStr), y, normalPaint)

            val taxStr = String.format(Locale.US, "%.2f", info.amount)
            val taxX = (pageWidth - margin - normalPaint.measureText(taxStr)).toFloat()
            canvas.drawText(taxStr, taxX, y, normalPaint)

            totalBase += info.base
            totalAmount += info.amount
            y += config.lineHeightNormal
        }

        // Ukupno footer: sum of the rows above
        y = drawDottedLine(canvas, y - 8) + config.lineHeightNormal

        val ukupnoBaseStr = String.format(Locale.US, "%.2f", totalBase)
        val ukupnoTaxStr = String.format(Locale.US, "%.2f", totalAmount)
        canvas.drawText("Ukupno:", margin.toFloat(), y, boldPaint)
        canvas.drawText(ukupnoBaseStr, valueCol2X - boldPaint.measureText(ukupnoBaseStr), y, boldPaint)
        canvas.drawText(
            ukupnoTaxStr,
            (pageWidth - margin - boldPaint.measureText(ukupnoTaxStr)).toFloat(),
            y,
            boldPaint
        )

        y += 8  // Post-table spacing
        return y
    }

    /**
     * The buyer's tax card line. Tries the full line first; when it doesn't fit,
     * prints the label and drops the card number onto the next line.
     */
    private fun drawTaxCardLine(canvas: Canvas, card: String, startY: Float): Float {
        var y = startY
        val left = margin.toFloat()
        val labelX = left + normalPaint.measureText("  ")
        val full = DiplomatReceipt.cardLine(card)
        if (labelX + normalPaint.measureText(full) <= pageWidth - margin) {
            canvas.drawText(full, labelX, y, normalPaint)
        } else {
            // Doesn't fit on the label line — drop the number under it, left-justified.
            canvas.drawText(DiplomatReceipt.cardLine("").trimEnd(), labelX, y, normalPaint)
            y += config.lineHeightNormal
            // The card number is indented by four spaces, two more than its label line.
            canvas.drawText(card, left + normalPaint.measureText("    "), y, normalPaint)
        }
        return y + config.lineHeightNormal
    }

    /**
     * VAT exemption note and buyer signature line, printed when the customer
     * has a tax card number.
     */
    private fun drawDiplomatNote(canvas: Canvas, startY: Float): Float {
        // The exemption note and signature line print only when the customer has a non-blank tax
        // card number.
        if (getCustomerTaxCardNumber() == null) {
            return startY
        }

        var y = drawLeftWrapped(
            canvas,
            "Isporuka ne podlije\u017ee pla\u0107anju PDV-a (\u010dlan 25 st. 1 ta\u010d. 8 ZPDV)",
            startY + config.lineHeightNormal,
            normalPaint,
            config.lineHeightNormal
        ) + config.lineHeightNormal
        canvas.drawText("Potpis kupca: ______", margin.toFloat(), y, normalPaint)
        return y + config.lineHeightNormal
    }

    /**
     * "NOT IN VAT SYSTEM" banner, bold and centered, printed under the totals
     * when the company has tax disabled.
     */
    private fun drawNonVatBanner(canvas: Canvas, startY: Float): Float {
        var y = startY
        y = drawCenteredText(canvas, "IZDAVALAC RACUNA", y + config.lineHeightNormal, boldPaint) + config.lineHeightNormal
        y = drawCenteredText(canvas, "NIJE U PDV SISTEMU", y, boldPaint) + config.lineHeightNormal
        return y
    }

    private fun calculateVatBreakdown(): List<VatGroupInfo> {
        // Group lines by VAT rate; lines without a VAT rate are left out.
        val byRate = linkedMapOf<BigDecimal, VatGroupInfo>()

        for (line in receipt.lineItems) {
            // Lines without a VAT rate add nothing to the breakdown. If no line has a rate, the
            // whole table is skipped.
            val rate = line.vatRate ?: continue

            // Missing net / VAT amounts are derived from the gross line price.
            val netAmount = line.priceBeforeVat ?: run {
                val gross = (line.priceAfterVat ?: BigDecimal.ZERO)
                gross.divide(
                    BigDecimal.ONE.add(rate.divide(BigDecimal(100), 6, RoundingMode.HALF_UP)),
                    2, RoundingMode.HALF_UP
                )
            }
            // A derived tax amount is gross minus net, so base plus tax always equals the gross
            // line price (121.00 - 100.00 = 21.00) and no rounding gap appears.
            val taxAmount = line.vatAmount ?: run {
                val gross = (line.priceAfterVat ?: BigDecimal.ZERO)
                gross.subtract(netAmount)
            }

            // BigDecimal equality counts scale, so rates of 21 and 21.00 become two separate
            // groups and two rows in the table.
            val current = byRate[rate]
            val updated = if (current != null) {
                current.copy(base = current.base.add(netAmount), amount = current.amount.add(taxAmount))
            } else {
                VatGroupInfo(
                    rate = rate,
                    label = getVatRateLabel(rate),
                    base = netAmount,
                    amount = taxAmount
                )
            }
            byRate[rate] = updated
        }

        // Highest rate first
        return byRate.values.sortedByDescending { it.rate }
    }

    // toInt truncates the fraction, so 21.9 maps to "A" and 7.5 maps to "B". Every rate other than
    // 21, 7 or 0 gets "E".
    private fun getVatRateLabel(rate: BigDecimal): String = when (rate.toInt()) {
        21 -> "A"
        7 -> "B"
        0 -> "C"
        else -> "E"
    }

    private fun drawPaymentMethods(canvas: Canvas, startY: Float): Float {
        var y = startY
        y = drawSeparatorLine(canvas, y) + config.lineHeightNormal

        // With no payment methods, a single "Gotovina" row shows the full total. A method with a
        // null amount prints 0.00.
        if (receipt.paymentMethods.isNotEmpty()) {
            for (pm in receipt.paymentMethods) {
                val amount = pm.amount ?: BigDecimal.ZERO
                y = drawLabelValueRow(
                    canvas = canvas,
                    labelText = pm.displayLabel,
                    valueText = String.format(Locale.US, "%.2f €", amount),
                    y = y,
                    labelPaint = normalPaint,
                    valuePaint = normalPaint,
                    wrapStep = config.lineHeightSmall
                ) + config.lineHeightSmall
            }
        } else {
            // Default cash payment
            y = drawLabelValueRow(
                canvas = canvas,
                labelText = "Gotovina",
                valueText = String.format(Locale.US, "%.2f €", receipt.totalPriceWithVat),
                y = y,
                labelPaint = normalPaint,
                valuePaint = normalPaint,
                wrapStep = config.lineHeightSmall
            ) + config.lineHeightSmall
        }

        return y
    }

    /** Customer-facing label for a payment API type. */
    private fun getPaymentMethodLabel(apiType: String?): String =
        PaymentMethodLabels.forApiType(apiType)

    private fun drawNotesSection(canvas: Canvas, startY: Float): Float {
        var y = startY

        // Invoice-specific note (from receipt)
        val invoiceNote = getInvoiceNote()?.takeIf { it.isNotBlank() }
        if (invoiceNote != null) {
            y = drawSeparatorLine(canvas, y) + config.lineHeightNormal
            canvas.drawText("Napomena:", margin.toFloat(), y, boldPaint)
            // The note text is indented 8 points past the margin, under the "Napomena:" label.
            y = drawWordWrappedText(canvas, invoiceNote, y + config.lineHeightNormal, normalPaint, margin + 8f)
        }

        // Company-configured note, centered in the small font
        getCompanyNote()?.takeIf { it.isNotBlank() }?.let { companyNote ->
            y = drawSeparatorLine(canvas, y) + config.lineHeightNormal
            y = drawCenteredWordWrappedText(canvas, companyNote, y, smallPaint) + config.lineHeightNormal
        }

        return y
    }

    /**
     * Draws [text] word-wrapped to the page width, starting at [leftMargin].
     */
    private fun drawWordWrappedText(
        canvas: Canvas,
        text: String,
        startY: Float,
        paint: Paint,
        leftMargin: Float
    ): Float {
        var y = startY
        // The width runs from leftMargin to the right margin. With a 220-point page, a 10-point
        // margin and leftMargin 18, lines wrap at 192.
        val maxWidth = pageWidth - margin - leftMargin  // Width from leftMargin to the right margin

        val lines = ReceiptTextWrap.wrap(text, maxWidth) { paint.measureText(it) }

        for (line in lines) {
            canvas.drawText(line, leftMargin, y, paint)
            y += config.lineHeightNormal
        }

        return y
    }

    private fun drawCenteredWordWrappedText(canvas: Canvas, text: String, startY: Float, paint: Paint): Float {
        var y = startY
        val maxWidth = (pageWidth - margin * 2).toFloat()
        val lines = ReceiptTextWrap.wrap(text, maxWidth) { paint.measureText(it) }
        for ((i, line) in lines.withIndex()) {
            y = drawCenteredText(canvas, line, y, paint)
            // No step is added after the last line, so callers add their own spacing.
            if (i < lines.size - 1) y += config.lineHeightSmall
        }
        return y
    }

    /**
     * Draws text left-aligned at the margin, wrapping it to the page width.
     */
    private fun drawLeftWrapped(canvas: Canvas, text: String, startY: Float, paint: Paint, lineHeight: Float): Float {
        var y = startY
        val maxLineWidth = (pageWidth - margin * 2).toFloat()
        val lines = ReceiptTextWrap.wrap(
            text,
            maxLineWidth,
            "  ",
            { paint.measureText(it) },
        )
        for (line in lines) {
            canvas.drawText(line, margin.toFloat(), y, paint)
            y += lineHeight
        }
        return y
    }

    /**
     * Draws the label flush-left and the value flush-right on one row; when they
     * don't fit side by side, the value moves down one [wrapStep]. Returns the
     * baseline of the value.
     */
    private fun drawLabelValueRow(
        canvas: Canvas,
        labelText: String,
        valueText: String,
        y: Float,
        labelPaint: Paint,
        valuePaint: Paint,
        wrapStep: Float
    ): Float {
        // This returns the value's baseline, which is one wrapStep lower when the value wrapped.
        // Callers add the step to the next row.
        var rowY = y
        val left = margin.toFloat()
        val right = (pageWidth - margin).toFloat()

        canvas.drawText(labelText, left, rowY, labelPaint)
        val valueWidth = valuePaint.measureText(valueText)
        if (!ReceiptTextWrap.labelValueFits(
                labelPaint.measureText(labelText),
                labelPaint.measureText(" "),
                valueWidth,
                right - left
            )
        ) {
            rowY += wrapStep
        }
        canvas.drawText(valueText, right - valueWidth, rowY, valuePaint)
        return rowY
    }

    private fun drawFiscalDataSection(canvas: Canvas, startY: Float): Float {
        var y = startY

        // Separator above the fiscal data
        y = drawSeparatorLine(canvas, y - 6) + config.lineHeightNormal

        // Smaller mono paints for the fiscal block
        val monoPaint = Paint().apply {
            color = Color.BLACK
            // The fiscal paints are built from config at 0.85 of the small size (8 → 6.8), so the
            // fiscal overrides applied to smallPaint do not change this block.
            textSize = config.textSizeSmall * 0.85f
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
        }
        val monoBoldPaint = Paint().apply {
            color = Color.BLACK
            textSize = config.textSizeSmall * 0.85f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            isAntiAlias = true
        }

        // Summary references: referenced IKOFs with their dates and amounts
        val summaryRefs = receipt.summaryReferences?.takeIf { it.isNotEmpty() }
        if (summaryRefs != null) {
            canvas.drawText("IKOF Referenca:", margin.toFloat(), y, monoBoldPaint)
            y += config.lineHeightSmall

            for (ref in summaryRefs) {
                // IKOF on one line
                val refIkof = ref.ikof ?: ""
                canvas.drawText("  $refIkof", margin.toFloat(), y, monoPaint)
                y += config.lineHeightSmall

                // Date on next line (formatted)
                val refDate = ref.issueDateTime?.let { formatIssueDatetime(it) } ?: ""
                // Amount right-aligned
                val refAmount = ref.amount?.let { String.format(Locale.US, "%.2f", it) } ?: ""
                canvas.drawText("  $refDate", margin.toFloat(), y, monoPaint)
                val amountWidth = monoPaint.measureText(refAmount)
                canvas.drawText(refAmount, (pageWidth - margin - amountWidth).toFloat(), y, monoPaint)
                y += config.lineHeightSmall
            }
            y += config.lineHeightSmall // Extra space after references
        }

        // IKOF and JIKR, each on its own line — skipped for PROFORMA
        if (receipt.invType.uppercase() == "PROFORMA") {
            // PROFORMA: no IKOF, no JIKR
        } else {
            // A missing IKOF prints "N/A", while a missing JIKR leaves the value blank after its
            // label.
            val ikof = receipt.ikof ?: "N/A"
            canvas.drawText("IKOF:", margin.toFloat(), y, monoBoldPaint)
            canvas.drawText(ikof, margin.toFloat() + monoBoldPaint.measureText("IKOF: "), y, monoPaint)
            y += config.lineHeightSmall

            val jikr = receipt.fic ?: ""
            canvas.drawText("JIKR:", margin.toFloat(), y, monoBoldPaint)
            canvas.drawText(jikr, margin.toFloat() + monoBoldPaint.measureText("JIKR: "), y, monoPaint)
            // Only 2 points are added after JIKR because the QR code, or the spacing added when
            // there is none, follows directly.
            y += 2
        }

        // QR code for fiscal verification
        val qrUrl = receipt.qrCodeUrl
        var qrDrawn = false
        var qrFailure: Exception? = null
        if (!qrUrl.isNullOrEmpty()) {
            try {
                // Size comes from printSettings, clamped to the printable width.
                val requested = qrCodeSize
                val qrSize = fittedQrSize(requested, pageWidth, margin)
                if (qrSize != requested) android.util.Log.w(TAG, "QR size $requested does not fit the page — drawn at $qrSize")

                val qrBitmap = generateQrCode(qrUrl, qrSize, qrSize)
                try {
                    canvas.drawBitmap(qrBitmap, (pageWidth - qrSize) / 2f, y, null)
                } finally {
                    // The bitmap is recycled whether or not the draw call throws.
                    qrBitmap.recycle()
                }
                y += qrSize + 4
                qrDrawn = true
                android.util.Log.d(TAG, "QR drawn: ${qrSize}x${qrSize} pt")
            } catch (e: Exception) {
                // A QR failure is recorded and logged below. The rest of the receipt is still
                // produced without the code.
                qrFailure = e
            }
        } else {
            android.util.Log.w(TAG, "No QR code URL available for invoice. invType=${receipt.invType}, ikof present=${!receipt.ikof.isNullOrBlank()}")
        }

        if (qrFailure != null) {
            android.util.Log.e(TAG, "Failed to generate QR code for PDF", qrFailure)
            FileLogger.w(TAG, "PDF QR not drawn on ${receipt.invoiceNumber}: " +
                "${qrFailure.javaClass.simpleName} — the receipt has no QR code")
        }

        // Add a line of spacing when no QR code was drawn
        if (!qrDrawn) y += config.lineHeightNormal

        return y
    }

    private fun drawFooter(canvas: Canvas, startY: Float): Float {
        var y = startY

        // Powered by Atlas (dashes around text)
        drawPoweredByAtlasLine(canvas, y)
        y += config.lineHeightNormal

        return y
    }

    private fun drawPoweredByAtlasLine(canvas: Canvas, y: Float) {
        val text = " Powered by Atlas "
        val availableWidth = (pageWidth - margin * 2).toFloat()
        val textWidth = boldPaint.measureText(text)
        val dashWidth = boldPaint.measureText("-")
        // This is the dash count per side, clamped at zero. With 200 available, 90 of text and 6
        // per dash, (200 - 90) / 2 / 6 gives 9 dashes on each side.
        val dashCount = ((availableWidth - textWidth) / 2 / dashWidth).toInt()

        val dashes = "-".repeat(max(0, dashCount))
        val formattedText = "$dashes$text$dashes"

        // Centered copy of the bold paint
        val centerPaint = Paint(boldPaint).apply { textAlign = Paint.Align.CENTER }
        canvas.drawText(formattedText, pageWidth / 2f, y, centerPaint)
    }

    private fun drawLabelValueWrapped(
        canvas: Canvas,
        label: String,
        value: String,
        startY: Float,
        labelPaint: Paint,
        valuePaint: Paint
    ): Float {
        var y = startY
        val labelWidth = labelPaint.measureText(label)
        val valueWidth = valuePaint.measureText(value)

        val availableWidth = (pageWidth - margin * 2).toFloat()
        val minGapBetweenLabelAndValue = 8f
        val valueAvailableWidth = availableWidth - labelWidth - minGapBetweenLabelAndValue

        // Label on the left
        canvas.drawText(label, margin.toFloat(), y, labelPaint)

        // Value fits beside the label: draw it right-aligned
        if (valueWidth <= valueAvailableWidth) {
            canvas.drawText(value, pageWidth - margin - valueWidth, y, valuePaint)
            return y
        }

        // Value too wide: word-wrap it; the first line shares the label's row
        val words = value.split(" ")
        var currentLine = StringBuilder()
        val lines = mutableListOf<String>()

        for (word in words) {
            val testLine = if (currentLine.isEmpty()) word else "${currentLine} $word"
            val testWidth = valuePaint.measureText(testLine)

            // Only the first value line shares its row with the label, so it gets the narrower
            // width. Later lines may use the full printable width.
            if (testWidth <= (if (lines.isEmpty()) valueAvailableWidth else availableWidth)) {
                currentLine = StringBuilder(testLine)
            } else {
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                    currentLine = StringBuilder(word)
                } else {
                    // A single word too wide for the line goes on its own line
                    lines.add(word)
                }
            }
        }

        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }

        // Draw the lines right-aligned
        for ((idx, line) in lines.withIndex()) {
            val lineWidth = valuePaint.measureText(line)
            if (idx == 0) {
                canvas.drawText(line, pageWidth - margin - lineWidth, y, valuePaint)
            } else {
                canvas.drawText(line, pageWidth - margin - lineWidth, y, valuePaint)
            }
            if (idx < lines.size - 1) {
                y += config.lineHeightNormal
            }
        }

        return y
    }

    private fun formatSupplyDate(supplyDate: String): String {
        return try {
            val inputDateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val outputDateFormat = SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault())

            // Only the first 10 characters are parsed, so "yyyy-MM-dd" as well as a full ISO
            // datetime both give "dd.MM.yyyy". Empty or unparseable input falls back to its first
            // 10 characters, which for "" is "".
            val date = inputDateFormat.parse(supplyDate.take(10))
            date?.let { outputDateFormat.format(it) } ?: supplyDate
        } catch (e: Exception) {
            supplyDate.take(10)  // Fallback
        }
    }

    /**
     * Formats the issue datetime in the app time zone as "dd.MM.yyyy. HH:mm:ss".
     * Tries an instant, then a zoned datetime, then a local datetime; falls back
     * to the current time when the value is missing or unparseable.
     */
    private fun formatIssueDatetime(issueDatetime: String?): String {
        // Unlike the guarded lookups in the constructor, this lookup is not wrapped. If it throws,
        // the exception ends generation through the worker thread's catch block and reaches
        // onError.
        val appSettings = JalvaViaApplication.instance.settingsManager
        val appZoneId = appSettings.appZoneId
        if (issueDatetime == null) {
            val format = SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale("sr"))
            format.timeZone = appSettings.appTimeZone
            return format.format(Date())
        }
        return try {
            // An instant string is converted to the app zone before formatting.
            LocalDateTime.ofInstant(Instant.parse(issueDatetime), appZoneId)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"))
        } catch (e: Exception) {
            try {
                ZonedDateTime.parse(issueDatetime).withZoneSameInstant(appZoneId)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"))
            } catch (e1: Exception) {
                try {
                    // After every "Z" is removed, a local datetime is printed as-is, with no zone
                    // conversion.
                    LocalDateTime.parse(issueDatetime.replace("Z", ""))
                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"))
                } catch (e2: Exception) {
                    android.util.Log.e(TAG, "Failed to parse issue datetime: $issueDatetime", e2)
                    // If the value cannot be parsed, the current time is printed instead of the
                    // issue time.
                    val format = SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale("sr"))
                    format.timeZone = appSettings.appTimeZone
                    format.format(Date())
                }
            }
        }
    }

    companion object {
        private const val TAG = "InvoicePdfGenerator"

        // Font size configuration for PdfConfig
        private const val BASE_FONT_SIZE_HEADER = 16f
        /**
         * Each base size is multiplied by fontScale, so a scale of 1.2 turns the 10-point normal
         * text into 12.
         */
        private const val BASE_FONT_SIZE_TITLE = 12f
        private const val BASE_FONT_SIZE_NORMAL = 10f
        private const val BASE_FONT_SIZE_SMALL = 8f
        // Scale of the customer order number, as a multiple of the normal text size
        private const val CUSTOMER_ORDER_NUMBER_SCALE = 2.8f

        // Paper width for the compact PDF receipt
        private val PAPER_WIDTH = PdfConfig.PaperWidth.MM_80

        /**
         * This lives in the companion object because it runs in the superclass constructor
         * arguments, before instance fields exist.
         */
        private fun createConfigWithSettings(settings: PrintSettings): PdfConfig {
            val scale = settings.fontScale
            return PdfConfig.builder()
                .paperWidth(PAPER_WIDTH)
                .textSizeHeader(BASE_FONT_SIZE_HEADER * scale)
                .textSizeTitle(BASE_FONT_SIZE_TITLE * scale)
                .textSizeNormal(BASE_FONT_SIZE_NORMAL * scale)
                .textSizeSmall(BASE_FONT_SIZE_SMALL * scale)
                .lineHeightMultiplier(settings.lineHeightMultiplier)
                .itemSpacing(settings.itemSpacing)
                .build()
        }
    }
}
