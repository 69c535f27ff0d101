package me.jalvavia.util.printer

import android.content.Context
import java.time.Instant

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.terminal.PrinterEpisodeData
import me.jalvavia.data.model.terminal.PrinterHealthData
import me.jalvavia.util.log.FileLogger

/**
 * Observe-only printer health recorder. Logs printer state changes and ended
 * episodes, keeps the latest state for [snapshot] and feeds paper_out /
 * cover_open readings of the told drivers into [PrinterConditionState].
 * Printing itself is unchanged by anything here.
 */
object PrinterStatusObserver {

    private const val TAG = "PrinterStatus"
    private const val PREFS = "printer_status_history"
    private const val KEY_HISTORY = "history"

    @Volatile
    private var current: PrinterHealthData? = null

    // closed episodes persisted in shared preferences so they survive restarts
    private val tracker by lazy {
        val prefs = JalvaViaApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        PrinterEpisodeTracker(
            load = { prefs.getString(KEY_HISTORY, null) },
            save = { prefs.edit().putString(KEY_HISTORY, it).apply() },
        )
    }

    /** Feed one status callback result. Thread-safe; logs state only on change. */
    @Synchronized
    fun record(
        driver: String,
        state: String,
        code: Int? = null,
        raw: String? = null,
        wouldBlock: Boolean = false,
        isReading: Boolean = true,
        isPrint: Boolean = true,
    ) {
        val shownCode: Any = code ?: "-"
        // Runs before the duplicate check below, so repeated callbacks still reach episode
        // tracking. A non-null result means an episode has just ended.
        val data: PrinterEpisodeData? = tracker.observe(state, code, wouldBlock, isReading, isPrint)
        // Only real readings drive the paper-out and cover-open condition. Calls with isReading
        // false reach the tracker but never touch the condition state.
        if (isReading) feedCondition(driver, state, wouldBlock)
        if (data != null) {
            FileLogger.i(
                TAG,
                "PRINTER_EPISODE ended driver=$driver state=${data.state} code=${data.code ?: "-"} " +
                    "from=${data.startedAt} to=${data.endedAt} prints=${data.prints} " +
                "(observe-only)",
            )
        }
        val last = current
        // A repeat of the same driver, state and code changes nothing and logs nothing, so current
        // keeps the timestamp of the first sighting. A change in raw or wouldBlock alone does not
        // count as a new state.
        if (last != null && last.driver == driver && last.state == state && last.code == code) return
        val now = Instant.now().toString()
        current = PrinterHealthData(driver, state, code, raw, wouldBlock, now)
        FileLogger.i(
            TAG,
            "PRINTER_STATE driver=$driver state=$state code=$shownCode" +
                (if (raw != null) " raw=$raw" else "") +
                " wouldBlock=$wouldBlock (observe-only: printing unchanged)",
        )
    }

    /** Drivers whose readings are reported to [PrinterConditionState]. */
    private val TOLD_DRIVERS = setOf("serial")

    private fun feedCondition(driver: String, state: String, wouldBlock: Boolean) {
        if (driver !in TOLD_DRIVERS) return
        // A blocking state other than paper_out or cover_open, such as overheated, neither reports
        // a condition nor clears one.
        when {
            wouldBlock && state == "paper_out" ->
                PrinterConditionState.report(PrinterCondition.PAPER_OUT, driver = driver, observedOnly = true)
            wouldBlock && state == "cover_open" ->
                PrinterConditionState.report(PrinterCondition.COVER_OPEN, driver = driver, observedOnly = true)
            !wouldBlock ->
                PrinterConditionState.onObservedOk(driver)
        }
    }

    /**
     * Null until the first record call. The episode summary is read when this is called, not
     * stored with the state.
     */
    fun snapshot(): PrinterHealthData? =
        current?.copy(history = tracker.summary())
}
