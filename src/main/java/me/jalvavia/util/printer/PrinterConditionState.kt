package me.jalvavia.util.printer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.jalvavia.util.log.FileLogger

/**
 * Process-wide receipt-printer condition: what this terminal's screen and log show.
 */
object PrinterConditionState {
    private const val TAG = "PrinterCondition"

    private val _current = MutableStateFlow<PrinterConditionReport?>(null)

    val current: StateFlow<PrinterConditionReport?> = _current.asStateFlow()

    /**
     * Wall-clock of the last operator-told condition (hardware, not NOT_RESPONDING);
     * reset to 0 once a print goes through.
     */
    @Volatile
    var lastOperatorConditionAtMs: Long = 0L
        private set

    /**
     * Synchronized so the read-compare-write of _current cannot interleave between callers. The
     * StateFlow alone would not stop that.
     */
    @Synchronized
    fun report(
        condition: PrinterCondition,
        driver: String,
        observedOnly: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // NOT_RESPONDING never stamps this time. Any other condition stamps it, even a repeat of
        // the current one.
        if (condition != PrinterCondition.NOT_RESPONDING) lastOperatorConditionAtMs = nowMs
        val prior = _current.value
        // A match needs both condition and driver. The same condition from another driver replaces
        // the report with both times set to nowMs, and logs.
        if (prior != null && prior.condition == condition && prior.driver == driver) {
            // Same condition from the same driver: just refresh lastMs.
            _current.value = prior.copy(lastSeenMs = nowMs, observedOnly = observedOnly)
            return
        }
        _current.value = PrinterConditionReport(condition, driver, nowMs, nowMs, observedOnly)
        FileLogger.i(
            TAG,
            "PRINTER_CONDITION ${condition.name} driver=$driver" +
                (if (prior == null) "" else " (was ${prior.condition.name})") +
                if (observedOnly) {
                    " — observed only, printing unchanged"
                } else if (condition == PrinterCondition.NOT_RESPONDING) {
                    " — operator told; queued receipts retry once a minute"
                } else {
                    " — operator told; queued receipts wait without spending attempts"
                },
        )
    }

    /**
     * A real print just went through: clears the reported condition, unless it is
     * only observed (those clear when the printer reports ok again).
     */
    @Synchronized
    fun onPrintSucceeded(
        driver: String,
    ) {
        // Zeroed before the null check, so a successful print always clears the timestamp, even
        // when an observed-only report is kept.
        lastOperatorConditionAtMs = 0L
        val prior = _current.value ?: return
        // No driver check here. A print through any driver clears a told condition.
        if (prior.observedOnly) return
        _current.value = null
        FileLogger.i(
            TAG,
            "PRINTER_CONDITION cleared driver=$driver — a print went through (was ${prior.condition.name})",
        )
    }

    /**
     * The printer reports ok again: clears an observed-only condition from the same driver.
     */
    @Synchronized
    fun onObservedOk(
        driver: String,
    ) {
        val prior = _current.value ?: return
        // Only the driver that reported an observed-only condition clears it. Told conditions
        // ignore this path.
        if (!prior.observedOnly || prior.driver != driver) return
        _current.value = null
        FileLogger.i(
            TAG,
            "PRINTER_CONDITION cleared driver=$driver — the printer reports ok again (was ${prior.condition.name})",
        )
    }

    internal fun resetForTest() {
        _current.value = null
        lastOperatorConditionAtMs = 0L
    }
}
