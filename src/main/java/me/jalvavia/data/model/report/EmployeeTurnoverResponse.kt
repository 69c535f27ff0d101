package me.jalvavia.data.model.report

import java.io.Serializable

/** Satış yapan personel bazında ciro. */
data class EmployeeTurnoverResponse(
    val period: ReportPeriod?,
    val businessUnit: BusinessUnitInfo?,
    val totals: CashierPaymentBreakdown?,
    val cashiers: List<CashierPaymentBreakdown>?,
) : Serializable
