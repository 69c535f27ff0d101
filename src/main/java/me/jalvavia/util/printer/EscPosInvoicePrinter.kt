package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.model.invoice.InvoiceLineItem
import me.jalvavia.data.model.invoice.InvoiceLineResponse
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.model.invoice.PaymentMethodItem
import me.jalvavia.data.model.invoice.PaymentMethodResponse
import me.jalvavia.data.model.invoice.SummaryReference
import me.jalvavia.data.sales.DiplomatReceipt
import me.jalvavia.util.DisplayLineDiscount
import me.jalvavia.util.PaymentMethodLabels
import me.jalvavia.util.ReceiptCountryNames
import me.jalvavia.util.ReceiptTextWrap
import me.jalvavia.util.log.FileLogger

/**
 * Generates ESC/POS commands for thermal printing (58mm paper width).
 */
class EscPosInvoicePrinter {

    /**
     * One builder is shared by every call on this instance. Each generator clears it before
     * writing, so only one receipt can be built at a time per instance; a second call would wipe
     * the first one's bytes.
     */
    private val builder = EscPosBuilder()

    /**
     * Prints a "- - KOPIJA RACUNA - -" banner between the header and the
     * receipt body so a copy can be told apart from the original fiscal receipt.
     */
    private fun printCopyBanner() {
        builder.divider('-')
        builder.centerText("- - KOPIJA RACUNA - -", bold = true)
        builder.divider('-')
    }

    /**
     * Generates ESC/POS commands from a full InvoiceResponse
     * 
     * @param invoice Full invoice data from backend
     * @param lineItems Cart line items (used as fallback for lines and VAT breakdown if backend doesn't return invoiceLines)
     * @param companyName Company name for header
     * @param companyPib Company PIB for header
     * @param companyAddress Optional company address
     * @param operatorName Operator who processed the sale
     * @param customerName Customer name (if provided)
     * @param customerIdNumber Customer tax ID/JMBG (if provided)
     * @param paymentItems Payment items (used as fallback if backend doesn't return paymentMethods)
     * @param qrCodeSize Size of QR code in pixels (default: 200)
     * @param fontSize Font size tuning for the receipt body
     * @param boldness Bold intensity tuning
     * @param isCopy When true, a "- - KOPIJA RACUNA - -" banner is printed after the header
     *               so reprints are clearly marked as a copy of the original receipt.
     * @return ByteArray containing ESC/POS commands
     */
    fun generateInvoiceCommands(
        invoice: InvoiceResponse,
        lineItems: List<InvoiceRequest.LineItem>? = null,
        companyName: String? = null,
        companyPib: String? = null,
        companyAddress: String? = null,
        operatorName: String? = null,
        customerName: String? = null,
        customerIdNumber: String? = null,
        paymentItems: List<InvoiceRequest.PaymentItem>? = null,
        qrCodeSize: Int = 200,
        fontSize: Int = 13,
        boldness: Int = 2,
        isCopy: Boolean = false
    ): ByteArray {
        Log.d(TAG, "Generating ESC/POS commands for invoice: ${invoice.invoiceNumber} (isCopy=$isCopy)")

        builder.clear()
        builder.initialize()
        builder.setCharset()
        builder.setPaperWidth58mm()
        builder.applyPrintTuning(fontSize, boldness)

        val snapshot = invoice.resolveInvoiceSnapshot()
        // Customer order number — first and prominent.
        snapshot?.customerOrderNumber()?.let { customerOrderNumberBlock(builder, it) }
        // Precedence is invoice snapshot, then caller argument, then "N/A", so a snapshot value
        // always wins over what the caller passed.
        val resolvedCompanyName = snapshot?.company?.name ?: companyName ?: "N/A"
        val resolvedCompanyAddress = snapshot?.company?.formattedAddress ?: companyAddress
        val resolvedCompanyPib = snapshot?.company?.pibDisplay ?: companyPib ?: "N/A"
        val resolvedCompanyPdv = snapshot?.company?.pdv
        val resolvedLogoAssetId = snapshot?.company?.invoiceLogoAssetId
        val logoBitmap = resolveLogoBitmap(resolvedLogoAssetId)

        // Print header (with optional company logo) — business unit (TE name) shown under company
        printHeader(resolvedCompanyName, resolvedCompanyAddress, resolvedCompanyPib, resolvedCompanyPdv, logoBitmap,
            businessUnitName = snapshot?.businessUnit?.name, businessUnitAddress = snapshot?.businessUnit?.formattedAddress)

        // Copy marker — printed directly under the header on reprints so the
        // duplicate is never mistaken for the original fiscal receipt.
        if (isCopy) {
            printCopyBanner()
        }

        // VAT visibility based on taxEnabled from snapshot
        val isTaxEnabled = snapshot?.company?.taxEnabled ?: true

        // Determine if this is a virman (account/ERP) invoice and resolve table name.
        // Table label is the non-blank table name or "Sto <id>", prefixed with
        // "<section> - " when a section name is present.
        val hasVirmanPayment = invoice.paymentMethods?.any { it.paymentType == "ACCOUNT" } == true
        // A blank table name falls back to the table id. A name of "" with id 7 gives "Sto 7", and
        // a section "Terasa" turns that into "Terasa - Sto 7". With neither name nor id, no table
        // line is printed.
        val tableName = invoice.invoice?.tableName?.takeIf { it.isNotBlank() }
            ?: invoice.invoice?.tableId?.let { "Sto $it" }
        val tableLabel = tableName?.let {
            val sec = invoice.invoice?.sectionName
            if (!sec.isNullOrBlank()) "$sec - $it" else it
        }

        printReceiptMeta(
            invoiceNumber = invoice.invoiceNumber ?: "N/A",
            issueDatetime = invoice.issueDatetime,
            operatorName = snapshot?.operator?.formattedName ?: operatorName ?: "Kasir",
            customerName = invoice.invoice?.customerName ?: customerName,
            customerIdNumber = invoice.invoice?.customerIdNumber ?: customerIdNumber,
            supplyDate = invoice.invoice?.supplyDate,
            customerIdentificationType = invoice.invoice?.customerIdentificationType,
            customerSecondaryVatNumber = invoice.invoice?.customerSecondaryVatNumber,
            customerTaxCardNumber = invoice.invoice?.customerTaxCardNumber,
            customerAddress = invoice.invoice?.customerAddress,
            customerCity = invoice.invoice?.customerCity,
            customerCountry = invoice.invoice?.customerCountry,
            hasVirmanPayment = hasVirmanPayment,
            tableLabel = tableLabel
        )

        // Print line items
        val lines = invoice.invoiceLines
        // An empty backend list is treated like a missing one. If request items are also null, no
        // article section (not even its header) is printed.
        if (!lines.isNullOrEmpty()) {
            printInvoiceLines(lines, isTaxEnabled)
        } else if (lineItems != null) {
            printFallbackLineItems(lineItems, isTaxEnabled)
        }

        // Print totals
        printTotals(invoice.totalPriceWithVat, invoice.invoice?.totalDiscount)

        // Print VAT breakdown
        if (isTaxEnabled) {
            // lines may be empty here. calculateVatBreakdown treats empty like null and then falls
            // back to the request items.
            val vatGroups = calculateVatBreakdown(lines, lineItems)
            printTaxBreakdown(vatGroups)
        } else {
            printNonVatBanner()
        }

        // Print diplomat PDV exemption note (before payment methods)
        printDiplomatNote(invoice.invoice?.customerTaxCardNumber)

        // Print payment methods from backend or fallback to request
        printPaymentMethods(invoice.paymentMethods, paymentItems, invoice.totalPriceWithVat)

        // Print fiscal data and QR code (top-level first, then montenegroInvoice fallback)
        val ikof = invoice.ikof
        val jikr = invoice.fic
        // The top-level QR URL wins; the nested Montenegro invoice is consulted only when it is
        // null.
        val qrUrl = invoice.qrCodeUrl ?: invoice.invoice?.montenegroInvoice?.qrCodeUrl
        printFiscalData(ikof, jikr, qrUrl, qrCodeSize, invoice.invoice?.invType, invoice.invoice?.summaryReferences)

        // Print footer
        printFooter()

        return builder.build()
    }

