/*
 * Renders a fiscal, journal, turnover or product-sales report as a single PDF page by drawing text
 * and rules onto a Canvas, extending BasePdfGenerator. Drawing is one top-down pass in which every
 * helper takes the current baseline y and returns the y where the next element should start, so
 * each section's height is the sum of what it drew. drawContentInternal runs the header, the title
 * block, one body chosen by reportType, and the footer, in that order. Font sizes and weights come
 * from settingsManager: most paints are fixed at construction, while address, business-unit and
 * section overrides are reread on every render.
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
import android.util.Log
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.report.CashierPaymentBreakdown
import me.jalvavia.data.model.report.CategorySection
import me.jalvavia.data.model.report.JournalDeposit
import me.jalvavia.data.model.report.JournalEntry
import me.jalvavia.data.model.report.JournalInvoice
import me.jalvavia.data.model.report.PaymentBreakdown
import me.jalvavia.data.model.report.ProductSalesItem
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.data.repository.LogoRepository
import me.jalvavia.util.pdf.BasePdfGenerator
import me.jalvavia.util.pdf.PdfConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Generator PDF-a za fiskalne izvjestaje.
 *
 * Podrzava:
 * - Fiskalne izvjestaje (BALANCE_SNAPSHOT, DAILY, PERIODIC)
 * - Elektronske zurnale (ELECTRONIC_JOURNAL, OFFLINE_JOURNAL, CORRECTIVE_JOURNAL)
 * - Promet po kupcu (CUSTOMER_TURNOVER)
 * - Promet po zaposlenom (EMPLOYEE_TURNOVER)
 * - Prodaju po artiklima (SALES_BY_PRODUCTS, SALES_BY_PRODUCTS_BY_CASHIER)
 */
