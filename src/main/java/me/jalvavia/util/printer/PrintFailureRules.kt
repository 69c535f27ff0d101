package me.jalvavia.util.printer

/**
 * Whether a failed print waits on a person rather than being a fault of the printer.
 */
object PrintFailureRules {

    /** A printer that stops answering this soon after a paper-out is taken to be the same paper condition. */
    const val PAPER_THEN_HANG_WINDOW_MS = 10 * 60 * 1000L

    /**
     * True for an operator condition itself, and for NOT_RESPONDING within [PAPER_THEN_HANG_WINDOW_MS] of the
     * last operator condition ([lastOperatorConditionAtMs] is 0 when there was none).
     */
    fun isWaitingForOperator(kind: PrinterErrorKind, lastOperatorConditionAtMs: Long, nowMs: Long): Boolean =
        when {
            kind.isOperatorCondition -> true
            kind == PrinterErrorKind.NOT_RESPONDING ->
                lastOperatorConditionAtMs > 0L && nowMs - lastOperatorConditionAtMs in 0..PAPER_THEN_HANG_WINDOW_MS
            else -> false
        }
}
