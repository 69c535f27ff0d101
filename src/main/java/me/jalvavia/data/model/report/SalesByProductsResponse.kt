/*
 * Serializable report payload grouping product sales into category sections, with report-wide
 * quantity, discount and amount totals.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

/**
 * Same shape as the per-cashier response except that sections replace cashiers; all fields
 * nullable.
 */
data class SalesByProductsResponse(
        val reportType: String?,
        val period: ReportPeriod?,
        val businessUnit: BusinessUnitInfo?,
        val filters: SalesFilters?,
        val sections: List<CategorySection>?,
        val grandTotalQuantity: BigDecimal?,
        val grandTotalDiscount: BigDecimal?,
        val grandTotalAmount: BigDecimal?,
        val generatedAt: String?,
        val operator: OperatorInfo?
) : Serializable
