package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.util.Log

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.runBlocking

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.util.PaymentMethodLabels
import me.jalvavia.util.log.FileLogger

/**
 * Fiscal reports (balance snapshot / daily / periodic) → ESC/POS bytes from
 * the full [ReportData].
 *
 *  - header: logo, company, business unit, PIB, ENU
 *  - period line (begin → end; the balance snapshot substitutes "now")
 *  - every value null-safe with a zero fallback
 *  - "Napravljen bez veze sa serverom, od podataka sa ovog uređaja" notice when
 *    [ReportData.builtOnDevice]
 *  - conditional sections guarded by `!builtOnDevice || field != null`
 *  - footer "Datum vrijeme / Operater"
 */
class EscPosReportPrinter {

    /**
     * One builder is reused by every call, so its buffer carries over between reports until it is
     * cleared.
     */
    private val builder = EscPosBuilder()

    /**
     * Generate the complete ESC/POS byte stream for a fiscal report.
     *
     * @return ready-to-send [ByteArray], or null for report types that have no
     *         ESC/POS text layout; the caller falls back to the PDF pipeline in
     *         that case
     */
    fun generateReportCommands(
        reportData: ReportData,
        reportType: ReportType,
        fontSize: Int = 13,
        boldness: Int = 2
    ): ByteArray? {
        // Unsupported types return before the builder is touched, so a null result leaves the
        // buffer as it was.
        if (!supports(reportType)) {
            Log.i(TAG, "Report type $reportType has no ESC/POS text layout — caller falls back to PDF")
            return null
        }
        Log.d(TAG, "Generating ESC/POS commands for report: $reportType")

        // Clearing must come first, or the bytes of the previous report would be sent again ahead
        // of this one.
        builder.clear()
        builder.initialize()
        builder.setCharset()
        builder.setPaperWidth58mm()
        builder.applyPrintTuning(fontSize, boldness)

        printHeader(reportData)
        printTitleAndPeriod(reportData, reportType)
        printFiscalContent(reportData)
        printFooter(reportData)

        return builder.build()
    }

    private fun printHeader(report: ReportData) {
        val logoBitmap = resolveLogoBitmap()
        if (logoBitmap != null) {
            // Logo on top, followed by a single line gap before the text.
            builder.printLogoBitmap(logoBitmap)
            builder.lineFeed()
        }

        val c = report.company
        // The name prints double size only when there is no logo.
        c?.name?.let { builder.centerText(it.uppercase(), bold = true, doubleHeight = logoBitmap == null) }
        val addr = c?.address?.takeIf { it.isNotBlank() }
        val city = c?.city?.takeIf { it.isNotBlank() }
        // Blank parts are dropped, so one part prints alone and none prints no line.
        val addrLine = listOfNotNull(addr, city).joinToString(", ")
        if (addrLine.isNotEmpty()) builder.centerText(addrLine)

        // The unit name is skipped when blank, equal to "POS", or the same as the company name
        // ignoring case, which avoids printing one name twice.
        report.businessUnit?.name?.let { buName ->
            val show = buName.isNotBlank() &&
                buName != "POS" &&
                !buName.equals(c?.name, ignoreCase = true)
            if (show) {
                builder.lineFeed()
                builder.centerText(buName, bold = true)
            }
        }
        val buAddr = report.businessUnit?.address?.takeIf { it.isNotBlank() }
        val buCity = report.businessUnit?.city?.takeIf { it.isNotBlank() }
        val buLine = listOfNotNull(buAddr, buCity).joinToString(", ")
        if (buLine.isNotEmpty()) builder.centerText(buLine)

        c?.pib?.takeIf { it.isNotBlank() }?.let { builder.centerText("PIB: $it", bold = true) }

        // The terminal's fiscal code takes precedence; the unit's ENU code is used only when that
        // code is null or blank.
        val enuCode = report.posTerminal?.fiscalCode?.takeIf { it.isNotBlank() }
            ?: report.businessUnit?.enuCode?.takeIf { it.isNotBlank() }
        if (enuCode != null) builder.centerText("ENU: $enuCode", bold = true)
    }

