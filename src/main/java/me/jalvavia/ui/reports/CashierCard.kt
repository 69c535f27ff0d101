package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.CashierPaymentBreakdown

/** Karticu jednog operatera (naplata po nacinu placanja). */
data class CashierCard(val name: String, val breakdown: CashierPaymentBreakdown, val accent: Boolean)