    /**
     * Generates ESC/POS commands from InvoiceListResponse (for items from invoice list)
     * Shows line items with quantity, unit price, and discounts like full receipt
     *
     * @param invoiceList Invoice list item from backend
     * @param companySnapshot Optional company data used when the invoice snapshot lacks it (logo, PIB, address)
     * @param qrCodeSize Size of QR code in pixels (default: 200)
     * @param fontSize Font size tuning for the receipt body
     * @param boldness Bold intensity tuning
     * @return ByteArray containing ESC/POS commands
     */
    fun generateInvoiceCommands(
        invoiceList: InvoiceListResponse,
        companySnapshot: CompanySnapshot? = null,
        qrCodeSize: Int = 200,
        fontSize: Int = 13,
        boldness: Int = 2
    ): ByteArray {
        Log.d(TAG, "Generating ESC/POS commands for invoice list item: ${invoiceList.invoiceNumber} (copy)")

        builder.clear()
        builder.initialize()
        builder.setCharset()
        builder.setPaperWidth58mm()
        builder.applyPrintTuning(fontSize, boldness)

        // Use snapshot data, fall back to invoice/company context
        val snapshot = invoiceList.invoiceSnapshot
        val snapshotCompany = snapshot?.company
        val snapshotBu = snapshot?.businessUnit
        val snapshotOperator = snapshot?.operator

        // Customer order number — first and prominent.
        snapshot?.customerOrderNumber()?.let { customerOrderNumberBlock(builder, it) }

        // Use snapshot data when available, otherwise fall back to parameter or invoiceList fields
        val resolvedCompanyName = snapshotCompany?.name ?: companySnapshot?.name ?: invoiceList.businessUnit?.name ?: "N/A"
        val resolvedCompanyAddress = snapshotCompany?.formattedAddress ?: companySnapshot?.formattedAddress
        val resolvedCompanyPib = snapshotCompany?.pibDisplay ?: companySnapshot?.pibDisplay ?: "N/A"
        val resolvedCompanyPdv = snapshotCompany?.pdv
        val resolvedLogoAssetId = snapshotCompany?.invoiceLogoAssetId ?: companySnapshot?.invoiceLogoAssetId
        val logoBitmap = resolveLogoBitmap(resolvedLogoAssetId)

        // Print header (with optional company logo) — business unit (TE name) shown under company
        printHeader(resolvedCompanyName, resolvedCompanyAddress, resolvedCompanyPib, resolvedCompanyPdv, logoBitmap,
            businessUnitName = snapshotBu?.name ?: invoiceList.businessUnit?.name, businessUnitAddress = snapshotBu?.formattedAddress)

        // Copy marker — this generator only renders reprints, so it is always printed.
        printCopyBanner()

        // VAT visibility based on taxEnabled from snapshot
        val isTaxEnabled = snapshotCompany?.taxEnabled ?: companySnapshot?.taxEnabled ?: true

        // Determine if this is a virman (account/ERP) invoice and resolve table name.
        // Table label is the non-blank table name or "Sto <id>", prefixed with
        // "<section> - " when a section name is present.
        val hasVirmanPayment = invoiceList.paymentMethods?.any { it.paymentType == "ACCOUNT" } == true
        val tableName = invoiceList.tableName?.takeIf { it.isNotBlank() }
            ?: invoiceList.tableId?.let { "Sto $it" }
        val tableLabel = tableName?.let {
            val sec = invoiceList.sectionName
            if (!sec.isNullOrBlank()) "${invoiceList.sectionName} - $it" else it
        }

        // Print header info
        printReceiptMeta(
            invoiceNumber = invoiceList.invoiceNumber ?: "N/A",
            issueDatetime = invoiceList.issueDatetime,
            operatorName = snapshotOperator?.formattedName ?: invoiceList.operatorCode ?: "Kasir",
            customerName = invoiceList.displayCustomerName,
            customerIdNumber = invoiceList.customerIdNumber,
            supplyDate = invoiceList.supplyDate,
            customerIdentificationType = invoiceList.customerIdentificationType,
            customerSecondaryVatNumber = invoiceList.customerSecondaryVatNumber,
            customerTaxCardNumber = invoiceList.customerTaxCardNumber,
            customerAddress = invoiceList.customerAddress,
            customerCity = invoiceList.customerCity,
            customerCountry = invoiceList.customerCountry,
            hasVirmanPayment = hasVirmanPayment,
            tableLabel = tableLabel
        )

        // Print line items with invoiceLines (full details)
        invoiceList.invoiceLines?.let { lines ->
            printInvoiceLinesFromList(lines, isTaxEnabled)
        }

        // Print totals
        val totalDiscount = invoiceList.totalDiscount.takeIf { it > 0 }?.toBigDecimal()
        printTotals(invoiceList.totalPrice.toBigDecimal(), totalDiscount)

        // Print VAT breakdown from invoiceLines
        if (isTaxEnabled) {
            invoiceList.invoiceLines?.let { lines ->
                printTaxBreakdown(calculateVatBreakdownFromList(lines))
            }
        } else {
            printNonVatBanner()
        }

        // Print diplomat PDV exemption note (before payment methods)
        printDiplomatNote(invoiceList.customerTaxCardNumber)

        // Print payment methods
        printPaymentMethodsFromList(invoiceList.paymentMethods, invoiceList.totalPrice.toBigDecimal())

        // Print fiscal data and QR code from montenegroInvoice
        val mn = invoiceList.montenegroInvoice
        // The list payload carries fiscal fields only inside montenegroInvoice. Without it, IKOF
        // is omitted and JIKR prints empty.
        val qrUrl = mn?.qrCodeUrl
        printFiscalData(mn?.ikof, mn?.fic, qrUrl, qrCodeSize, invoiceList.invType, invoiceList.summaryReferences)

        // Print footer
        printFooter()

        return builder.build()
    }

