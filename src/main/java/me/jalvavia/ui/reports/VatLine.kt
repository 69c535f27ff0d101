package me.jalvavia.ui.reports

import java.math.BigDecimal

/**
 * One VAT line of the summary's tax breakdown.
 *
 * - [base]: net amount taxed at [rate].
 * - [tax]: VAT at [rate].
 * - [turnover]: gross turnover at [rate].
 */
internal data class VatLine(val rate: String, val base: BigDecimal, val tax: BigDecimal,
                           val turnover: BigDecimal) {
    /**
     * Computed from the rate string on every read and never stored in the data class fields.
     */
    val exempt: Boolean get() = isExemptRate(rate)
}
