/*
 * Serializable report payload listing product sales per cashier, with report-wide quantity,
 * discount and amount totals.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Every field is nullable, so readers must handle any absent value, including the totals.
 */
data class SalesByProductsByCashierResponse(
        val reportType: String?,
        val period: ReportPeriod?,
        val businessUnit: BusinessUnitInfo?,
        val filters: SalesFilters?,
        val cashiers: List<CashierProductGroup>?,
        val grandTotalQuantity: BigDecimal?,
        val grandTotalDiscount: BigDecimal?,
        val grandTotalAmount: BigDecimal?,
        val generatedAt: String?,
        val operator: OperatorInfo?
) : Serializable