    /**
     * Resolves the company logo asset (falling back to the cached company snapshot)
     * to a bitmap for the receipt header. Returns null when there is no logo, when
     * the logo is hidden in settings, or on any failure, so the receipt prints
     * without a logo rather than failing.
     */
    private fun resolveLogoBitmap(assetId: Int?): Bitmap? = try {
        val app = JalvaViaApplication.instance
        // An explicit asset id wins over the one in the cached company snapshot. With neither,
        // there is no logo and settings are not consulted.
        val resolvedAssetId = assetId ?: app.settingsManager.getCachedCompanySnapshot()?.invoiceLogoAssetId
        if (resolvedAssetId == null) {
            null
        } else if (app.settingsManager.getHideLogoOnCompact()) {
            // User suppresses the logo on the receipt so it prints without the logo block.
            FileLogger.i(TAG, "ESCPOS_LOGO status=hidden asset=$resolvedAssetId (hideLogoOnCompact)")
            null
        } else {
            val bitmap = runBlocking { app.logoRepository.getLogo(resolvedAssetId) }
            FileLogger.i(TAG, "ESCPOS_LOGO status=${if (bitmap != null) "ok ${bitmap.width}x${bitmap.height}" else "no-cache"} asset=$resolvedAssetId")
            bitmap
        }
    } catch (e: Exception) {
        // Logs the id passed in, which is null when the id came from the cached snapshot.
        Log.w(TAG, "ESCPOS_LOGO failed — printing without logo (asset=$assetId)", e)
        FileLogger.w(TAG, "ESCPOS_LOGO failed — printing without logo (asset=$assetId): ${e.message}")
        null
    }

    /**
     * Prints receipt header with company info.
     * When a logo bitmap is supplied it is printed first; the company name's
     * enlarged style is only used when there is no logo.
     */
    private fun printHeader(
        companyName: String,
        companyAddress: String?,
        companyPib: String?,
        companyPdv: String? = null,
        logoBitmap: Bitmap? = null,
        businessUnitName: String? = null,
        businessUnitAddress: String? = null
    ) {
        // Logo first, company name directly below it (no divider).
        if (logoBitmap != null) {
            builder.printLogoBitmap(logoBitmap)
            builder.lineFeed()
        }
        // Company name + optional business-unit block, then the PIB/PDV block,
        // set off from the rest by a lineFeed. PDV omitted when empty
        // (non-VAT company).
        builder.centerText(companyName.uppercase(), true, logoBitmap == null)
        if (companyAddress != null) {
            builder.centerText(companyAddress)
        }
        // The business unit name is skipped when it is blank, is the literal "POS", or repeats the
        // company name in any letter case.
        if (!businessUnitName.isNullOrBlank() && businessUnitName != "POS" && !businessUnitName.equals(companyName, ignoreCase = true)) {
            builder.lineFeed()
            builder.centerText(businessUnitName, bold = true)
        }
        if (!businessUnitAddress.isNullOrBlank()) {
            builder.centerText(businessUnitAddress)
        }
        // PIB is always printed; callers pass "N/A" when nothing resolved.
        builder.centerText("PIB: $companyPib", bold = true)
        if (!companyPdv.isNullOrBlank()) {
            builder.centerText("PDV broj: $companyPdv")
        }
        builder.lineFeed()
    }

