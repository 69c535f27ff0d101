/*
 * Models one fiscal report as a Serializable data class: a required report type with nullable
 * sections for company, terminal, period, totals, VAT rates, fiscal ranges, invoice categories,
 * payments and cash.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * All sections but reportType may be null, so readers must check each one; builtOnDevice defaults
 * to false when not passed.
 */
data class FiscalReportResponse(
    val reportType: String,
    
    val company: CompanyInfo?,
    
    val businessUnit: BusinessUnitInfo?,
    
    val posTerminal: PosTerminalInfo?,
    
    val period: ReportPeriod?,
    
    val totals: FiscalTotals?,
    
    val vatBreakdown: List<VatRateBreakdown>?,
    
    val fiscalInvoiceRange: FiscalRange?,
    
    val fiscalDayRange: FiscalRange?,
    
    val correctiveInvoices: InvoiceCategoryBreakdown?,
    
    val offlineInvoices: InvoiceCategoryBreakdown?,
    
    val orderInvoices: InvoiceCategoryBreakdown?,
    
    val cashPayments: CashPaymentBreakdown?,
    
    val nonCashPayments: NonCashPaymentBreakdown?,
    
    val withdrawalTotal: BigDecimal?,
    
    val cashCalculation: CashCalculation?,
    
    val generatedAt: String?,
    
    val operator: OperatorInfo?,
    
    /** True when the report was built on the device. */
    val builtOnDevice: Boolean = false
) : Serializable
