package me.jalvavia.util.printer

/**
 * One printer's standing condition.
 *
 * @param condition the fault to explain
 * @param driver the driver the observation came from
 * @param sinceMs when the condition was first observed
 * @param lastSeenMs when it was last observed
 * @param observedOnly true when the condition was inferred rather than reported by the driver
 */
data class PrinterConditionReport(
    val condition: PrinterCondition,
    val driver: String,
    val sinceMs: Long,
    val lastSeenMs: Long,
    val observedOnly: Boolean,
)