    /**
     * Prints the receipt metadata block: invoice number, supply/issue date,
     * operator, table and the (optional) buyer / diplomat sections.
     *
     * Operator renders as two lines (`Operater: <name>` + `  (<terminal>)`)
     * when the formattedName carries a trailing parenthesized label.
     *
     * The buyer block prints only for a real (non-anonymous) buyer name; the
     * diplomat card line inside it is rendered whenever customerTaxCardNumber
     * is non-blank, regardless of payment method.
     */
    private fun printReceiptMeta(
        invoiceNumber: String,
        issueDatetime: String?,
        operatorName: String,
        customerName: String?,
        customerIdNumber: String?,
        supplyDate: String? = null,
        customerIdentificationType: String? = null,
        customerSecondaryVatNumber: String? = null,
        customerTaxCardNumber: String? = null,
        customerAddress: String? = null,
        customerCity: String? = null,
        customerCountry: String? = null,
        hasVirmanPayment: Boolean = false,
        tableLabel: String? = null
    ) {
        // Suppress anonymized markers ("anonimni kupac", "anonymous") so they
        // never print as if they were real buyer data.
        val buyerName = customerName?.takeIf {
            // Matching is case-insensitive, so "Anonimni Kupac" or "ANONYMOUS" also hides the
            // whole buyer block, including the diplomat card line.
            it.isNotBlank() &&
            it.lowercase() != "anonimni kupac" &&
            it.lowercase() != "anonymous"
        }

        builder.divider()

        // 1. Invoice number — centered, bold.
        builder.centerText(invoiceNumber, bold = true)

        // 2. Supply date directly under the invoice number (no hard separator).
        val displaySupplyDate = when {
            // Priority is the explicit supply date, then the issue timestamp converted to the app
            // zone, then the first 10 characters of the raw timestamp. Converting can move the
            // calendar day: 23:30Z shown in a UTC+2 zone is 01:30 on the next day. With no dates
            // at all, formatSupplyDate("") fails to parse and returns an empty value.
            !supplyDate.isNullOrBlank() -> formatSupplyDate(supplyDate)
            else -> parseToAppZone(issueDatetime)?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                ?: formatSupplyDate(issueDatetime?.take(10) ?: "")
        }
        builder.twoColumnText("Datum prometa:", displaySupplyDate)

        // 3. Issue date+time: label on its own line, indented timestamp below.
        builder.leftText("Datum izdavanja:")
        builder.leftText("  ${formatIssueDatetime(issueDatetime)}")

        // 4. Operator — formattedName may carry a parenthesized
        //    terminal label like "ADMIN (AT Kasa 2)"; split onto two lines so
        //    cashier sees the terminal context distinctly from the name.
        val operatorMatch = Regex("""^(.+?)\s*\((.+)\)$""").find(operatorName)
        if (operatorMatch != null) {
            val (name, terminal) = operatorMatch.destructured
            builder.leftText("Operater: $name")
            builder.leftText("  ($terminal)")
        } else {
            builder.leftText("Operater: $operatorName")
        }

        // 5. Table (Sto) — on its own line above the buyer block when present.
        if (!tableLabel.isNullOrBlank()) {
            builder.leftText("Broj stola: $tableLabel")
        }

        // 6. Buyer block — only prints for a real buyer name.
        if (buyerName != null) {
            builder.leftText("Kupac:")
            builder.leftText("  $buyerName")
            // Both branches print the ID and PDV lines. Only virman invoices add the address line,
            // built from the non-blank address, city and country name.
            if (hasVirmanPayment) {
                // Virman (non-cash): show legal entity identity
                if (customerIdNumber != null) {
                    val idLabel = IdentificationType.receiptLabelOf(customerIdentificationType)
                    builder.leftText("  $idLabel: $customerIdNumber")
                }
                if (!customerSecondaryVatNumber.isNullOrBlank()) {
                    builder.leftText("  PDV broj: $customerSecondaryVatNumber")
                }
                val addrParts = listOfNotNull(
                    customerAddress?.takeIf { it.isNotBlank() },
                    customerCity?.takeIf { it.isNotBlank() },
                    normalizeCountryCode(customerCountry)
                )
                if (addrParts.isNotEmpty()) {
                    builder.leftText("  Adr: ${addrParts.joinToString(", ")}")
                }
            } else {
                // Cash / other: show identification type from backend
                if (customerIdNumber != null) {
                    val idLabel = IdentificationType.receiptLabelOf(customerIdentificationType)
                    builder.leftText("  $idLabel: $customerIdNumber")
                }
                if (!customerSecondaryVatNumber.isNullOrBlank()) {
                    builder.leftText("  PDV broj: $customerSecondaryVatNumber")
                }
            }
            // Diplomat block — gated on non-blank card, NOT on payment method.
            val cardNum = customerTaxCardNumber?.takeIf { it.isNotBlank() }
            if (cardNum != null) {
                // Use DiplomatReceipt.cardLine on one line, but fall back to a
                // two-line form (label, then the indented card number) when the
                // line would overflow this printer's width.
                val oneLine = "  ${DiplomatReceipt.cardLine(cardNum)}"
                // The one-line card form is used only if it fits charsPerLine. Otherwise the label
                // and the card number go on separate lines so nothing is cut off.
                if (oneLine.length <= builder.charsPerLine) {
                    builder.leftText(oneLine)
                } else {
                    builder.leftText("  " + DiplomatReceipt.cardLine("").trimEnd())
                    builder.leftText("    $cardNum")
                }
            }
        }
        builder.lineFeed()
    }

    /**
     * Prints a diplomat exemption note (before payment methods).
     * Only renders when customerTaxCardNumber is non-blank.
     */
    private fun printDiplomatNote(taxCardNumber: String?) {
        // Blank or null card numbers print nothing. The note and signature line appear for every
        // non-blank card, whatever the buyer name or payment method.
        if (taxCardNumber.isNullOrBlank()) return
        wrappedLeftText("Isporuka ne podliježe plaćanju PDV-a (član 25 st. 1 tač. 8 ZPDV)")
        builder.lineFeed()
        builder.leftText("Potpis kupca: ______")
        builder.lineFeed()
    }

    /**
     * Prints left-aligned text wrapped to the printer's line width.
     */
    private fun wrappedLeftText(text: String) {
        // Each wrapped piece has its leading spaces trimmed, so a continuation line starts flush
        // left.
        ReceiptTextWrap
            .wrap(text, builder.charsPerLine.toFloat()) { it.length.toFloat() }
            .forEach { builder.leftText(it.trimStart()) }
    }

    private fun normalizeCountryCode(code: String?): String? = ReceiptCountryNames.name(code)