class ReportPdfGenerator(
    context: Context,
    private val reportData: ReportData,
    private val reportType: ReportType,
    private val logoRepository: LogoRepository? = null,
    config: PdfConfig = PdfConfig.getDefault()
) : BasePdfGenerator(context, config) {

    /**
     * MAX_LOGO_HEIGHT caps the drawn logo height in bitmap pixels; scaleLogo shrinks taller images
     * proportionally and leaves shorter ones untouched. TAG labels the Log.d lines written from
     * this class.
     */
    companion object {
        private const val MAX_LOGO_HEIGHT = 80
        private const val TAG = "ReportPdfGenerator"
    }

    /**
     * Optional logo drawn centred at the top of the header. While it stays null, drawHeaderSection
     * skips the logo and instead pushes the company name down by one text size so its baseline
     * clears the top margin.
     */
    private var cachedLogoBitmap: Bitmap? = null

    /**
     * Settings are read in two ways. The paint and line-height properties below capture their
     * values once, when the generator is constructed. buildBusinessUnitPaint,
     * buildReportAddressPaint and applyReportSectionOverrides read them again on each render, so a
     * settings change after construction reaches only those three paths.
     */
    private val settingsManager = JalvaViaApplication.instance.settingsManager

    // Paints configured from user settings (weights and sizes)
    private val reportCompanyNamePaint = Paint().apply {
        // Each of these four paints follows one recipe: the stored weight goes through
        // getTypefaceForWeight to pick a monospace style plus a fake-bold flag, and the stored
        // size becomes textSize directly. For example, a stored weight of 5 gives NORMAL with fake
        // bold, and 7 gives real BOLD without it.
        val (style, fakeBold) = getTypefaceForWeight(settingsManager.storedReportCompanyNameWeight)
        color = Color.BLACK
        textSize = settingsManager.storedReportCompanyNameSize.toFloat()
        typeface = Typeface.create(Typeface.MONOSPACE, style)
        isAntiAlias = true
        isFakeBoldText = fakeBold
    }

    private val reportTitlePaint = Paint().apply {
        val (style, fakeBold) = getTypefaceForWeight(settingsManager.storedReportTitleWeight)
        color = Color.BLACK
        textSize = settingsManager.storedReportTitleSize.toFloat()
        typeface = Typeface.create(Typeface.MONOSPACE, style)
        isAntiAlias = true
        isFakeBoldText = fakeBold
    }

    private val reportContentPaint = Paint().apply {
        val (style, fakeBold) = getTypefaceForWeight(settingsManager.storedReportContentWeight)
        color = Color.BLACK
        textSize = settingsManager.storedReportContentSize.toFloat()
        typeface = Typeface.create(Typeface.MONOSPACE, style)
        isAntiAlias = true
        isFakeBoldText = fakeBold
    }

    private val reportContentBoldPaint = Paint().apply {
        // The bold content paint sits two weight steps above the regular content paint, capped at
        // 9 so the lookup stays inside the 1..9 table. Content weight 4 becomes 6 (BOLD); content
        // weight 8 becomes 10, then 9 (BOLD plus fake bold).
        val (style, fakeBold) = getTypefaceForWeight(minOf(settingsManager.storedReportContentWeight + 2, 9))
        color = Color.BLACK
        textSize = settingsManager.storedReportContentSize.toFloat()
        typeface = Typeface.create(Typeface.MONOSPACE, style)
        isAntiAlias = true
        isFakeBoldText = fakeBold
    }

    /**
     * Line heights are 1.3 times the configured font size, so a 10pt content size advances 13
     * units per line. They space the header and title text and the gaps after header blocks; body
     * rows use config.lineHeightNormal instead.
     */
    private val reportCompanyNameLineHeight = settingsManager.storedReportCompanyNameSize.toFloat() * 1.3f
    private val reportTitleLineHeight = settingsManager.storedReportTitleSize.toFloat() * 1.3f
    private val reportContentLineHeight = settingsManager.storedReportContentSize.toFloat() * 1.3f

    // Additional paints
    private val extraBoldPaint = Paint().apply {
        color = Color.BLACK
        textSize = config.textSizeHeader
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        isAntiAlias = true
        isFakeBoldText = true
    }

    private val sectionHeaderPaint = Paint().apply {
        color = Color.BLACK
        // Section headings default to 1.15 times the normal body size in bold.
        // applyReportSectionOverrides may replace both size and typeface at render time, so these
        // values are only the starting point.
        textSize = config.textSizeNormal * 1.15f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        isAntiAlias = true
    }

    private val largeTotalPaint = Paint().apply {
        color = Color.BLACK
        // Default for the big UKUPNO figure in the journal and customer-turnover reports: 1.2
        // times the title size, bold and fake bold. Size and weight can also be overridden from
        // settings on each render.
        textSize = config.textSizeTitle * 1.2f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        isAntiAlias = true
        isFakeBoldText = true
    }

    // Line paints
    private val dashedLinePaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
        // Dash pattern of 4 on, 4 off. Dashed rules separate most sections, and drawDashedLine
        // advances y by 4 after drawing one.
        pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
    }

    private val solidLinePaint = Paint().apply {
        color = Color.BLACK
        // Two-unit stroke used both for single solid rules and for the pair of strokes drawn by
        // drawDoubleLine.
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }

    private val dottedLinePaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
        // Finer 2 on, 2 off pattern that separates individual journal entries;
        // drawDottedLineSection advances y only by 2.
        pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
    }

    // Journal entry paints
    private val journalPaint = Paint().apply {
        color = Color.BLACK
        // Journal rows use the small size enlarged 1.15 times. The bold variant below shares this
        // size, so the invoice number and the total can sit on one baseline.
        textSize = config.textSizeSmall * 1.15f
        typeface = Typeface.MONOSPACE
        isAntiAlias = true
    }

    private val journalBoldPaint = Paint().apply {
        color = Color.BLACK
        textSize = config.textSizeSmall * 1.15f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        isAntiAlias = true
    }

    private val codePaint = Paint().apply {
        color = Color.BLACK
        // Used for long fiscal codes and operator lines; drawWrappedText breaks the codes across
        // rows at the content width.
        textSize = config.textSizeSmall * 1.1f
        typeface = Typeface.MONOSPACE
        isAntiAlias = true
    }

    /**
     * Map weight (1-9) to Typeface style and fakeBold flag.
     */
    private fun getTypefaceForWeight(weight: Int): Pair<Int, Boolean> = when (weight) {
        // Weights map in bands: 1 to 4 give plain, 5 gives plain with synthetic bold, 6 and 7 give
        // real bold, and 8 and 9 give bold plus synthetic bold. Anything outside 1..9, including 0
        // or negatives, falls back to plain.
        1, 2, 3, 4 -> Pair(Typeface.NORMAL, false)
        5 -> Pair(Typeface.NORMAL, true)
        6, 7 -> Pair(Typeface.BOLD, false)
        8, 9 -> Pair(Typeface.BOLD, true)
        else -> Pair(Typeface.NORMAL, false)
    }

    private fun buildBusinessUnitPaint(): Paint {
        val size = settingsManager.storedReportBusinessUnitSize
        val weight = settingsManager.storedReportBusinessUnitWeight
        // Built fresh on every call rather than cached, so the current business-unit size and
        // weight settings apply each time the header is drawn.
        Log.d(TAG, "buildBusinessUnitPaint: size=${size}pt weight=$weight")
        val (style, fakeBold) = getTypefaceForWeight(weight)
        return Paint().apply {
            color = Color.BLACK
            textSize = size.toFloat()
            typeface = Typeface.create(Typeface.MONOSPACE, style)
            isAntiAlias = true
            isFakeBoldText = fakeBold
        }
    }

    private fun buildReportAddressPaint(): Paint {
        val sizeOverride = settingsManager.storedReportAddressSize
        val weightOverride = settingsManager.storedReportAddressWeight
        // When neither address override is set, the shared content paint is returned as is, so
        // addresses look like body text. If only one override is set, the other falls back to the
        // content setting: a size override of 9 with no weight override and content weight 6
        // yields a 9pt BOLD paint.
        if (sizeOverride == null && weightOverride == null) {
            return reportContentPaint
        }
        val size = sizeOverride ?: settingsManager.storedReportContentSize
        val weight = weightOverride ?: settingsManager.storedReportContentWeight
        val (style, fakeBold) = getTypefaceForWeight(weight)
        return Paint().apply {
            color = Color.BLACK
            textSize = size.toFloat()
            typeface = Typeface.create(Typeface.MONOSPACE, style)
            isAntiAlias = true
            isFakeBoldText = fakeBold
        }
    }

    private fun applyReportSectionOverrides() {
        // Each override is applied only when its setting is non-null; a null leaves whatever the
        // paint already holds. Section headers switch to bold at weight 5 or more. The large total
        // becomes bold from weight 5 and also gets synthetic bold from 7, so weight 6 gives bold
        // without fake bold and weight 4 gives plain.
        settingsManager.storedReportSectionHeaderSize?.let { sectionHeaderPaint.textSize = it.toFloat() }
        settingsManager.storedReportSectionHeaderWeight?.let { w ->
            sectionHeaderPaint.typeface = if (w >= 5) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                          else Typeface.MONOSPACE
        }
        settingsManager.storedReportLargeTotalSize?.let { largeTotalPaint.textSize = it.toFloat() }
        settingsManager.storedReportLargeTotalWeight?.let { w ->
            largeTotalPaint.typeface = if (w >= 5) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                                       else Typeface.MONOSPACE
            largeTotalPaint.isFakeBoldText = w >= 7
        }
    }

    /**
     * Async verzija generatePdf koja prvo fetcha logo.
     */
    suspend fun generatePdfAsync(filename: String): File {
        // The logo step runs before generatePdf, so whatever it prepares exists before drawing
        // starts. Both run on the IO dispatcher, which keeps the work off the calling coroutine's
        // thread.
        return withContext(Dispatchers.IO) {
            fetchLogoIfNeeded()
            generatePdf(filename)
        }
    }

    /**
     * Logo se za izvjestaje ne preuzima.
     */
    private suspend fun fetchLogoIfNeeded() {
        // Returns immediately when there is no repository. With a repository it only logs, so
        // cachedLogoBitmap keeps its current value.
        if (logoRepository == null) {
            return
        }

        // Logo nije dio odgovora za izvjestaje, pa se preskace.
        Log.d(TAG, "Logo fetching skipped for reports (not included in report response)")
    }

    /**
     * Both overrides route to the same drawing pass. The variant that reports height returns the
     * final y, which includes the top margin and every section drawn.
     */
    override fun drawContent(canvas: Canvas) {
        drawContentInternal(canvas)
    }

    override fun drawContentAndReturnHeight(canvas: Canvas): Float {
        return drawContentInternal(canvas)
    }

    private fun drawContentInternal(canvas: Canvas): Float {
        // Drawing starts at the top margin, and the section overrides are applied before any
        // header text so headings use current settings. The when over reportType is used as a
        // value and has no else branch, so a new ReportType constant will not compile until a body
        // is chosen here; getReportTitle has the same requirement.
        var y = config.margin.toFloat()

        // Apply user-configured section overrides
        applyReportSectionOverrides()

        // 1. Header
        y = drawHeaderSection(canvas, y)

        // 2. Report Title
        y = drawReportTitleSection(canvas, y)

        // 3. Content based on report type
        y = when (reportType) {
            ReportType.BALANCE_SNAPSHOT,
            ReportType.DAILY,
            ReportType.PERIODIC -> drawFiscalReportContent(canvas, y)

            ReportType.ELECTRONIC_JOURNAL,
            ReportType.OFFLINE_JOURNAL,
            ReportType.CORRECTIVE_JOURNAL -> drawJournalReportContent(canvas, y)

            ReportType.CUSTOMER_TURNOVER -> drawCustomerTurnoverContent(canvas, y)

            ReportType.EMPLOYEE_TURNOVER -> drawEmployeeTurnoverContent(canvas, y)

            ReportType.SALES_BY_PRODUCTS -> drawSalesByProductsContent(canvas, y)

            ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> drawSalesByProductsByCashierContent(canvas, y)
        }

        // 4. Footer
        y = drawFooterSection(canvas, y)

        return y
    }

    // ============ Header Section ============

    private fun drawHeaderSection(canvas: Canvas, startY: Float): Float {
        // Stacks optional header lines, each drawn only when its data is present: logo,
        // upper-cased company name, company address, business unit, business-unit address, PIB and
        // ENU. Wrapped lines return the y after their last row, and one content line height is
        // added after each block. ENU comes from the POS terminal's fiscalCode and falls back to
        // the business unit's enuCode only when the terminal value is null. The first let's lambda
        // ends in an assignment and so yields Unit, which means the elvis never fires after a
        // terminal code has been drawn.
        var y = startY

        // Logo (ako postoji)
        cachedLogoBitmap?.let { logo ->
            val scaledLogo = scaleLogo(logo, MAX_LOGO_HEIGHT)
            // Horizontal centring uses integer division on the page and bitmap widths, so an odd
            // width places the logo at most one unit left of centre. The destination Rect uses the
            // scaled size, so the bitmap is drawn without further stretching.
            val logoX = (config.pageWidth / 2) - (scaledLogo.width / 2)
            canvas.drawBitmap(scaledLogo, null, Rect(logoX, y.toInt(), logoX + scaledLogo.width, y.toInt() + scaledLogo.height), null)
            y += scaledLogo.height + 16f
        }

        // Company name
        reportData.company?.name?.let { name ->
            if (cachedLogoBitmap == null) y += reportCompanyNamePaint.textSize
            // Text is drawn at its baseline. Without a logo, y is first moved down by the name's
            // text size so the glyphs stay below the margin. The name is upper-cased and wrapped
            // using the company-name line height.
            y = drawCenteredTextWrapped(canvas, name.uppercase(), y, reportCompanyNamePaint, reportCompanyNameLineHeight) + reportContentLineHeight
        }

        // Company address
        run {
            // Address and city are joined with a comma and nulls are skipped. When both are null
            // the result is empty, and nothing is drawn and no spacing is added. Only nulls are
            // dropped, so an empty-string address with a city still yields a leading comma.
            val addrPaint = buildReportAddressPaint()
            val addrLineH = addrPaint.textSize * 1.3f
            val addr = listOfNotNull(reportData.company?.address, reportData.company?.city).joinToString(", ")
            if (addr.isNotEmpty()) y = drawCenteredTextWrapped(canvas, addr, y, addrPaint, addrLineH) + reportContentLineHeight
        }

        // Business unit
        reportData.businessUnit?.name?.let { name ->
            y = drawCenteredTextWrapped(canvas, name, y, buildBusinessUnitPaint(),
                settingsManager.storedReportBusinessUnitSize.toFloat() * 1.3f) + reportContentLineHeight
        }

        // Business unit address
        run {
            // Same joining rule as the company address, applied to the business unit. The paint is
            // rebuilt here so both address blocks share the same override logic.
            val addrPaint = buildReportAddressPaint()
            val addrLineH = addrPaint.textSize * 1.3f
            val addr = listOfNotNull(reportData.businessUnit?.address, reportData.businessUnit?.city).joinToString(", ")
            if (addr.isNotEmpty()) y = drawCenteredTextWrapped(canvas, addr, y, addrPaint, addrLineH) + reportContentLineHeight
        }

        // PIB (from company level)
        reportData.company?.pib?.let { pib ->
            y = drawCenteredText(canvas, "PIB: $pib", y, reportContentBoldPaint) + reportContentLineHeight
        }

        // ENU (from POS terminal device, or business unit)
        reportData.posTerminal?.fiscalCode?.let { enu ->
            y = drawCenteredText(canvas, "ENU: $enu", y, reportContentBoldPaint) + reportContentLineHeight
        } ?: reportData.businessUnit?.enuCode?.let { enu ->
            y = drawCenteredText(canvas, "ENU: $enu", y, reportContentBoldPaint) + reportContentLineHeight
        }

        return y
    }

    // ============ Report Title Section ============

    private fun drawReportTitleSection(canvas: Canvas, startY: Float): Float {
        // The title block is a dashed rule, the wrapped title for reportType, optional Od and Do
        // period lines, an offline notice and a customer name, with an 8-unit gap at each end.
        var y = startY

        // Dashed line
        y = drawDashedLine(canvas, y)
        y += 8f

        // Report title
        val title = getReportTitle()
        y = drawCenteredTextWrapped(canvas, title, y, reportTitlePaint, reportTitleLineHeight)
        y += reportTitleLineHeight

        // Period info
        reportData.period?.let { period ->
            val dateFormat = SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale("sr", "ME")).apply { timeZone = settingsManager.appTimeZone }

            // Period bounds are passed to Date as epoch milliseconds and formatted in the app time
            // zone with the sr-ME locale. For BALANCE_SNAPSHOT the Do line shows the moment of
            // rendering instead of period.end, but only when period.end is non-null; a missing end
            // drops the line for every report type.
            period.begin?.let { begin ->
                drawCenteredText(canvas, "Od: ${dateFormat.format(Date(begin))}", y, reportContentPaint)
                y += reportContentLineHeight
            }
            period.end?.let { end ->
                val endStr = if (reportType == ReportType.BALANCE_SNAPSHOT) {
                    dateFormat.format(Date())
                } else {
                    dateFormat.format(Date(end))
                }
                drawCenteredText(canvas, "Do: $endStr", y, reportContentPaint)
                y += reportContentLineHeight
            }
        }

        // OFFLINE built label
        if (reportData.builtOnDevice) {
            // Shown whenever the data was built on the device. The sentence is wrapped and centred
            // at the content width because it is longer than one receipt line.
            y = drawWrappedCenteredText(canvas, "Napravljen bez veze sa serverom, od podataka sa ovog uređaja", y, reportContentPaint, lineHeight = reportContentLineHeight)
        }

        // Contact name
        reportData.contactName?.let { name ->
            drawCenteredText(canvas, "Kupac: $name", y, reportContentBoldPaint)
            y += reportContentLineHeight
        }

        y += 8f

        return y
    }

    // ============ Fiscal Report Content ============

    private fun drawFiscalReportContent(canvas: Canvas, startY: Float): Float {
        // Offline-built reports show only the sections whose data exists, while server-built
        // reports show every section and print zeros for missing data. For example, an offline
        // report carrying only cashPayments prints the totals, any VAT rates and the cash section,
        // and skips ranges, corrections, orders, non-cash payments, withdrawals and the cash
        // calculation. The totals and VAT blocks are never gated by isOffline.
        var y = startY
        val isOffline = reportData.builtOnDevice

        // ===== UKUPNO OSNOVICA/POREZ/PROMET =====
        y = drawDashedLine(canvas, y)
        y += 8f
        y = drawWrappedCenteredText(canvas, "UKUPNO OSNOVICA/POREZ/PROMET", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

        // Turnover is the emphasized row. The two discount rows appear only when their values are
        // non-null, so a zero discount still prints as 0.00.
        reportData.totals?.let { totals ->
            y = drawLabelValue(canvas, "UK. OSNOVICA:", formatCurrency(totals.base), y)
            y = drawLabelValue(canvas, "UK. POREZ:", formatCurrency(totals.tax), y)
            y = drawLabelValue(canvas, "UK. PROMET:", formatCurrency(totals.turnover), y, boldPaint)
            if (totals.articleDiscount != null) {
                y = drawLabelValue(canvas, "UK. POPUST ART:", formatCurrency(totals.articleDiscount), y)
            }
            if (totals.serviceDiscount != null) {
                y = drawLabelValue(canvas, "UK. POPUST USL:", formatCurrency(totals.serviceDiscount), y)
            }
        }

        // Rates are matched case-insensitively against oslobodjeno, which prints a single turnover
        // row. Every other rate prints a bold heading with the rate followed by indented base, tax
        // and turnover rows.
        reportData.vatBreakdown?.let { breakdown ->
            if (breakdown.isNotEmpty()) {
                y = drawDashedLine(canvas, y)
                y += 8f
                drawCenteredText(canvas, "PDV PO STOPAMA", y, sectionHeaderPaint)
                y += config.lineHeightNormal
                breakdown.forEach { item ->
                    if (item.rate.lowercase() == "oslobodjeno") {
                        y = drawLabelValue(canvas, "Oslobođeno:", formatCurrency(item.turnover), y)
                    } else {
                        canvas.drawText("PDV ${item.rate}%", config.margin.toFloat(), y, boldPaint)
                        y += config.lineHeightNormal
                        y = drawLabelValue(canvas, "  Osnovica:", formatCurrency(item.base), y, normalPaint, smallPaint)
                        y = drawLabelValue(canvas, "  Iznos poreza:", formatCurrency(item.tax), y, normalPaint, smallPaint)
                        y = drawLabelValue(canvas, "  Promet:", formatCurrency(item.turnover), y, normalPaint, smallPaint)
                    }
                }
            }
        }

        // ===== FISKALNI RACUNI I DANI =====
        if (!isOffline || reportData.fiscalInvoiceRange != null || reportData.fiscalDayRange != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "FISKALNI RAČUNI I DANI", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            // Null range ends print as 0, so a range from 15 with a null end renders as 15-0.
            reportData.fiscalInvoiceRange?.let { range ->
                y = drawLabelValue(canvas, "FISK. RAČ. (OD-DO Br.)", "${range.from ?: 0}-${range.to ?: 0}", y)
            }
            reportData.fiscalDayRange?.let { range ->
                y = drawLabelValue(canvas, "FISK. DANI (OD-DO Br.)", "${range.from ?: 0}-${range.to ?: 0}", y)
            }
        }

        // ===== RACUNI SA KOREKCIJOM =====
        if (!isOffline || reportData.correctiveInvoices != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "RAČUNI SA KOREKCIJOM", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            // The corrective, offline and order invoice blocks share one shape. With data, the
            // count always prints, while tax and revenue print only when non-null. Without data,
            // which is reachable only for reports not built offline, all three rows print as
            // zeros.
            val ci = reportData.correctiveInvoices
            if (ci != null) {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", ci.count.toString(), y)
                ci.tax?.let { y = drawLabelValue(canvas, "UK. POREZ:", formatCurrency(it), y) }
                ci.revenue?.let { y = drawLabelValue(canvas, "UK. PROMET:", formatCurrency(it), y) }
            } else {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", "0", y)
                y = drawLabelValue(canvas, "UK. POREZ:", "0.00", y)
                y = drawLabelValue(canvas, "UK. PROMET:", "0.00", y)
            }
        }

        // ===== RACUNI U OFFLINE REZIMU =====
        if (!isOffline || reportData.offlineInvoices != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "RAČUNI U OFFLINE REŽIMU", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            val oi = reportData.offlineInvoices
            if (oi != null) {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", oi.count.toString(), y)
                oi.tax?.let { y = drawLabelValue(canvas, "UK. POREZ:", formatCurrency(it), y) }
                oi.revenue?.let { y = drawLabelValue(canvas, "UK. PROMET:", formatCurrency(it), y) }
            } else {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", "0", y)
                y = drawLabelValue(canvas, "UK. POREZ:", "0.00", y)
                y = drawLabelValue(canvas, "UK. PROMET:", "0.00", y)
            }
        }

        // ===== RACUNI ORDER =====
        if (!isOffline || reportData.orderInvoices != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            // Unlike its neighbouring headings, this one is drawn as a single centred line and
            // advanced by one normal line height, without wrapping.
            drawCenteredText(canvas, "RAČUNI ORDER", y, sectionHeaderPaint)
            y += config.lineHeightNormal

            val oi = reportData.orderInvoices
            if (oi != null) {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", oi.count.toString(), y)
                oi.tax?.let { y = drawLabelValue(canvas, "UK. POREZ:", formatCurrency(it), y) }
                oi.revenue?.let { y = drawLabelValue(canvas, "UK. PROMET:", formatCurrency(it), y) }
            } else {
                y = drawLabelValue(canvas, "UK. BROJ RAČUNA:", "0", y)
                y = drawLabelValue(canvas, "UK. POREZ:", "0.00", y)
                y = drawLabelValue(canvas, "UK. PROMET:", "0.00", y)
            }
        }

        // ===== PROMET EVIDENTIRAN U GOTOVINI =====
        if (!isOffline || reportData.cashPayments != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "PROMET EVIDENTIRAN U GOTOVINI", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            // Labels come from pmLabel, and each null amount prints as 0.00. The let's lambda ends
            // in an assignment and so yields Unit, meaning the zero-filled run block is reached
            // only when cashPayments itself is null.
            reportData.cashPayments?.let { cp ->
                y = drawLabelValue(canvas, pmLabel("BANKNOTE"), formatCurrency(cp.banknote ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("CARD"), formatCurrency(cp.card ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("ORDER"), formatCurrency(cp.order ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("OTHER-CASH"), formatCurrency(cp.otherCash ?: BigDecimal.ZERO), y)
            } ?: run {
                y = drawLabelValue(canvas, pmLabel("BANKNOTE"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("CARD"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("ORDER"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("OTHER-CASH"), "0.00", y)
            }
        }

        // ===== PROMET EVIDENTIRAN U BEZGOTOVINI =====
        if (!isOffline || reportData.nonCashPayments != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "PROMET EVIDENTIRAN U BEZGOTOVINI", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            // Same pattern for the eight non-cash methods. The FACTORING label reads the faktoring
            // field, and ORDER appears here as well as in the cash block above.
            reportData.nonCashPayments?.let { ncp ->
                y = drawLabelValue(canvas, pmLabel("BUSINESSCARD"), formatCurrency(ncp.businessCard ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("SVOUCHER"), formatCurrency(ncp.svoucher ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("COMPANY"), formatCurrency(ncp.company ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("ORDER"), formatCurrency(ncp.order ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("ADVANCE"), formatCurrency(ncp.advance ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("ACCOUNT"), formatCurrency(ncp.account ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("FACTORING"), formatCurrency(ncp.faktoring ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, pmLabel("OTHER"), formatCurrency(ncp.other ?: BigDecimal.ZERO), y)
            } ?: run {
                y = drawLabelValue(canvas, pmLabel("BUSINESSCARD"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("SVOUCHER"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("COMPANY"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("ORDER"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("ADVANCE"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("ACCOUNT"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("FACTORING"), "0.00", y)
                y = drawLabelValue(canvas, pmLabel("OTHER"), "0.00", y)
            }
        }

        // ===== UKUPAN IZNOS POVUCENOG NOVCA =====
        if (!isOffline || reportData.withdrawalTotal != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "UKUPAN IZNOS POVUČENOG NOVCA IZ ENU", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal
            // A missing withdrawal total prints as 0.00 through formatCurrency.
            y = drawLabelValue(canvas, "WITHDRAW:", formatCurrency(reportData.withdrawalTotal ?: BigDecimal.ZERO), y)
        }

        // ===== KALKULACIJA GOTOVINE =====
        if (!isOffline || reportData.cashCalculation != null) {
            y = drawDashedLine(canvas, y)
            y += 8f
            y = drawWrappedCenteredText(canvas, "KALKULACIJA GOTOVINE", y, sectionHeaderPaint) - config.lineHeightNormal + config.lineHeightNormal

            // Lists deposit, total revenue, non-cash and cash revenue, withdrawals, and finally
            // the cash held in the ENU in bold. Every value is printed as supplied, with nulls
            // shown as 0.00; nothing is recomputed here.
            reportData.cashCalculation?.let { cc ->
                y = drawLabelValue(canvas, "GOT. DEPOZIT:", formatCurrency(cc.deposit ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, "UK. PROMET:", formatCurrency(cc.totalRevenue ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, "NON-CASH PROMET:", formatCurrency(cc.nonCashRevenue ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, "CASH PROMET:", formatCurrency(cc.cashRevenue ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, "UK. WITHDRAW:", formatCurrency(cc.withdrawal ?: BigDecimal.ZERO), y)
                y = drawLabelValue(canvas, "GOTOVINA U ENU:", formatCurrency(cc.cashInDrawer ?: BigDecimal.ZERO), y, boldPaint)
            } ?: run {
                y = drawLabelValue(canvas, "GOT. DEPOZIT:", "0.00", y)
                y = drawLabelValue(canvas, "UK. PROMET:", "0.00", y)
                y = drawLabelValue(canvas, "NON-CASH PROMET:", "0.00", y)
                y = drawLabelValue(canvas, "CASH PROMET:", "0.00", y)
                y = drawLabelValue(canvas, "UK. WITHDRAW:", "0.00", y)
                y = drawLabelValue(canvas, "GOTOVINA U ENU:", "0.00", y, boldPaint)
            }
        }

        // Extra gap before the footer's dashed rule.
        y += 16f

        return y
    }

    // ============ Journal Report Content ============

    private fun drawJournalReportContent(canvas: Canvas, startY: Float): Float {
        // The journal body is a summary box between two solid rules, then VAT per rate, daily
        // subtotals and the detailed entry list. Each of the last three is drawn only when
        // non-empty.
        var y = startY

        // Summary Section
        y = drawSolidLine(canvas, y)
        y += 12f

        // The large total is drawn at y, and y then moves by the title line height plus 4 to clear
        // the bigger font. A null summary skips the box contents, but both solid rules are still
        // drawn.
        reportData.summary?.let { summary ->
            // Total turnover - large
            drawCenteredText(canvas, "UKUPNO: ${formatCurrency(summary.totalTurnover ?: BigDecimal.ZERO)} €", y, largeTotalPaint)
            y += config.lineHeightTitle + 4

            // Base and tax
            summary.totalBase?.let { y = drawLabelValue(canvas, "Osnovica:", "${formatCurrency(it)} €", y) }
            summary.totalTax?.let { y = drawLabelValue(canvas, "PDV:", "${formatCurrency(it)} €", y) }
            summary.totalInvoices?.let { y = drawLabelValue(canvas, "Broj računa:", "$it", y, boldPaint) }
        }

        y = drawSolidLine(canvas, y + 4)
        y += 12f

        // Tax breakdown
        reportData.summary?.taxBreakdown?.let { breakdown ->
            if (breakdown.isNotEmpty()) {
                y = drawDashedLine(canvas, y)
                y += 8f
                drawCenteredText(canvas, "PDV PO STOPAMA", y, sectionHeaderPaint)
                y += config.lineHeightNormal

                breakdown.forEach { tax ->
                    y = drawLabelValue(canvas, "Stopa ${tax.rate}%:", "${formatCurrency(tax.turnover)} €", y, boldPaint)
                    y = drawLabelValue(canvas, "  Osnovica:", "${formatCurrency(tax.base)} €", y, smallPaint, smallPaint)
                    y = drawLabelValue(canvas, "  PDV:", "${formatCurrency(tax.amount)} €", y, smallPaint, smallPaint)
                }
            }
        }

        // Daily subtotals
        reportData.dailySubtotals?.let { subtotals ->
            if (subtotals.isNotEmpty()) {
                y = drawDashedLine(canvas, y)
                y += 8f
                drawCenteredText(canvas, "DNEVNI ZBIR", y, sectionHeaderPaint)
                y += config.lineHeightNormal

                // Each day prints a bold date-and-turnover row, then one small detail line
                // indented 8 units with the invoice count, base and tax. Null values show as 0 and
                // 0.00, and formatDateOnly turns an ISO date into dd.MM.yyyy.
                subtotals.forEach { day ->
                    val dateStr = formatDateOnly(day.date)
                    y = drawLabelValue(canvas, "$dateStr:", "${formatCurrency(day.turnover ?: BigDecimal.ZERO)} €", y, boldPaint)
                    canvas.drawText(
                        "${day.invoiceCount ?: 0} računa • Osn: ${formatCurrency(day.base ?: BigDecimal.ZERO)} € • PDV: ${formatCurrency(day.tax ?: BigDecimal.ZERO)} €",
                        config.margin.toFloat() + 8, y, smallPaint
                    )
                    y += config.lineHeightSmall
                }
            }
        }

        // Entries (detailed list)
        reportData.entries?.let { entries ->
            if (entries.isNotEmpty()) {
                y = drawDashedLine(canvas, y)
                y += 8f
                // The heading's count includes every entry, even those whose type or payload
                // produce no drawing.
                drawCenteredText(canvas, "DETALJNA LISTA (${entries.size} stavki)", y, sectionHeaderPaint)
                y += config.lineHeightNormal

                entries.forEach { entry ->
                    y = drawJournalEntry(canvas, y, entry)
                }
            }
        }

        // Empty state
        if (reportData.entries.isNullOrEmpty()) {
            // The empty notice depends only on entries. It appears when entries are null or empty,
            // even if the summary and subtotals above were printed.
            y += 16
            drawCenteredText(canvas, "Nema podataka za prikaz u ovom periodu.", y, normalPaint)
            y += config.lineHeightNormal
        }

        y += 16f

        return y
    }

    private fun drawJournalEntry(canvas: Canvas, startY: Float, entry: JournalEntry): Float {
        var y = startY

        // Dispatches on the raw entryType string. INVOICE needs an invoice payload, and DEPOSIT or
        // WITHDRAWAL need a deposit payload. Any other type, or a missing payload, draws nothing
        // and returns startY unchanged.
        when (entry.entryType) {
            "INVOICE" -> entry.invoice?.let { invoice ->
                y = drawJournalInvoiceEntry(canvas, y, invoice)
            }
            "DEPOSIT", "WITHDRAWAL" -> entry.deposit?.let { deposit ->
                y = drawJournalDepositEntry(canvas, y, deposit)
            }
        }

        return y
    }

    private fun drawJournalInvoiceEntry(canvas: Canvas, startY: Float, invoice: JournalInvoice): Float {
        var y = startY
        // Each invoice opens with a dotted rule. It then shows a row with the number and total, a
        // row with the issue time and invoice type, one row per line item, the IKOF and JIKR
        // codes, and the operator.
        y = drawDottedLineSection(canvas, y)
        y += 8

        val pageWidth = config.pageWidth - config.margin.toFloat() * 2
        // Invoice number on left, total on right
        val total = formatCurrency(invoice.totalPrice ?: BigDecimal.ZERO) + " €"
        val totalWidth = journalBoldPaint.measureText(total)
        invoice.invoiceNumber?.let { number ->
            val numberWidth = journalBoldPaint.measureText(number)
            // Number and total share a row when both fit with a 4-unit gap. Otherwise the number
            // wraps inside the width left of the total, and the total is drawn on the last wrapped
            // row, one small line height above the returned y. Example: content width 200, total
            // 60 and number 150 give 214, which exceeds 200, so the number wraps within 136. When
            // invoiceNumber is null, neither the number nor the total is drawn.
            if (numberWidth + totalWidth + 4f <= pageWidth) {
                // Dovoljno mesta — crtaj u istoj liniji
                canvas.drawText(number, config.margin.toFloat(), y, journalBoldPaint)
                canvas.drawText(total, config.pageWidth - config.margin.toFloat() - totalWidth, y, journalBoldPaint)
                y += config.lineHeightSmall
            } else {
                // Broj duzi od slobodne sirine — wrap, total zavrsava u donjem redu
                y = drawWrappedText(canvas, number, config.margin.toFloat(), y, journalBoldPaint, pageWidth - totalWidth - 4f, config.lineHeightSmall)
                canvas.drawText(total, config.pageWidth - config.margin.toFloat() - totalWidth, y - config.lineHeightSmall, journalBoldPaint)
            }
        }

        // Date/time and invType on second line
        invoice.issueDateTime?.let { dateTime ->
            val localDateTime = formatDateTimeToLocal(dateTime)
            // Date and type share one baseline, with the date on the left and the translated type
            // right-aligned. y advances once even when both are null, which leaves a blank row.
            canvas.drawText(localDateTime, config.margin.toFloat(), y, journalPaint)
        }
        invoice.invType?.let { invType ->
            val typeStr = getInvTypeLabel(invType)
            val typeWidth = journalPaint.measureText(typeStr)
            canvas.drawText(typeStr, config.pageWidth - config.margin.toFloat() - typeWidth, y, journalPaint)
        }
        y += config.lineHeightSmall

        // Line items — specifikacija sa imenima artikala (kolona)
        invoice.lineItems?.forEach { item ->
            val qty = (item.quantity ?: BigDecimal.ONE).setScale(0, RoundingMode.HALF_UP).toString()
            val itemTotal = formatCurrency(item.total ?: BigDecimal.ZERO)
            val itemName = item.name ?: ""

            val qtyWidth = journalPaint.measureText("${qty}x ")
            val totalWidth = journalPaint.measureText(itemTotal)
            val nameWidth = pageWidth - qtyWidth - totalWidth - 8f
            val displayName = truncateToFit(itemName, journalPaint, nameWidth)

            canvas.drawText("${qty}x ", config.margin.toFloat() + 4, y, journalPaint)
            canvas.drawText(displayName, config.margin.toFloat() + 4 + qtyWidth, y, journalPaint)
            canvas.drawText(itemTotal, config.pageWidth - config.margin.toFloat() - totalWidth, y, journalPaint)
            y += config.lineHeightSmall
        }

        y += 1

        // IKOF
        invoice.ikof?.let { ikof ->
            val ikofText = "IKOF: $ikof"
            // Fiscal codes are wrapped at the full content width in the code paint, because they
            // can be longer than one row.
            y = drawWrappedText(canvas, ikofText, config.margin.toFloat(), y, codePaint, pageWidth, config.lineHeightSmall)
        }

        // JIKR
        invoice.jikr?.let { jikr ->
            val jikrText = "JIKR: $jikr"
            y = drawWrappedText(canvas, jikrText, config.margin.toFloat(), y, codePaint, pageWidth, config.lineHeightSmall)
        } ?: run {
            // The offline marker prints only when jikr is null and isOffline is exactly true; a
            // null isOffline prints nothing.
            if (invoice.isOffline == true) {
                canvas.drawText("OFFLINE - bez JIKR", config.margin.toFloat(), y, journalBoldPaint)
                y += config.lineHeightSmall
            }
        }

        // Operator
        invoice.operatorCode?.let { operator ->
            canvas.drawText("Operater: $operator", config.margin.toFloat(), y, codePaint)
            y += config.lineHeightSmall
        }

        y += 4
        return y
    }

    private fun drawJournalDepositEntry(canvas: Canvas, startY: Float, deposit: JournalDeposit): Float {
        var y = startY
        y = drawDottedLineSection(canvas, y)
        y += 8

        // Type label
        val typeLabel = if (deposit.type == "INITIAL") "DNEVNI DEPOZIT" else "DNEVNO PODIZANJE"
        // Only type INITIAL is labelled as a deposit. Any other type, including null, is labelled
        // as a withdrawal.
        canvas.drawText(typeLabel, config.margin.toFloat(), y, boldPaint)

        // Amount
        val prefix = if (deposit.type == "WITHDRAW") "-" else "+"
        // The minus sign is used only for the exact type WITHDRAW, and every other type gets a
        // plus. The sign and the label above are decided by separate string checks.
        val amountStr = "$prefix${formatCurrency(deposit.amount ?: BigDecimal.ZERO)} €"
        val amountWidth = boldPaint.measureText(amountStr)
        canvas.drawText(amountStr, config.pageWidth - config.margin.toFloat() - amountWidth, y, boldPaint)
        y += config.lineHeightNormal

        // Timestamp
        deposit.timestamp?.let { ts ->
            val localTs = formatDateTimeToLocal(ts)
            canvas.drawText(localTs, config.margin.toFloat(), y, smallPaint)
            y += config.lineHeightSmall
        }

        // Operator
        deposit.operatorCode?.let { operator ->
            canvas.drawText("Operater: $operator", config.margin.toFloat(), y, smallPaint)
            y += config.lineHeightSmall
        }

        // Note
        deposit.note?.let { note ->
            val noteText = "Napomena: $note"
            // The note wraps at the full content width in the small paint, advancing one small
            // line height per row.
            y = drawWrappedText(canvas, noteText, config.margin.toFloat(), y, smallPaint, config.pageWidth - config.margin.toFloat() * 2, config.lineHeightSmall)
        }

        y += 4
        return y
    }

    /**
     * Unknown invoice types print their raw code, so new values still appear.
     */
    private fun getInvTypeLabel(invType: String): String = when (invType) {
        "NORMAL" -> "Normalan"
        "ADVANCE" -> "Avansni"
        "COPY" -> "Kopija"
        "CORRECTIVE" -> "Korektivni"
        "CREDIT_NOTE" -> "Knjižno odobrenje"
        else -> invType
    }

    private fun formatDateOnly(dateStr: String?): String {
        // Accepts only ISO yyyy-MM-dd. Anything unparseable is printed as received, and null
        // prints as an empty string.
        if (dateStr == null) return ""
        return try {
            val date = LocalDate.parse(dateStr)
            date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy."))
        } catch (e: Exception) {
            dateStr
        }
    }

    // ============ Customer Turnover Content ============

    private fun drawCustomerTurnoverContent(canvas: Canvas, startY: Float): Float {
        // The customer report opens with a boxed total. It then shows invoice counts, optional
        // invoice-type and discount blocks, revenue by status, VAT, payment methods and the
        // invoice number range.
        var y = startY

        // Total box
        y = drawTotalBox(canvas, y, reportData.revenue?.total)

        // Order statistics
        y = drawDashedLine(canvas, y)
        y += 8f
        // The FAKTURE heading is always drawn; its rows appear only when orders is present.
        drawCenteredText(canvas, "FAKTURE", y, sectionHeaderPaint)
        y += config.lineHeightNormal

        reportData.orders?.let { orders ->
            y = drawLabelValue(canvas, "Ukupno faktura:", "${orders.total}", y)
            y = drawLabelValue(canvas, "Fiskalizovano:", "${orders.fiscalized}", y)
            y = drawLabelValue(canvas, "Na čekanju:", "${orders.pending}", y)
            y = drawLabelValue(canvas, "Stornirano:", "${orders.cancelled}", y)
        }

        // fiscalizationRate is printed as the string received, with no formatting.
        reportData.revenue?.fiscalizationRate?.let { rate ->
            y = drawLabelValue(canvas, "Stopa fiskalizacije:", rate, y, boldPaint)
        }

        // Invoice type breakdown
        reportData.invoiceTypeBreakdown?.let { breakdown ->
            y = drawDashedLine(canvas, y)
            y += 8f
            drawCenteredText(canvas, "TIPOVI FAKTURA", y, sectionHeaderPaint)
            y += config.lineHeightNormal

            breakdown.corrective?.let { corr ->
                y = drawLabelValue(canvas, "Korektivni:", "${corr.count}", y, boldPaint)
                y = drawLabelValue(canvas, "  Promet:", "${formatCurrency(corr.revenue)} €", y, smallPaint, smallPaint)
                y = drawLabelValue(canvas, "  PDV:", "${formatCurrency(corr.tax)} €", y, smallPaint, smallPaint)
            }
            breakdown.advance?.let { adv ->
                y = drawLabelValue(canvas, "Avansni:", "${adv.count}", y, boldPaint)
                y = drawLabelValue(canvas, "  Promet:", "${formatCurrency(adv.revenue)} €", y, smallPaint, smallPaint)
                y = drawLabelValue(canvas, "  PDV:", "${formatCurrency(adv.tax)} €", y, smallPaint, smallPaint)
            }
        }

        // Status and turnover
        y = drawDashedLine(canvas, y)
        y += 8f
        drawCenteredText(canvas, "PROMET", y, sectionHeaderPaint)
        y += config.lineHeightNormal

        reportData.revenue?.let { revenue ->
            y = drawLabelValue(canvas, "Fiskalizovan promet:", "${formatCurrency(revenue.fiscalized)} €", y)
            y = drawLabelValue(canvas, "Na čekanju:", "${formatCurrency(revenue.pending)} €", y)
            y = drawLabelValue(canvas, "Stornirano:", "${formatCurrency(revenue.cancelled)} €", y)
        }

        // Discount
        reportData.discount?.let { discount ->
            y = drawDashedLine(canvas, y)
            y += 8f
            drawCenteredText(canvas, "POPUSTI", y, sectionHeaderPaint)
            y += config.lineHeightNormal
            y = drawLabelValue(canvas, "Ukupno popusta:", "${formatCurrency(discount.total)} €", y, boldPaint)
            discount.cash?.let { y = drawLabelValue(canvas, "  Gotovinski:", "${formatCurrency(it)} €", y, smallPaint, smallPaint) }
            discount.nonCash?.let { y = drawLabelValue(canvas, "  Bezgotovinski:", "${formatCurrency(it)} €", y, smallPaint, smallPaint) }
        }

        // Tax
        y = drawDashedLine(canvas, y)
        y += 8f
        drawCenteredText(canvas, "PDV", y, sectionHeaderPaint)
        y += config.lineHeightNormal

        // The amount without tax is derived as revenue total minus tax total, with a null tax
        // counting as zero: 121.00 and 21.00 give 100.00. With a null revenue total the
        // subtraction yields null, and the row is skipped.
        val totalWithoutTax = reportData.revenue?.total?.subtract(reportData.tax?.total ?: BigDecimal.ZERO)
        totalWithoutTax?.let {
            y = drawLabelValue(canvas, "Ukupno bez PDV:", "${formatCurrency(it)} €", y)
        }
        reportData.tax?.let { tax ->
            y = drawLabelValue(canvas, "Ukupan PDV:", "${formatCurrency(tax.total)} €", y, boldPaint)
        }

        // Tax breakdown by rate
        reportData.taxBreakdown?.let { breakdown ->
            if (breakdown.isNotEmpty()) {
                y = drawDashedLine(canvas, y)
                y += 8f
                drawCenteredText(canvas, "PDV PO STOPAMA", y, sectionHeaderPaint)
                y += config.lineHeightNormal

                breakdown.forEach { tax ->
                    y = drawLabelValue(canvas, "Stopa ${tax.rate}%:", "${formatCurrency(tax.turnover)} €", y, boldPaint)
                    y = drawLabelValue(canvas, "  Osnovica:", "${formatCurrency(tax.base)} €", y, smallPaint, smallPaint)
                    y = drawLabelValue(canvas, "  PDV:", "${formatCurrency(tax.amount)} €", y, smallPaint, smallPaint)
                }
            }
        }

        // Payment breakdown
        reportData.paymentBreakdown?.let { breakdown ->
            y = drawPaymentBreakdownSection(canvas, y, breakdown)
        } ?: run {
            // Fallback to paymentCounts
            if (reportData.paymentCounts != null) {
                y = drawDashedLine(canvas, y)
                y += 8f
                drawCenteredText(canvas, "NAČINI PLAĆANJA", y, sectionHeaderPaint)
                y += config.lineHeightNormal
            }
        }

        // Invoice range
        reportData.invoiceRange?.let { range ->
            y = drawDashedLine(canvas, y)
            y += 8f
            drawCenteredText(canvas, "OPSEG RAČUNA", y, sectionHeaderPaint)
            y += config.lineHeightNormal
            // Only the second segment of each range end, split at each slash, is printed, so
            // A/15/B shows 15. A value without a slash prints whole.
            range.start?.let { y = drawLabelValue(canvas, "Prvi:", it.split("/").getOrNull(1) ?: it, y) }
            range.end?.let { y = drawLabelValue(canvas, "Poslednji:", it.split("/").getOrNull(1) ?: it, y) }
        }

        y += 8f

        return y
    }

    // ============ Employee Turnover Content ============

    private fun drawEmployeeTurnoverContent(canvas: Canvas, startY: Float): Float {
        var y = startY

        // Employee turnover draws a combined total first, then one breakdown per cashier. A null
        // or empty cashier list prints the no-data line instead.
        reportData.cashiers?.let { cashiers ->
            if (cashiers.isNotEmpty()) {
                // Total section
                val totalBreakdown = CashierPaymentBreakdown(
                    "Ukupno",
                    null,
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.gotovina ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.kartica ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.biznisKartica ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.virman ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.avans ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.narudzba ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.ostalaGotovina ?: BigDecimal.ZERO) },
                    cashiers.fold(BigDecimal.ZERO) { acc, b -> acc.add(b.ostalo ?: BigDecimal.ZERO) }
                )

                // The combined row is a CashierPaymentBreakdown built above by folding each
                // payment field across all cashiers, with nulls counted as zero; cashiers with
                // 10.00 and null cash give 10.00. Its constructor arguments are positional, so
                // their order must match the constructor's parameter order.
                drawCenteredText(canvas, "UKUPAN PROMET", y, sectionHeaderPaint)
                y += config.lineHeightNormal
                y = drawCashierBreakdown(canvas, y, totalBreakdown, isTotal = true)

                // Per-cashier breakdown
                cashiers.forEach { cashier ->
                    y = drawDashedLine(canvas, y + 4)
                    y += 4f
                    // A cashier without a userName is headed Nepoznat.
                    drawCenteredText(canvas, cashier.userName ?: "Nepoznat", y, sectionHeaderPaint)
                    y += config.lineHeightNormal
                    y = drawCashierBreakdown(canvas, y, cashier, isTotal = false)
                }
            } else {
                y = drawCenteredText(canvas, "Nema podataka za izabrani period", y, normalPaint)
            }
        } ?: run {
            y = drawCenteredText(canvas, "Nema podataka za izabrani period", y, normalPaint)
        }

        y += 8f
        return y
    }

    /**
     * Label text comes from PaymentMethodLabels for the given API type key, with a colon appended
     * for label-value rows.
     */
    private fun pmLabel(apiType: String): String {
        return "${PaymentMethodLabels.forApiType(apiType)}:"
    }

    private fun drawCashierBreakdown(canvas: Canvas, startY: Float, breakdown: CashierPaymentBreakdown, isTotal: Boolean): Float {
        var y = startY
        // The total row uses the bold paint for both label and value. All eight methods are always
        // printed, with missing amounts shown as 0.00, so every cashier block has the same length
        // and order.
        val paint = if (isTotal) boldPaint else normalPaint

        breakdown.let { b ->
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("BANKNOTE") + ":", "${formatCurrency(b.gotovina ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("CARD") + ":", "${formatCurrency(b.kartica ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("BUSINESSCARD") + ":", "${formatCurrency(b.biznisKartica ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("COMPANY") + ":", "${formatCurrency(b.virman ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("ADVANCE") + ":", "${formatCurrency(b.avans ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("ORDER") + ":", "${formatCurrency(b.narudzba ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("OTHER-CASH") + ":", "${formatCurrency(b.ostalaGotovina ?: BigDecimal.ZERO)}", y, paint, paint)
            y = drawLabelValue(canvas, PaymentMethodLabels.forApiType("OTHER") + ":", "${formatCurrency(b.ostalo ?: BigDecimal.ZERO)}", y, paint, paint)
        }

        return y
    }

    /**
     * Sekcija "NAČINI PLAĆANJA" koja koristi PaymentBreakdown tip.
     * Gotovina = banknote + card + otherCash
     * Bezgotovina = order + businessCard + svoucher + company + advance + account + factoring + other
     */
    private fun drawPaymentBreakdownSection(canvas: Canvas, startY: Float, breakdown: PaymentBreakdown): Float {
        // Cash covers banknote, card and other-cash, and every other method counts as non-cash.
        // Totals and counts sum only present entries: banknote with count 3 and 30.00 plus card
        // with count 2 and 20.00 give Gotovina (5) at 50.00 €. Sub-rows appear only for present
        // entries, so a method with a zero entry still shows while a missing one does not.
        var y = startY
        // The rule is drawn 8 units below startY so that this section stands apart from the block
        // above.
        y = drawDashedLine(canvas, y + 8f)
        y += 8f
        drawCenteredText(canvas, "NAČINI PLAĆANJA", y, sectionHeaderPaint)
        y += config.lineHeightNormal

        // Gotovinska plaćanja (sva 3 gotovinska tipa)
        val banknote = breakdown.banknote
        val card = breakdown.card
        val otherCash = breakdown.otherCash

        val cashTotal = (banknote?.total ?: BigDecimal.ZERO)
            .add(card?.total ?: BigDecimal.ZERO)
            .add(otherCash?.total ?: BigDecimal.ZERO)
        val cashTotalCount =
            (banknote?.count ?: 0) + (card?.count ?: 0) + (otherCash?.count ?: 0)

        y = drawLabelValue(canvas, "Gotovina ($cashTotalCount):", "${formatCurrency(cashTotal)} €", y, boldPaint)
        banknote?.let { y = drawLabelValue(canvas, "  Novčanice (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        card?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("CARD")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        otherCash?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("OTHER-CASH")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }

        // Bezgotovinska plaćanja (sva bezgotovinska osim BANKNOTE, CARD i OTHER-CASH)
        val order = breakdown.order
        val businessCard = breakdown.businessCard
        val svoucher = breakdown.svoucher
        val company = breakdown.company
        val advance = breakdown.advance
        val account = breakdown.account
        val factoring = breakdown.factoring
        val other = breakdown.other

        val nonCashTotal = (order?.total ?: BigDecimal.ZERO)
            .add(businessCard?.total ?: BigDecimal.ZERO)
            .add(svoucher?.total ?: BigDecimal.ZERO)
            .add(company?.total ?: BigDecimal.ZERO)
            .add(advance?.total ?: BigDecimal.ZERO)
            .add(account?.total ?: BigDecimal.ZERO)
            .add(factoring?.total ?: BigDecimal.ZERO)
            .add(other?.total ?: BigDecimal.ZERO)
        val nonCashTotalCount =
            (order?.count ?: 0) + (businessCard?.count ?: 0) + (svoucher?.count ?: 0) +
            (company?.count ?: 0) + (advance?.count ?: 0) + (account?.count ?: 0) +
            (factoring?.count ?: 0) + (other?.count ?: 0)

        // The non-cash heading is pushed 4 units lower to separate it from the cash sub-rows.
        y = drawLabelValue(canvas, "Bezgotovina ($nonCashTotalCount):", "${formatCurrency(nonCashTotal)} €", y + 4, boldPaint)

        // Detaljna razrada bezgotovinskih plaćanja
        order?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("ORDER")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        businessCard?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("BUSINESSCARD")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        svoucher?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("SVOUCHER")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        company?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("COMPANY")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        advance?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("ADVANCE")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        account?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("ACCOUNT")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        factoring?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("FACTORING")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }
        other?.let { y = drawLabelValue(canvas, "  ${PaymentMethodLabels.short("OTHER")} (${it.count}):", "${formatCurrency(it.total)} €", y, smallPaint, smallPaint) }

        return y
    }

    // ============ Sales By Products Content ============

    private fun drawSalesSectionBody(canvas: Canvas, section: CategorySection, startY: Float): Float {
        var y = startY
        val pageWidth = config.pageWidth - config.margin.toFloat() * 2
        // Kolone: sifra, naziv, kolicina; ukupno je poravnato desno
        val codeW = pageWidth * 0.22f
        val nameW = pageWidth * 0.38f
        val qtyW  = pageWidth * 0.15f

        val nameXS = config.margin.toFloat() + codeW + 2f
        val qtyXS  = nameXS + nameW + 2f

        // Header line
        canvas.drawText("Šifra", config.margin.toFloat(), y, smallPaint)
        canvas.drawText("Naziv", nameXS, y, smallPaint)
        canvas.drawText("Kol.",  qtyXS + qtyW - smallPaint.measureText("Kol."), y, smallPaint)
        canvas.drawText("Ukupno", config.pageWidth - config.margin.toFloat() - smallPaint.measureText("Ukupno"), y, smallPaint)
        y += config.lineHeightSmall

        // Dashed separator under header
        y = drawDashedLine(canvas, y)
        y += 4f

        // Local helper that writes into the enclosing y, so rows continue where the header or
        // category label left off. Code and name wrap in their columns, while quantity and total
        // print only on the first row. Each item takes as many lines as the taller of its two
        // wrapped cells, and quantities keep two decimals.
        fun drawRows(cw: Float, nw: Float, cx: Float, nx: Float, qx: Float, qw: Float, items: List<ProductSalesItem>?) {
            items?.forEach { prod ->
                val code  = prod.productCode ?: "-"
                val name  = prod.productName ?: "N/A"
                val qty   = prod.quantity?.setScale(2, RoundingMode.HALF_UP)?.toString() ?: "0.00"
                val total = formatCurrency(prod.total ?: BigDecimal.ZERO)

                val codeLines = wrapText(code, smallPaint, cw - 2f)
                val nameLines = wrapText(name, smallPaint, nw - 2f)
                val maxLines  = maxOf(codeLines.size, nameLines.size)

                // An empty code or name yields no wrapped lines, which leaves that cell blank.
                if (codeLines.isNotEmpty()) canvas.drawText(codeLines[0], cx, y, smallPaint)
                if (nameLines.isNotEmpty()) canvas.drawText(nameLines[0], nx, y, smallPaint)
                canvas.drawText(qty,   qx + qw - smallPaint.measureText(qty), y, smallPaint)
                canvas.drawText(total, config.pageWidth - config.margin.toFloat() - smallPaint.measureText(total), y, smallPaint)
                y += config.lineHeightSmall

                for (i in 1 until maxLines) {
                    if (i < codeLines.size) canvas.drawText(codeLines[i], cx, y, smallPaint)
                    if (i < nameLines.size) canvas.drawText(nameLines[i], nx, y, smallPaint)
                    y += config.lineHeightSmall
                }
            }
        }

        // An empty category breakdown prints the section's items as one flat list. Otherwise each
        // category gets a bold name, its rows and a small subtotal, with a dashed rule between
        // categories but not before the first.
        val breakdown = section.getCategoryBreakdown()
        if (breakdown.isEmpty()) {
            drawRows(codeW, nameW, config.margin.toFloat(), nameXS, qtyXS, qtyW, section.items)
        } else {
            breakdown.forEachIndexed { i, bd ->
                if (i > 0) { y = drawDashedLine(canvas, y + 2); y += 4f }
                canvas.drawText(bd.categoryName ?: "Bez kategorije", config.margin.toFloat(), y, boldPaint)
                y += config.lineHeightSmall
                drawRows(codeW, nameW, config.margin.toFloat(), nameXS, qtyXS, qtyW, bd.items)
                // A null category name falls back to Bez kategorije both in the label above and in
                // the subtotal text.
                val subL = "Ukupno ${bd.categoryName ?: "Bez kategorije"}:"
                val subV = "${formatCurrency(bd.subtotalAmount ?: BigDecimal.ZERO)} €"
                y = drawLabelValue(canvas, subL, subV, y, smallPaint, smallPaint)
            }
        }
        return y
    }

    private fun drawSalesByProductsContent(canvas: Canvas, startY: Float): Float {
        var y = startY
        // Known category types map to fixed headings; other sections fall back to their
        // categoryName, then to Bez kategorije. The same map is repeated in the by-cashier report,
        // so both copies must change together to keep headings consistent.
        val sectionLabels = mapOf(
            "FOOD" to "HRANA",
            "DRINKS" to "PIĆE",
            "OTHER" to "OSTALO",
            "NONE" to "BEZ KATEGORIJE",
            "FREE_ENTRY" to "SLOBODNI UNOS"
        )

        // Filters
        reportData.filters?.let { f ->
            y = drawDashedLine(canvas, y)
            y += 8f
            canvas.drawText("FILTERI:", config.margin.toFloat(), y, boldPaint)
            y += config.lineHeightNormal
            // Missing filter values print as Sve. Product names, when present, wrap under their
            // own label and are indented 4 units.
            y = drawLabelValue(canvas, "Tip kat.:", f.categoryType ?: "Sve", y, smallPaint, smallPaint)
            y = drawLabelValue(canvas, "Kategorija:", f.categoryName ?: "Sve", y, smallPaint, smallPaint)
            f.productNames?.let { names ->
                canvas.drawText("Artikli:", config.margin.toFloat(), y, smallPaint)
                y += config.lineHeightSmall
                y = drawWrappedText(canvas, names, config.margin.toFloat() + 4, y, smallPaint, config.pageWidth - config.margin.toFloat() * 2 - 4, config.lineHeightSmall)
            }
        }

        // Sections
        reportData.sections?.forEach { section ->
            y = drawDoubleLine(canvas, y + 4)
            y += 8f
            // Each section opens with a double rule, a centred heading and the column table from
            // drawSalesSectionBody, and closes with its subtotal.
            val title = sectionLabels[section.categoryType] ?: section.categoryName ?: "Bez kategorije"
            drawCenteredText(canvas, title, y, sectionHeaderPaint)
            y += config.lineHeightNormal
            y = drawSalesSectionBody(canvas, section, y)

            y = drawDashedLine(canvas, y + 2)
            y += 4f
            // The subtotal label falls back to an empty string rather than Bez kategorije, so an
            // unmapped section without a name reads "Ukupno: ".
            val totalLabel = sectionLabels[section.categoryType] ?: section.categoryName ?: ""
            y = drawLabelValue(canvas, "Ukupno: $totalLabel",
                "${formatCurrency(section.subtotalAmount ?: BigDecimal.ZERO)} €", y, boldPaint, boldPaint)
            // The discount row prints only for discounts above zero; zero, negative and null
            // values are omitted.
            section.subtotalDiscount?.takeIf { it > BigDecimal.ZERO }?.let { disc ->
                y = drawLabelValue(canvas, "Popust:", "${formatCurrency(disc)} €", y, smallPaint, smallPaint)
            }
        }

        // Grand totals
        y = drawSolidLine(canvas, y + 8)
        y += 12f
        // Each grand total prints only when present, and the quantity is rounded to two decimals
        // with HALF_UP.
        reportData.grandTotalAmount?.let { y = drawLabelValue(canvas, "UKUPNO:", "${formatCurrency(it)} €", y, boldPaint, boldPaint) }
        reportData.grandTotalDiscount?.let { y = drawLabelValue(canvas, "Ukupan popust:", "${formatCurrency(it)} €", y) }
        reportData.grandTotalQuantity?.let {
            y = drawLabelValue(canvas, "Ukupna količina:", it.setScale(2, RoundingMode.HALF_UP).toString(), y)
        }

        y += 8f
        return y
    }

    /**
     * Uses the same filter and section layout as the product report, nested under a KASIR heading
     * for each cashier. Each cashier block closes with that cashier's own subtotal, and totals
     * across all cashiers follow at the end.
     */
    private fun drawSalesByProductsByCashierContent(canvas: Canvas, startY: Float): Float {
        var y = startY
        val sectionLabels = mapOf(
            "FOOD" to "HRANA",
            "DRINKS" to "PIĆE",
            "OTHER" to "OSTALO",
            "NONE" to "BEZ KATEGORIJE",
            "FREE_ENTRY" to "SLOBODNI UNOS"
        )

        reportData.filters?.let { f ->
            y = drawDashedLine(canvas, y)
            y += 8f
            canvas.drawText("FILTERI:", config.margin.toFloat(), y, boldPaint)
            y += config.lineHeightNormal
            y = drawLabelValue(canvas, "Tip kat.:", f.categoryType ?: "Sve", y, smallPaint, smallPaint)
            y = drawLabelValue(canvas, "Kategorija:", f.categoryName ?: "Sve", y, smallPaint, smallPaint)
            f.productNames?.let { names ->
                canvas.drawText("Artikli:", config.margin.toFloat(), y, smallPaint)
                y += config.lineHeightSmall
                y = drawWrappedText(canvas, names, config.margin.toFloat() + 4, y, smallPaint, config.pageWidth - config.margin.toFloat() * 2 - 4, config.lineHeightSmall)
            }
        }

        reportData.cashiers?.let { cashiers ->
            if (cashiers.isEmpty()) {
                // An empty list returns from the whole function here, because a return inside the
                // inline let exits the function, so no grand totals are drawn. A null list reaches
                // the run block below and prints the same no-data line.
                y += 8f
                y = drawCenteredText(canvas, "Nema podataka za izabrani period", y, normalPaint)
                y += 8f
                return y
            }

            cashiers.forEach { cashier ->
                y = drawDoubleLine(canvas, y + 8)
                y += 10f
                drawCenteredText(canvas, "KASIR: ${cashier.userName ?: "Nepoznat"}", y, sectionHeaderPaint)
                y += config.lineHeightNormal

                // Sections inside a cashier open with a single solid rule instead of the double
                // rule used between cashiers, so the two levels look different.
                cashier.sections?.forEach { section ->
                    y = drawSolidLine(canvas, y + 4)
                    y += 8f
                    val title = sectionLabels[section.categoryType] ?: section.categoryName ?: "Bez kategorije"
                    drawCenteredText(canvas, title, y, sectionHeaderPaint)
                    y += config.lineHeightNormal
                    y = drawSalesSectionBody(canvas, section, y)

                    y = drawDashedLine(canvas, y + 2)
                    y += 4f
                    val totalLabel = sectionLabels[section.categoryType] ?: section.categoryName ?: ""
                    y = drawLabelValue(canvas, "Ukupno: $totalLabel",
                        "${formatCurrency(section.subtotalAmount ?: BigDecimal.ZERO)} €", y, boldPaint, boldPaint)
                    section.subtotalDiscount?.takeIf { it > BigDecimal.ZERO }?.let { disc ->
                        y = drawLabelValue(canvas, "Popust:", "${formatCurrency(disc)} €", y, smallPaint, smallPaint)
                    }
                }

                // The cashier total is printed as supplied in subtotalAmount, not summed from that
                // cashier's sections.
                y = drawDashedLine(canvas, y + 4)
                y += 4f
                y = drawLabelValue(canvas, "UKUPNO KASIR:",
                    "${formatCurrency(cashier.subtotalAmount ?: BigDecimal.ZERO)} €", y, boldPaint, boldPaint)
            }

            // Reached only for a non-empty list, since the empty case returned earlier.
            y = drawDoubleLine(canvas, y + 8)
            y += 12f
            reportData.grandTotalAmount?.let { y = drawLabelValue(canvas, "UKUPNO (SVI KASIRI):", "${formatCurrency(it)} €", y, boldPaint, boldPaint) }
            reportData.grandTotalDiscount?.let { y = drawLabelValue(canvas, "Ukupan popust:", "${formatCurrency(it)} €", y) }
            reportData.grandTotalQuantity?.let {
                y = drawLabelValue(canvas, "Ukupna količina:", it.setScale(2, RoundingMode.HALF_UP).toString(), y)
            }
            y += 8f
        } ?: run {
            y += 8f
            y = drawCenteredText(canvas, "Nema podataka za izabrani period", y, normalPaint)
            y += 8f
        }

        return y
    }

    /**
     * Draws two solid strokes 3 units apart and returns y plus 6, so the next element starts below
     * the lower stroke.
     */
    private fun drawDoubleLine(canvas: Canvas, y: Float): Float {
        canvas.drawLine(config.margin.toFloat(), y, config.pageWidth - config.margin.toFloat(), y, solidLinePaint)
        canvas.drawLine(config.margin.toFloat(), y + 3, config.pageWidth - config.margin.toFloat(), y + 3, solidLinePaint)
        return y + 6f
    }

    // ============ Footer Section ============

    private fun drawFooterSection(canvas: Canvas, startY: Float): Float {
        // The footer shows a dashed rule, the generation time, an optional operator and a closing
        // credit line.
        var y = startY

        // Dashed line
        y = drawDashedLine(canvas, y)
        y += 8f

        // Generated at
        val generatedAt = reportData.generatedAt?.let { formatDateTimeToLocal(it) }
            ?: SimpleDateFormat(
                "dd.MM.yyyy. HH:mm:ss",
                Locale("sr", "ME")
            ).apply { timeZone = JalvaViaApplication.instance.settingsManager.appTimeZone }.format(Date())

        // generatedAt from the data is converted to the app zone. When it is absent, the current
        // time is formatted with the same dd.MM.yyyy. HH:mm:ss pattern in the app time zone.
        y = drawLabelValue(canvas, "Datum vrijeme:", generatedAt, y, smallPaint, smallPaint)

        // Operator
        reportData.operator?.let { op ->
            val operatorText = if (op.fiscalCode != null) {
                "${op.fullName} (${op.fiscalCode})"
            } else {
                op.fullName
            }
            // The operator shows as fullName with the fiscal code in parentheses when a fiscal
            // code exists, otherwise as the full name alone.
            y = drawLabelValue(canvas, "Operater:", operatorText, y, smallPaint, smallPaint)
        }

        // Powered by
        y = drawDashedLine(canvas, y + 4)
        y += 8f
        drawCenteredText(canvas, "Powered by Atlas", y, boldPaint)
        y += config.lineHeightNormal

        return y
    }

    // ============ Custom Helper Methods ============

    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Greedy word wrap on single spaces: words are joined while the measured line fits
        // maxWidth. A word wider than maxWidth on its own is split by characters, taking the
        // longest prefix that fits but at least one character, so the loop ends even when a single
        // glyph is wider than maxWidth. Empty text returns an empty list, which callers treat as
        // zero lines.
        if (text.isEmpty()) return emptyList()
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        var current = StringBuilder()

        words.forEach { word ->
            val test = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(test) <= maxWidth) {
                current = StringBuilder(test)
            } else {
                if (current.isNotEmpty()) lines.add(current.toString())
                // Ako je sama riječ duza od maxWidth, hard-wrap po znakovima
                if (paint.measureText(word) > maxWidth) {
                    // Example: with a width that fits five glyphs, ABCDEFGHIJKL becomes ABCDE,
                    // FGHIJ and KL. The next word then starts a new line rather than joining KL.
                    var remaining = word
                    while (remaining.isNotEmpty()) {
                        var chars = remaining.length
                        while (chars > 1 && paint.measureText(remaining.substring(0, chars)) > maxWidth) chars--
                        lines.add(remaining.substring(0, chars))
                        remaining = remaining.substring(chars)
                    }
                    current = StringBuilder()
                } else {
                    current = StringBuilder(word)
                }
            }
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }

    /**
     * Draws each wrapped line at x and returns the baseline after the last one, which is y plus
     * lineHeight per line. Text that wraps to nothing returns y.
     */
    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint, maxWidth: Float = config.pageWidth - config.margin.toFloat() * 2, lineHeight: Float = config.lineHeightNormal): Float {
        var currentY = y
        wrapText(text, paint, maxWidth).forEach { line ->
            canvas.drawText(line, x, currentY, paint)
            currentY += lineHeight
        }
        return currentY
    }

    private fun drawWrappedCenteredText(canvas: Canvas, text: String, startY: Float, paint: Paint, maxWidth: Float = config.pageWidth - config.margin.toFloat() * 2, lineHeight: Float = config.lineHeightNormal): Float {
        var y = startY
        wrapText(text, paint, maxWidth).forEach { line ->
            val w = paint.measureText(line)
            // Centres each line on the full page width; with equal margins this matches centring
            // within the content area.
            canvas.drawText(line, (config.pageWidth - w) / 2f, y, paint)
            y += lineHeight
        }
        return y
    }

    /**
     * Skrati tekst na maxWidth tako da se ne prelije van stampaca, dodaj ellipsis.
     */
    private fun truncateToFit(text: String, paint: Paint, maxWidth: Float): String {
        // Drops characters from the end until the prefix plus an ellipsis fits. If no prefix fits,
        // only the ellipsis is returned. The same happens when maxWidth is zero or negative, for
        // example a journal item whose quantity and total fill the whole row.
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "…"
        val eWidth = paint.measureText(ellipsis)
        var end = text.length
        while (end > 0 && paint.measureText(text.substring(0, end)) > maxWidth - eWidth) end--
        return if (end > 0) text.substring(0, end) + ellipsis else ellipsis
    }

    /**
     * Must stay exhaustive over ReportType because it has no else branch. EMPLOYEE_TURNOVER uses
     * the generic title PROMET.
     */
    private fun getReportTitle(): String = when (reportType) {
        ReportType.BALANCE_SNAPSHOT -> "PRESJEK STANJA"
        ReportType.DAILY -> "DNEVNI IZVJEŠTAJ"
        ReportType.PERIODIC -> "PERIODIČNI IZVJEŠTAJ"
        ReportType.ELECTRONIC_JOURNAL -> "ELEKTRONSKI ŽURNAL"
        ReportType.OFFLINE_JOURNAL -> "OFFLINE ŽURNAL"
        ReportType.CORRECTIVE_JOURNAL -> "KOREKTIVNI ŽURNAL"
        ReportType.CUSTOMER_TURNOVER -> "PROMET PO KUPCU"
        ReportType.EMPLOYEE_TURNOVER -> "PROMET"
        ReportType.SALES_BY_PRODUCTS -> "PRODAJA PO ARTIKLIMA"
        ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> "PRODAJA PO ARTIKLIMA - PO KASIRU"
    }

    /**
     * Crta label-value red. Ako value ne stane na istoj liniji s labelom, wrapuje value u
     * nove redove u desnoj koloni (currency ostaje desno, labela ostaje na lijevo).
     */
    private fun drawLabelValue(
        canvas: Canvas,
        label: String,
        value: String,
        y: Float,
        labelPaint: Paint = normalPaint,
        valuePaint: Paint = normalPaint
    ): Float {
        // The label goes at the left margin and the value is right-aligned on the same row when
        // the label, an 8-unit gap and the value fit the content width; y then advances one normal
        // line. Otherwise the label stands alone and the value wraps below it, each line
        // right-aligned and spaced by the small line height. Example: content width 200, label 120
        // and value 90 give 218, so the value moves to the next rows.
        val contentWidth = config.pageWidth - config.margin.toFloat() * 2
        val labelWidth = labelPaint.measureText(label)
        val valueWidth = valuePaint.measureText(value)
        val gap = 8f

        if (labelWidth + gap + valueWidth <= contentWidth) {
            canvas.drawText(label, config.margin.toFloat(), y, labelPaint)
            canvas.drawText(value, config.pageWidth - config.margin.toFloat() - valueWidth, y, valuePaint)
            return y + config.lineHeightNormal
        }

        canvas.drawText(label, config.margin.toFloat(), y, labelPaint)
        var nextY = y + config.lineHeightNormal
        wrapText(value, valuePaint, contentWidth - gap).forEach { line ->
            val w = valuePaint.measureText(line)
            canvas.drawText(line, config.pageWidth - config.margin.toFloat() - w, nextY, valuePaint)
            nextY += config.lineHeightSmall
        }
        return nextY
    }

    /**
     * Each rule helper returns y plus a small fixed advance (4 for dashed and solid, 2 for
     * dotted), and callers add their own spacing afterwards.
     */
    private fun drawDashedLine(canvas: Canvas, y: Float): Float {
        canvas.drawLine(config.margin.toFloat(), y, config.pageWidth - config.margin.toFloat(), y, dashedLinePaint)
        return y + 4f
    }

    private fun drawDottedLineSection(canvas: Canvas, y: Float): Float {
        canvas.drawLine(config.margin.toFloat(), y, config.pageWidth - config.margin.toFloat(), y, dottedLinePaint)
        return y + 2f
    }

    private fun drawSolidLine(canvas: Canvas, y: Float): Float {
        canvas.drawLine(config.margin.toFloat(), y, config.pageWidth - config.margin.toFloat(), y, solidLinePaint)
        return y + 4f
    }

    /**
     * Places a solid rule 8 below startY, the large total 12 below that rule, and a second rule 20
     * below the total's baseline to clear the tall font.
     */
    private fun drawTotalBox(canvas: Canvas, startY: Float, total: BigDecimal?): Float {
        var y = startY

        // Top solid line
        y = drawSolidLine(canvas, y + 8)
        y += 12f

        // Total text
        drawCenteredText(canvas, "UKUPNO: ${formatCurrency(total ?: BigDecimal.ZERO)} €", y, largeTotalPaint)

        // Bottom solid line
        y = drawSolidLine(canvas, y + 20)
        y += 8f

        return y
    }

    /**
     * Downscales proportionally only: a 400x200 bitmap with a maximum of 80 gives ratio 0.4 and a
     * size of 160x80. Shorter bitmaps are returned as the same instance.
     */
    private fun scaleLogo(bitmap: Bitmap, maxHeight: Int): Bitmap {
        if (bitmap.height <= maxHeight) return bitmap

        val ratio = maxHeight.toFloat() / bitmap.height
        val newWidth = (bitmap.width * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newWidth, maxHeight, true)
    }

    /**
     * Always uses two decimals with HALF_UP, so 12.345 prints as 12.35, 2 prints as 2.00 and null
     * prints as 0.00. No grouping separators or currency sign are added here.
     */
    private fun formatCurrency(amount: BigDecimal?): String {
        return (amount ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP).toString()
    }

    /**
     * Formatira datum-vrijeme u čitljiv format u vremenskoj zoni aplikacije.
     */
    private fun formatDateTimeToLocal(dateTimeStr: String): String {
        // Tries an ISO instant first, then a zoned or offset timestamp, converting either one to
        // the app zone. Anything neither parser accepts is printed unchanged.
        val zoneId = JalvaViaApplication.instance.settingsManager.appZoneId
        return try {
            val instant = Instant.parse(dateTimeStr)
            val localDateTime = LocalDateTime.ofInstant(instant, zoneId)
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss")
            localDateTime.format(formatter)
        } catch (e: Exception) {
            try {
                val zonedDateTime = ZonedDateTime.parse(dateTimeStr)
                    .withZoneSameInstant(zoneId)
                val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss")
                zonedDateTime.format(formatter)
            } catch (e2: Exception) {
                dateTimeStr
            }
        }
    }
}
