/*
 * Holds one serializable snapshot that can carry the data of several report kinds at once, with a
 * nullable field for each section; only the sections of the kind being carried are expected to be
 * set. The conversion methods rebuild a specific response type from that snapshot by passing the
 * matching fields through. They share no state and can be called in any order on the same
 * instance. toFiscalReport turns a null reportType into an empty string and is the only conversion
 * that passes builtOnDevice on. The others pass a null reportType through unchanged.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Report data snapshot.
 *
 * All report-type-specific fields are nullable; only fields relevant to the
 * given [reportType] are populated.
 */
data class ReportData(
    val reportType: String?,
    val generatedAt: String?,
    val operator: OperatorInfo?,

    // Time period
    val period: ReportPeriod?,

    // Fiscal reports: common
    val company: CompanyInfo?,
    val businessUnit: BusinessUnitInfo?,
    val posTerminal: PosTerminalInfo?,

    // Fiscal reports: totals
    val totals: FiscalTotals?,
    val vatBreakdown: List<VatRateBreakdown>?,

    // Fiscal reports: ranges
    val fiscalInvoiceRange: FiscalRange?,
    val fiscalDayRange: FiscalRange?,

    // Fiscal reports: invoice categories
    val correctiveInvoices: InvoiceCategoryBreakdown?,
    val offlineInvoices: InvoiceCategoryBreakdown?,
    val orderInvoices: InvoiceCategoryBreakdown?,

    // Fiscal reports: payment breakdown
    val cashPayments: CashPaymentBreakdown?,
    val nonCashPayments: NonCashPaymentBreakdown?,
    val withdrawalTotal: BigDecimal?,

    // Fiscal reports: cash calculation
    val cashCalculation: CashCalculation?,

    // Sales by products
    val filters: SalesFilters?,
    val sections: List<CategorySection>?,
    val grandTotalQuantity: BigDecimal?,
    val grandTotalDiscount: BigDecimal?,
    val grandTotalAmount: BigDecimal?,

    // Customer turnover
    val contactId: Int?,
    val contactName: String?,
    val revenue: ReportRevenue?,
    val orders: ReportOrders?,
    val tax: ReportTax?,
    val lineItems: List<CustomerLineItem>?,

    // Employee turnover and sales by products by cashier
    val cashiers: List<CashierPaymentBreakdown>?,

    // Journal
    val taxBreakdown: List<TaxBreakdownItem>?,
    val invoiceRange: InvoiceRange?,
    val paymentCounts: PaymentCounts?,
    val invoiceTypeBreakdown: InvoiceTypeBreakdown?,
    val discount: DiscountInfo?,
    val paymentBreakdown: PaymentBreakdown?,
    val entries: List<JournalEntry>?,
    val dailySubtotals: List<JournalDailySubtotal>?,
    val summary: JournalSummary?,

    // True when the report was built on the device
    val builtOnDevice: Boolean = false,
) : Serializable {

    // ── Conversion back to report response types ──

    fun toFiscalReport(): FiscalReportResponse = FiscalReportResponse(
        reportType = reportType ?: "",
        company = company,
        businessUnit = businessUnit,
        posTerminal = posTerminal,
        period = period,
        totals = totals,
        vatBreakdown = vatBreakdown,
        fiscalInvoiceRange = fiscalInvoiceRange,
        fiscalDayRange = fiscalDayRange,
        correctiveInvoices = correctiveInvoices,
        offlineInvoices = offlineInvoices,
        orderInvoices = orderInvoices,
        cashPayments = cashPayments,
        nonCashPayments = nonCashPayments,
        withdrawalTotal = withdrawalTotal,
        cashCalculation = cashCalculation,
        generatedAt = generatedAt,
        operator = operator,
        builtOnDevice = builtOnDevice
    )

    // Builds the sales-by-products response from the period, business unit, filters, top-level
    // sections and the three grand totals. Customer, cashier and journal fields are not carried
    // over, and neither is builtOnDevice.
    fun toSalesByProducts(): SalesByProductsResponse = SalesByProductsResponse(
        reportType = reportType,
        period = period,
        businessUnit = businessUnit,
        filters = filters,
        sections = sections,
        grandTotalQuantity = grandTotalQuantity,
        grandTotalDiscount = grandTotalDiscount,
        grandTotalAmount = grandTotalAmount,
        generatedAt = generatedAt,
        operator = operator
    )

    // Builds the customer turnover response from the contact, period, revenue, orders, tax and
    // line items. Unlike the other conversions, it drops businessUnit, generatedAt and operator.
    fun toCustomerTurnover(): CustomerTurnoverResponse = CustomerTurnoverResponse(
        reportType = reportType,
        contactId = contactId,
        contactName = contactName,
        period = period,
        revenue = revenue,
        orders = orders,
        tax = tax,
        lineItems = lineItems
    )

    // Builds the employee turnover response and adds a summary row with the fixed label "Ukupno"
    // and a null second constructor argument. Each payment column of that row is summed on its own
    // over every cashier, with a null amount counted as BigDecimal.ZERO. For example, gotovina
    // values 10.00 and null give 0 + 10.00 + 0 = 10.00, and BigDecimal.add keeps the larger scale,
    // 2. A null or empty cashiers list gives null totals rather than a row of zeros, while
    // cashiers itself is passed through unchanged.
    fun toEmployeeTurnover(): EmployeeTurnoverResponse = EmployeeTurnoverResponse(
        period = period,
        businessUnit = businessUnit,
        // Summary row over all cashiers, null when there are none
        totals = cashiers?.takeIf { it.isNotEmpty() }?.let { list ->
            CashierPaymentBreakdown(
                "Ukupno",
                null,
                gotovina = list.map { it.gotovina ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                kartica = list.map { it.kartica ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                biznisKartica = list.map { it.biznisKartica ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                virman = list.map { it.virman ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                avans = list.map { it.avans ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                narudzba = list.map { it.narudzba ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                ostalaGotovina = list.map { it.ostalaGotovina ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) },
                ostalo = list.map { it.ostalo ?: BigDecimal.ZERO }.fold(BigDecimal.ZERO) { acc, v -> acc.add(v) }
            )
        },
        cashiers = cashiers
    )

    // Builds the by-cashier sales response by mapping each cashier entry to a CashierProductGroup.
    // Each group takes the entry's userId, userName, fiscalCode, sections and three subtotals, and
    // payment columns are left out. A null cashiers list stays null and an empty one becomes an
    // empty list. The grand totals come from the snapshot and are not recomputed from the cashier
    // subtotals.
    fun toSalesByProductsByCashier(): SalesByProductsByCashierResponse = SalesByProductsByCashierResponse(
        reportType = reportType,
        period = period,
        businessUnit = businessUnit,
        filters = filters,
        cashiers = cashiers?.map { cashier ->
            CashierProductGroup(
                userId = cashier.userId,
                userName = cashier.userName,
                fiscalCode = cashier.fiscalCode,
                sections = cashier.sections,
                subtotalQuantity = cashier.subtotalQuantity,
                subtotalDiscount = cashier.subtotalDiscount,
                subtotalAmount = cashier.subtotalAmount
            )
        },
        grandTotalQuantity = grandTotalQuantity,
        grandTotalDiscount = grandTotalDiscount,
        grandTotalAmount = grandTotalAmount,
        generatedAt = generatedAt,
        operator = operator
    )
}