    /**
     * Prints invoice line items from InvoiceResponse (full receipt)
     */
    private fun printInvoiceLines(lines: List<InvoiceLineResponse>, isTaxEnabled: Boolean = true) {
        builder.divider()
        // Column header — surfaces "Iznos" label above the right-aligned amount column.
        builder.twoColumnText("Artikal", "Iznos")
        builder.divider('-')

        lines.forEach { line ->
            // VAT rate badge suffix, e.g. "(20%)". Shown only when tax is enabled.
            val vatBadge = line.vatRate?.let { String.format(Locale.US, "(%.0f%%)", it) }

            // Product name may be truncated when VAT badge needs space on the right.
            val productName = line.name ?: ""
            if (isTaxEnabled && vatBadge != null) {
                // The name gets the line width minus the badge and 2 characters of gap. With 32
                // characters per line and "(20%)", the name is limited to 25 characters, so longer
                // names are cut to 23 characters plus "..".
                val truncatedName = truncate(productName, builder.charsPerLine - vatBadge.length - 2)
                builder.twoColumnText(truncatedName, vatBadge)
            } else {
                builder.leftText(truncate(productName, builder.charsPerLine - 2))
            }

            // Quantity + unit price line: "  2kom x 500.00" with line total right-aligned.
            val measureUnitSymbol = line.measureUnit?.symbol ?: line.measureUnit?.code ?: "kom"
            // Missing server values count as zero, and only a strictly positive percent switches
            // to the three-line discount layout.
            val discountPercent = line.discountPercent ?: BigDecimal.ZERO
            val hasDiscount = discountPercent > BigDecimal.ZERO
            val serverUnit = line.unitPriceAfterVat ?: BigDecimal.ZERO
            val serverTotal = line.priceAfterVat ?: BigDecimal.ZERO

            if (hasDiscount) {
                val originalUnitPrice = DisplayLineDiscount.originalUnitPrice(
                    serverUnit, discountPercent, line.originalUnitPriceAfterVat
                )
                val printedDiscount = DisplayLineDiscount.amount(
                    line.quantity, serverUnit, serverTotal,
                    discountPercent, line.originalUnitPriceAfterVat
                )
                // The gross shown is rebuilt as server total + printed discount, so gross −
                // discount on the receipt always reproduces the server's line total exactly.
                val originalTotal = serverTotal.add(printedDiscount)
                // Sub-line 1: "  2kom x 500.00" (qty + original unit price)
                builder.twoColumnText(
                    "  ${DisplayLineDiscount.formatQuantity(line.quantity)}$measureUnitSymbol x ${String.format(Locale.US, "%.2f", originalUnitPrice)}",
                    String.format(Locale.US, "%.2f", originalTotal)
                )
                // Sub-line 2: "  Popust 20.00%" | discount amount
                builder.twoColumnText(
                    "  Popust ${String.format(Locale.US, "%.2f%%", discountPercent)}",
                    DisplayLineDiscount.formatPrintedDiscount(printedDiscount)
                )
                // Final line: bold final amount, right-aligned.
                builder.rightText(String.format(Locale.US, "%.2f", serverTotal), bold = true)
            } else {
                // No discount: "  2kom x 500.00" | "1000.00"
                builder.twoColumnText(
                    "  ${DisplayLineDiscount.formatQuantity(line.quantity)}$measureUnitSymbol x ${String.format(Locale.US, "%.2f", serverUnit)}",
                    String.format(Locale.US, "%.2f", serverTotal)
                )
            }
        }
    }

    /**
     * Prints fallback line items from InvoiceRequest.LineItem (when backend doesn't return invoiceLines)
     */
    private fun printFallbackLineItems(items: List<InvoiceRequest.LineItem>, isTaxEnabled: Boolean = true) {
        builder.divider()
        builder.twoColumnText("Artikal", "Iznos")
        builder.divider('-')

        items.forEach { item ->
            val vatBadge = item.vatRatePercent?.let { String.format(Locale.US, "(%.0f%%)", it) }
            val productName = item.name ?: "Artikal"
            if (isTaxEnabled && vatBadge != null) {
                val truncatedName = truncate(productName, builder.charsPerLine - vatBadge.length - 2)
                builder.twoColumnText(truncatedName, vatBadge)
            } else {
                builder.leftText(truncate(productName, builder.charsPerLine - 2))
            }

            // Fallback path computes totals client-side: total = qty × unit × (1 - discount/100).
            val unitPrice = item.unitPriceWithVat ?: BigDecimal.ZERO
            val qty = item.quantity
            val discount = item.discountPercent ?: BigDecimal.ZERO
            val grossTotal = unitPrice.multiply(qty)
            val discountedTotal = grossTotal
                .multiply(BigDecimal.ONE.subtract(discount.divide(BigDecimal(100), 6, RoundingMode.HALF_UP)))
                .setScale(2, RoundingMode.HALF_UP)

            // Unlike the server paths, the fallback line shows no measure unit after the quantity.
            val qtyPriceLabel = "  ${DisplayLineDiscount.formatQuantity(qty)} x ${String.format(Locale.US, "%.2f", unitPrice)}"
            if (discount > BigDecimal.ZERO) {
                // Gross is rounded to 2 places before the discount is subtracted, so the printed
                // gross minus the printed discount equals the printed final amount. In the example
                // above that is 14.97 − 13.47 = 1.50.
                builder.twoColumnText(qtyPriceLabel, String.format(Locale.US, "%.2f", grossTotal.setScale(2, RoundingMode.HALF_UP)))
                builder.twoColumnText(
                    "  Popust ${String.format(Locale.US, "%.2f%%", discount)}",
                    DisplayLineDiscount.formatPrintedDiscount(grossTotal.setScale(2, RoundingMode.HALF_UP).subtract(discountedTotal))
                )
                builder.rightText(String.format(Locale.US, "%.2f", discountedTotal), bold = true)
            } else {
                builder.twoColumnText(qtyPriceLabel, String.format(Locale.US, "%.2f", discountedTotal))
            }
        }
    }