    private fun printTitleAndPeriod(report: ReportData, reportType: ReportType) {
        builder.divider('-')
        builder.centerText(reportTitle(reportType), bold = true)

        report.period?.let { p ->
            val dateFormat = SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale("sr", "ME"))
            // Dates follow the app's configured time zone, not the device zone, so begin and end
            // match the footer's zone.
            dateFormat.timeZone = appTimeZone()
            p.begin?.let { builder.centerText("Od: ${dateFormat.format(Date(it))}") }
            p.end?.let {
                // Balance snapshot ("PRESJEK STANJA") substitutes "now" for the end.
                val endText = if (reportType == ReportType.BALANCE_SNAPSHOT) {
                    // For the balance snapshot the print time replaces the end value, but only
                    // when the period has an end; a null end prints no "Do:" line.
                    dateFormat.format(Date())
                } else {
                    dateFormat.format(Date(it))
                }
                builder.centerText("Do: $endText")
            }
        }

        // Report built from on-device data: print the notice saying so.
        if (report.builtOnDevice) {
            builder.centerText(LOCAL_NOTICE_LINE_1)
            builder.centerText(LOCAL_NOTICE_LINE_2)
        }

        builder.lineFeed()
    }

    private fun printFiscalContent(report: ReportData) {
        // For a locally built report, sections are only printed when the
        // corresponding data is present.
        val localBuild = report.builtOnDevice

        // Unlike the sections below, this heading prints even when totals is null, leaving an
        // empty section.
        section("UKUPNO OSNOVICA/POREZ/PROMET")
        report.totals?.let { totals ->
            labelValue("UK. OSNOVICA:", money(totals.base))
            labelValue("UK. POREZ:", money(totals.tax))
            labelValue("UK. PROMET:", money(totals.turnover), bold = true)
            totals.articleDiscount?.let { labelValue("UK. POPUST ART:", money(it)) }
            totals.serviceDiscount?.let { labelValue("UK. POPUST USL:", money(it)) }
        }

        // The VAT section is skipped whenever the list is null or empty, whether or not the report
        // was built on the device.
        report.vatBreakdown?.takeIf { it.isNotEmpty() }?.let { breakdowns ->
            section("PDV PO STOPAMA")
            for (vat in breakdowns) {
                // Exempt comes back as `rate: "oslobodjeno"` — print a single
                // "Oslobođeno: …" line in place of the percentage block.
                if (vat.rate.lowercase() == "oslobodjeno") {
                    labelValue("Oslobođeno:", money(vat.turnover))
                } else {
                    builder.leftText("PDV ${vat.rate}%", bold = true)
                    labelValue("  Osnovica:", money(vat.base))
                    labelValue("  Iznos poreza:", money(vat.tax))
                    labelValue("  Promet:", money(vat.turnover))
                }
            }
        }

        // Server-built reports always print this heading, even with both ranges null; on-device
        // reports print it only if one range exists.
        if (!localBuild || report.fiscalInvoiceRange != null || report.fiscalDayRange != null) {
            section("FISKALNI RAČUNI I DANI")
            report.fiscalInvoiceRange?.let {
                // A missing bound prints as 0, so from = 12 and to = null gives "12-0".
                labelValue("FISK. RAČ. (OD-DO):", "${it.from ?: 0}-${it.to ?: 0}")
            }
            report.fiscalDayRange?.let {
                labelValue("FISK. DANI (OD-DO):", "${it.from ?: 0}-${it.to ?: 0}")
            }
        }

        if (!localBuild || report.correctiveInvoices != null) {
            section("RAČUNI SA KOREKCIJOM")
            printCountTaxRevenue(
                report.correctiveInvoices?.count,
                report.correctiveInvoices?.tax,
                report.correctiveInvoices?.revenue
            )
        }

        if (!localBuild || report.offlineInvoices != null) {
            section("RAČUNI U OFFLINE REŽIMU")
            printCountTaxRevenue(
                report.offlineInvoices?.count,
                report.offlineInvoices?.tax,
                report.offlineInvoices?.revenue
            )
        }

        if (!localBuild || report.orderInvoices != null) {
            section("RAČUNI ORDER")
            printCountTaxRevenue(
                report.orderInvoices?.count,
                report.orderInvoices?.tax,
                report.orderInvoices?.revenue
            )
        }

        // A server-built report with no cash data still prints every line, each as 0.00.
        if (!localBuild || report.cashPayments != null) {
            section("PROMET EVIDENTIRAN U GOTOVINI")
            val cash = report.cashPayments
            // The line label is the payment method; missing fields render as
            // 0.00 via money(null).
            labelValue(pmLabel("BANKNOTE"), money(cash?.banknote))
            labelValue(pmLabel("CARD"), money(cash?.card))
            // ORDER also appears under non-cash; the two are separate fields and each prints on
            // its own.
            labelValue(pmLabel("ORDER"), money(cash?.order))
            labelValue(pmLabel("OTHER-CASH"), money(cash?.otherCash))
        }

        if (!localBuild || report.nonCashPayments != null) {
            section("PROMET EVIDENTIRAN U BEZGOTOVINI")
            val nonCash = report.nonCashPayments
            labelValue(pmLabel("BUSINESSCARD"), money(nonCash?.businessCard))
            labelValue(pmLabel("SVOUCHER"), money(nonCash?.svoucher))
            labelValue(pmLabel("COMPANY"), money(nonCash?.company))
            labelValue(pmLabel("ORDER"), money(nonCash?.order))
            labelValue(pmLabel("ADVANCE"), money(nonCash?.advance))
            labelValue(pmLabel("ACCOUNT"), money(nonCash?.account))
            labelValue(pmLabel("FACTORING"), money(nonCash?.faktoring))
            labelValue(pmLabel("OTHER"), money(nonCash?.other))
        }

        if (!localBuild || report.withdrawalTotal != null) {
            section("UKUPAN IZNOS POVUČENOG NOVCA IZ ENU")
            labelValue("WITHDRAW:", money(report.withdrawalTotal))
        }

        if (!localBuild || report.cashCalculation != null) {
            section("KALKULACIJA GOTOVINE")
            val calc = report.cashCalculation
            labelValue("GOT. DEPOZIT:", money(calc?.deposit))
            labelValue("UK. PROMET:", money(calc?.totalRevenue))
            labelValue("NON-CASH PROMET:", money(calc?.nonCashRevenue))
            labelValue("CASH PROMET:", money(calc?.cashRevenue))
            labelValue("UK. WITHDRAW:", money(calc?.withdrawal))
            labelValue("GOTOVINA U ENU:", money(calc?.cashInDrawer), bold = true)
        }
    }

    private fun printFooter(report: ReportData) {
        builder.divider('-')
        // When the report has no timestamp, the print time in the app zone is used instead.
        val generatedAt = report.generatedAt?.let { formatIsoToLocal(it) }
            ?: SimpleDateFormat("dd.MM.yyyy. HH:mm:ss", Locale("sr", "ME"))
                .apply { timeZone = appTimeZone() }
                .format(Date())
        builder.twoColumnText("Datum vrijeme:", generatedAt)
        // Operator line: "Operater: <name> (<fiscalCode>)", code omitted when absent.
        report.operator?.let { op ->
            val label = if (op.fiscalCode != null) "${op.fullName} (${op.fiscalCode})" else op.fullName
            builder.leftText("Operater: $label")
        }
        builder.divider('-')
        builder.centerText("Powered by Atlas", bold = true)
        builder.lineFeed(3)
    }

    // ——— block primitives ———

    private fun section(title: String) {
        builder.divider('-')
        builder.centerText(title, bold = true)
    }

    private fun labelValue(label: String, value: String, bold: Boolean = false) {
        builder.twoColumnText(label, value, bold)
    }

    /** Count / tax / revenue block (null-safe `?: 0`). */
    private fun printCountTaxRevenue(count: Int?, tax: BigDecimal?, revenue: BigDecimal?) {
        // A missing count prints as 0.
        labelValue("UK. BROJ RAČUNA:", (count ?: 0).toString())
        labelValue("UK. POREZ:", money(tax))
        labelValue("UK. PROMET:", money(revenue))
    }

    /** BigDecimal → "123.45". Null → "0.00". */
    private fun money(value: BigDecimal?): String =
        (value ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP).toString()

    /**
     * The API type name is turned into its short label with a colon, which keeps the label column
     * the same as the fixed labels.
     */
    private fun pmLabel(apiType: String): String = PaymentMethodLabels.short(apiType) + ":"

    private fun reportTitle(type: ReportType): String = when (type) {
        ReportType.BALANCE_SNAPSHOT -> "PRESJEK STANJA"
        ReportType.DAILY -> "DNEVNI IZVJEŠTAJ"
        ReportType.PERIODIC -> "PERIODIČNI IZVJEŠTAJ"
        else -> type.displayName.uppercase()
    }

    private fun appTimeZone(): TimeZone =
        JalvaViaApplication.instance.settingsManager.appTimeZone

    /** ISO instant first, then a zoned date-time; unparsable input is returned as is. */
    private fun formatIsoToLocal(dateTimeStr: String): String {
        val zone = JalvaViaApplication.instance.settingsManager.appZoneId
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss")
        return try {
            // The first parse takes a plain UTC instant such as "2024-01-05T10:00:00Z"; strings
            // with an offset or zone id fall through to the second parse.
            LocalDateTime.ofInstant(Instant.parse(dateTimeStr), zone).format(formatter)
        } catch (e: Exception) {
            try {
                ZonedDateTime.parse(dateTimeStr).withZoneSameInstant(zone).format(formatter)
            } catch (e2: Exception) {
                // An unparsable value prints exactly as received instead of failing the footer.
                dateTimeStr
            }
        }
    }

    /**
     * The company's invoice logo, or null when none is configured, the logo is
     * hidden, the repository returns none, or loading fails.
     */
    private fun resolveLogoBitmap(): Bitmap? = try {
        val app = JalvaViaApplication.instance
        val publicAssetId = app.settingsManager.getCachedCompanySnapshot()?.invoiceLogoAssetId
        when {
            // Without a configured asset id there is nothing to load, and nothing is logged.
            publicAssetId == null -> null
            // "Hide logo on compact" also suppresses the logo on reports.
            app.settingsManager.getHideLogoOnCompact() -> {
                FileLogger.i("EscPosReportPrinter", "ESCPOS_REPORT_LOGO status=hidden asset=$publicAssetId (hideLogoOnCompact)")
                null
            }
            else -> {
                // Blocks the calling thread until the repository returns, so the logo is ready
                // before any text is written.
                runBlocking {
                    app.logoRepository.getLogo(publicAssetId)
                }.also { bitmap ->
                    FileLogger.i("EscPosReportPrinter", "ESCPOS_REPORT_LOGO status=${if (bitmap != null) "ok" else "no-cache"} asset=$publicAssetId")
                }
            }
        }
    } catch (e: Exception) {
        // A logo failure must never fail the print.
        Log.w(TAG, "ESCPOS_REPORT_LOGO failed — printing without logo", e)
        null
    }

    companion object {
        private const val TAG = "EscPosReportPrinter"

        /**
         * Report types this printer can render as ESC/POS text.
         * Unsupported types make [generateReportCommands] return null so the
         * caller keeps the PDF path.
         */
        private val TEXT_SUPPORTED = setOf(
            ReportType.BALANCE_SNAPSHOT,
            ReportType.DAILY,
            ReportType.PERIODIC
        )

        /**
         * Public so a caller can choose the PDF path before building anything.
         */
        fun supports(type: ReportType): Boolean = type in TEXT_SUPPORTED

        /** Notice printed on reports built from on-device data. */
        const val LOCAL_NOTICE_LINE_1 = "Napravljen bez veze sa serverom,"
        /**
         * The notice is split over two lines so each part is printed as its own centred line.
         */
        const val LOCAL_NOTICE_LINE_2 = "od podataka sa ovog uređaja"
    }
}
