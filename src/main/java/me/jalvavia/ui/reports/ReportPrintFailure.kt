package me.jalvavia.ui.reports

import me.jalvavia.util.printer.PrinterCondition

/**
 * A failed report print as data; either field may be null, both are for a throw.
 */
data class ReportPrintFailure(
    /** The printer's typed outcome; null when unknown, as for a throw. */
    val condition: PrinterCondition?,
    /** The printer's own words; null when unknown, as for a throw. */
    val message: String?,
)