    /**
     * Prints invoice line items from InvoiceListResponse
     */
    private fun printInvoiceLinesFromList(lines: List<InvoiceLineItem>, isTaxEnabled: Boolean = true) {
        builder.divider()
        builder.twoColumnText("Artikal", "Iznos")
        builder.divider('-')

        lines.forEach { line ->
            val vatBadge = "(${String.format(Locale.US, "%.0f%%", line.vatRate.toDouble())})"
            val productName = line.name
            if (isTaxEnabled) {
                val truncatedName = truncate(productName, builder.charsPerLine - vatBadge.length - 2)
                builder.twoColumnText(truncatedName, vatBadge)
            } else {
                builder.leftText(truncate(productName, builder.charsPerLine - 2))
            }

            val measureUnitSymbol = line.measureUnit?.symbol ?: line.measureUnit?.code ?: "kom"
            val hasDiscount = line.discountPercent > 0
            val serverUnit = line.unitPriceAfterVat
            val serverTotal = line.priceAfterVat

            if (hasDiscount) {
                val originalUnitPrice = DisplayLineDiscount.originalUnitPrice(
                    serverUnit, line.discountPercent, line.originalUnitPriceAfterVat
                )
                val printedDiscount = DisplayLineDiscount.amount(
                    line.quantity, serverUnit, serverTotal,
                    line.discountPercent, line.originalUnitPriceAfterVat
                )
                // BigDecimal.valueOf goes through Double.toString, so a server value such as 0.1
                // stays 0.1 instead of its binary expansion.
                val originalTotal = BigDecimal.valueOf(serverTotal).add(printedDiscount)
                builder.twoColumnText(
                    "  ${DisplayLineDiscount.formatQuantity(line.quantity)}$measureUnitSymbol x ${String.format(Locale.US, "%.2f", originalUnitPrice)}",
                    String.format(Locale.US, "%.2f", originalTotal)
                )
                builder.twoColumnText(
                    "  Popust ${String.format(Locale.US, "%.2f%%", line.discountPercent)}",
                    DisplayLineDiscount.formatPrintedDiscount(printedDiscount)
                )
                builder.rightText(String.format(Locale.US, "%.2f", serverTotal), bold = true)
            } else {
                builder.twoColumnText(
                    "  ${DisplayLineDiscount.formatQuantity(line.quantity)}$measureUnitSymbol x ${String.format(Locale.US, "%.2f", serverUnit)}",
                    String.format(Locale.US, "%.2f", serverTotal)
                )
            }
        }
    }

    /**
     * Prints totals section.
     *
     * When [totalDiscount] is positive, renders a block above the "UKUPNO"
     * line: "Ukupno bez popusta" / "Popust" (with a leading "-"), followed by a
     * single (-) divider. When [totalDiscount] is null, zero, or negative only
     * the UKUPNO line is printed.
     *
     * The section is bracketed by double dividers. UKUPNO is bold and uses
     * double-height only when the total fits (see shouldUseDoubleHeightForTotal).
     */
    private fun printTotals(total: BigDecimal, totalDiscount: BigDecimal?) {
        builder.doubleDivider()

        // Null, zero and negative discounts print only UKUPNO. For a total of 90.00 and a discount
        // of 10.00, the block reads "100.00 EUR" before the discount, then "-10.00 EUR".
        val discount = totalDiscount?.takeIf { it > BigDecimal.ZERO }
        if (discount != null) {
            val preDiscount = total.add(discount)
            val preStr = String.format(Locale.US, "%.2f EUR", preDiscount)
            builder.twoColumnText("Ukupno bez popusta:", preStr)
            // Leading "-" makes the discount amount read as a deduction.
            val discStr = String.format(Locale.US, "-%.2f EUR", discount)
            builder.twoColumnText("Popust:", discStr)
            // Visually separate the discount block from the UKUPNO line.
            builder.divider('-')
        }

        val totalStr = String.format(Locale.US, "%.2f EUR", total)
        val useDoubleHeight = shouldUseDoubleHeightForTotal(totalStr)
        builder.twoColumnText("UKUPNO:", totalStr, bold = true, doubleHeight = useDoubleHeight)

        builder.doubleDivider()
        builder.lineFeed()
    }

    /**
     * Decides whether UKUPNO should be double-height: only when the total
     * string plus 8 characters fits in half the printer line width.
     */
    private fun shouldUseDoubleHeightForTotal(totalStr: String): Boolean {
        val halfWidth = builder.charsPerLine / 2
        // Double height applies only to short totals. With 32 characters per line, half width is
        // 16: "9.99 EUR" (8 + 8 = 16) prints double height, while "1234.56 EUR" (11 + 8 = 19)
        // prints at normal height.
        return totalStr.length + 8 <= halfWidth
    }

    /**
     * Prints VAT breakdown (per rate).
     * Columns: Stopa, Osnovica, PDV
     */
    private fun printTaxBreakdown(vatGroups: List<VatGroupInfo>) {
        // With no groups, nothing is printed, not even the column header.
        if (vatGroups.isEmpty()) return

        builder.threeColumnText("Stopa", "Osnovica", "PDV")
        builder.divider('-')

        var totalBase = BigDecimal.ZERO
        var totalVat = BigDecimal.ZERO

        vatGroups.forEach { group ->
            val rate = String.format(Locale.US, "%.0f%%", group.rate)
            val base = String.format(Locale.US, "%.2f", group.base)
            val vat = String.format(Locale.US, "%.2f", group.amount)
            builder.threeColumnText(rate, base, vat)
            // Totals add the unformatted group values and are rounded only when printed. They can
            // therefore differ by a cent from adding the printed rows: two rows of 0.125 print
            // 0.13 each, but the total prints 0.25.
            totalBase = totalBase.add(group.base)
            totalVat = totalVat.add(group.amount)
        }

        builder.divider('-')
        val totalBaseStr = String.format(Locale.US, "%.2f", totalBase)
        val totalVatStr = String.format(Locale.US, "%.2f", totalVat)
        builder.threeColumnText("Ukupno:", totalBaseStr, totalVatStr)
        builder.lineFeed()
    }

