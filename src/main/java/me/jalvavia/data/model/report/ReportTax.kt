/*
 * Carries a report's total tax as a non-null BigDecimal.
 */
package me.jalvavia.data.model.report

import java.io.Serializable
import java.math.BigDecimal

data class ReportTax(val total: BigDecimal) : Serializable