    /**
     * Prints payment methods breakdown
     */
    private fun printPaymentMethods(
        paymentMethods: List<PaymentMethodResponse>?,
        fallbackPayments: List<InvoiceRequest.PaymentItem>?,
        total: BigDecimal
    ) {
        builder.divider()

        // Precedence is backend methods, then request items, then a single "Gotovina" line for the
        // full total, so this section is never empty.
        if (!paymentMethods.isNullOrEmpty()) {
            paymentMethods.forEach { method ->
                val methodName = method.displayLabel
                // A method with no amount prints as 0.00 EUR.
                val amount = method.amount ?: BigDecimal.ZERO
                val amountStr = String.format(Locale.US, "%.2f EUR", amount)
                builder.twoColumnText(methodName, amountStr)
            }
        } else if (!fallbackPayments.isNullOrEmpty()) {
            fallbackPayments.forEach { payment ->
                val methodName = getPaymentMethodLabel(payment.type)
                val amountStr = String.format(Locale.US, "%.2f EUR", payment.amount)
                builder.twoColumnText(methodName, amountStr)
            }
        } else {
            val totalStr = String.format(Locale.US, "%.2f EUR", total)
            builder.twoColumnText("Gotovina", totalStr)
        }
    }

    /**
     * Prints payment methods from InvoiceListResponse
     */
    private fun printPaymentMethodsFromList(paymentMethods: List<PaymentMethodItem>?, total: BigDecimal) {
        builder.divider()

        if (!paymentMethods.isNullOrEmpty()) {
            paymentMethods.forEach { method ->
                val methodName = method.displayName
                val amountStr = String.format(Locale.US, "%.2f EUR", method.amount)
                builder.twoColumnText(methodName, amountStr)
            }
        } else {
            val totalStr = String.format(Locale.US, "%.2f EUR", total)
            builder.twoColumnText("Gotovina", totalStr)
        }
    }

    /**
     * Prints fiscal data (IKOF, JIKR) and QR code
     * JIKR is always displayed (even when empty - for offline sync scenario)
     */
    private fun printFiscalData(ikof: String?, jikr: String?, qrCodeUrl: String?, qrCodeSize: Int, invType: String? = null, summaryReferences: List<SummaryReference>? = null) {
        builder.divider()

        // Print referenced IKOF entries (ikof, issue time, amount) right after the divider
        if (!summaryReferences.isNullOrEmpty()) {
            builder.leftText("IKOF Referenca:", bold = true)
            summaryReferences.forEach { ref ->
                builder.leftText("  ${ref.ikof ?: ""}")
                val dt = ref.issueDateTime?.let { formatIssueDatetime(it) } ?: ""
                val amt = ref.amount?.let { String.format(Locale.US, "%.2f", it) } ?: ""
                builder.twoColumnText("  $dt", amt)
            }
        }

        // Hide IKOF/JIKR for proforma invoices
        val isProforma = invType?.uppercase() == "PROFORMA"

        if (!isProforma) {
            if (ikof != null) {
                builder.leftText("IKOF: $ikof")
            }
            // JIKR is printed even when null, as an empty value, while IKOF is printed only when
            // present.
            builder.leftText("JIKR: ${jikr ?: ""}")
        }

        // Print QR code as bitmap
        if (qrCodeUrl != null) {
            // Map the configured qrCodeSize to the printed bitmap width
            val printerWidth = when {
                // The default qrCodeSize of 200 maps to a 288-pixel-wide bitmap; anything above
                // 200 maps to 320.
                qrCodeSize <= 150 -> 240
                qrCodeSize <= 200 -> 288
                else -> 320
            }
            // A QR failure is only logged, and the rest of the receipt is still built and
            // returned.
            try {
                Log.d(TAG, "Printing QR code as bitmap, targetWidth: $printerWidth, url: $qrCodeUrl")
                builder.printQrCodeAsBitmap(qrCodeUrl, printerWidth)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to print QR code", e)
                // The receipt is printed without a QR code in this case
            }
        }
    }

    /**
     * Prints footer with attribution
     */
    private fun printFooter() {
        builder.divider()
        builder.centerText("Powered by Atlas", bold = true)
        builder.lineFeed(3)
    }

    private fun printNonVatBanner() {
        builder.centerText("IZDAVALAC RACUNA", bold = true)
        builder.centerText("NIJE U PDV SISTEMU", bold = true)
    }

    /**
     * Parse ISO datetime to LocalDateTime converted to the app's configured timezone.
     * Handles: "2026-05-05T18:21:19.895945Z" (UTC instant), "2026-05-05T18:21:19+02:00" (with offset),
     *          "2026-05-05T20:21:19" (no offset — taken as app-zone wall time)
     */
    private fun parseToAppZone(datetime: String?): LocalDateTime? {
        // Parse order matters. A "Z" instant succeeds in the first attempt, an explicit offset
        // falls through to OffsetDateTime, and a string with neither is read as app-zone wall
        // time. Null, empty or unparseable input returns null.
        if (datetime.isNullOrEmpty()) return null
        val zone = JalvaViaApplication.instance.settingsManager.getAppZoneId()
        return try {
            val instant = Instant.parse(datetime)
            LocalDateTime.ofInstant(instant, zone)
        } catch (_: Exception) {
            try {
                val odt = OffsetDateTime.parse(datetime)
                odt.atZoneSameInstant(zone).toLocalDateTime()
            } catch (_: Exception) {
                try {
                    // No offset on the string — treat as already in app-zone wall time.
                    LocalDateTime.parse(datetime.take(19))
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Formats ISO datetime (e.g., "2026-05-05T18:21:19.895945Z") to
     * "dd.MM.yyyy HH:mm" in the app's configured timezone.
     */
    private fun formatIssueDatetime(datetime: String?): String {
        if (datetime.isNullOrEmpty()) {
            // With no timestamp, the current device time is printed, formatted in the device's
            // default time zone rather than through getAppZoneId().
            return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
        }
        val ldt = parseToAppZone(datetime)
        return ldt?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            ?: datetime.take(16).replace("T", " ")
    }

    /**
     * Formats supply date (e.g., "2026-05-05") to "dd.MM.yyyy"
     */
    private fun formatSupplyDate(supplyDate: String): String {
        return try {
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            // take(10) lets a full ISO timestamp be passed in; only its date part is parsed.
            val date = inputFormatter.parse(supplyDate.take(10))
            // If parsing yields null, the input is returned unchanged; an exception instead
            // returns its first 10 characters.
            date?.let { outputFormatter.format(it) } ?: supplyDate
        } catch (e: Exception) {
            // Try simple string manipulation as fallback
            supplyDate.take(10)
        }
    }

    /**
     * Truncate string to fit line width
     */
    private fun truncate(text: String, maxLength: Int): String {
        // When the text is longer than maxLength, maxLength must be at least 2, because take()
        // throws on a negative count. The result is exactly maxLength characters, ending in "..".
        return if (text.length > maxLength) {
            text.take(maxLength - 2) + ".."
        } else {
            text
        }
    }

    /**
     * Maps payment type codes to human-readable labels.
     *
     * Delegates to [PaymentMethodLabels.short].
     */
    private fun getPaymentMethodLabel(type: String): String =
        PaymentMethodLabels.short(type)

    /**
     * Calculates VAT breakdown from invoice lines.
     *
     * Invoice lines: use the server `priceBeforeVat` / `vatAmount` values.
     *
     * Fallback (no invoice lines, request items used instead):
     * ```
     * totalAfterDiscount = quantity × pricePerItem × (1 - discount/100)
     * priceBeforeVat     = totalAfterDiscount / (1 + vatRate/100)
     * vatAmount          = totalAfterDiscount - priceBeforeVat
     * ```
     */
    private fun calculateVatBreakdown(
        invoiceLines: List<InvoiceLineResponse>?,
        fallbackItems: List<InvoiceRequest.LineItem>?
    ): List<VatGroupInfo> {
        // Rates are map keys compared with BigDecimal.equals, which counts scale, so rates of 20
        // and 20.00 would land in separate rows; lines from one source share a scale and group
        // together.
        val grouped = mutableMapOf<BigDecimal, VatGroupInfo>()

        if (!invoiceLines.isNullOrEmpty()) {
            invoiceLines.forEach { line ->
                val vatRate = line.vatRate ?: return@forEach
                // Missing server values count as zero.
                val priceBeforeVat = line.priceBeforeVat ?: BigDecimal.ZERO
                val vat = line.vatAmount ?: BigDecimal.ZERO

                grouped[vatRate]?.let { existing ->
                    grouped[vatRate] = existing.copy(
                        base = existing.base.add(priceBeforeVat),
                        amount = existing.amount.add(vat)
                    )
                } ?: run {
                    grouped[vatRate] = VatGroupInfo(
                        rate = vatRate,
                        base = priceBeforeVat,
                        amount = vat
                    )
                }
            }
        } else if (!(fallbackItems.isNullOrEmpty())) {
            fallbackItems.forEach { item ->
                val vatRate = item.vatRatePercent ?: return@forEach
                val unitPrice = item.unitPriceWithVat ?: BigDecimal.ZERO
                val quantity = item.quantity
                val discountPercent = item.discountPercent ?: BigDecimal.ZERO

                // Fallback path: total after discount / strip VAT.
                val totalWithVat = unitPrice.multiply(quantity)
                    .multiply(BigDecimal.ONE.subtract(discountPercent.divide(BigDecimal(100), 6, RoundingMode.HALF_UP)))
                    .setScale(2, RoundingMode.HALF_UP)
                // Strips VAT from the discounted gross, rounding the base HALF_UP to 2 places. VAT
                // is the remainder, so base + vat always equals the gross. For 13.47 at 20%: 13.47
                // / 1.200000 = 11.225, which rounds to 11.23, leaving VAT 2.24.
                val divisor = BigDecimal.ONE.add(vatRate.divide(BigDecimal(100), 6, RoundingMode.HALF_UP))
                val base = totalWithVat.divide(divisor, 2, RoundingMode.HALF_UP)
                val vat = totalWithVat.subtract(base)

                grouped[vatRate]?.let { existing ->
                    grouped[vatRate] = existing.copy(
                        base = existing.base.add(base),
                        amount = existing.amount.add(vat)
                    )
                } ?: run {
                    grouped[vatRate] = VatGroupInfo(
                        rate = vatRate,
                        base = base,
                        amount = vat
                    )
                }
            }
        }

        // Rows print with the highest rate first.
        return grouped.values.sortedByDescending { it.rate }
    }

    /**
     * Calculates VAT breakdown from InvoiceListResponse invoiceLines.
     */
    private fun calculateVatBreakdownFromList(lines: List<InvoiceLineItem>): List<VatGroupInfo> {
        val grouped = mutableMapOf<BigDecimal, VatGroupInfo>()

        lines.forEach { line ->
            val vatRate = BigDecimal.valueOf(line.vatRate)
            val base = BigDecimal.valueOf(line.priceBeforeVat)
            val vat = BigDecimal.valueOf(line.vatAmount)

            grouped[vatRate]?.let { existing ->
                grouped[vatRate] = existing.copy(
                    base = existing.base.add(base),
                    amount = existing.amount.add(vat)
                )
            } ?: run {
                grouped[vatRate] = VatGroupInfo(
                    rate = vatRate,
                    base = base,
                    amount = vat
                )
            }
        }

        return grouped.values.sortedByDescending { it.rate }
    }

    /**
     * Data class for VAT breakdown
     */
    data class VatGroupInfo(
        val rate: BigDecimal,
        val base: BigDecimal,
        val amount: BigDecimal
    )

    companion object {
        private const val TAG = "EscPosInvoicePrinter"
    }
}

/**
 * The customer's order number, first and prominent on the receipt: a bold label, the number in
 * double size, then a divider.
 */
private fun customerOrderNumberBlock(builder: EscPosBuilder, orderNumber: Int) {
    builder.centerText("BROJ PORUDŽBINE", bold = true)
    builder.alignCenter().doubleSize().boldOn().textLine(orderNumber.toString())
    builder.boldOff().normalSize().alignLeft()
    builder.divider('-')
}
