package me.jalvavia.util.printer

import android.content.Context
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.terminal.PrinterOutageHistory
import me.jalvavia.util.log.FileLogger

/**
 * On-device log of printer outages. An outage is a run of failed probes (or
 * a paper-out state) that ends at the next matching reply. Episode detail
 * goes to FileLogger; the terminal keeps only an aggregate, returned by
 * [snapshot].
 *
 * Thread-safe (monitor-synchronized); persistence runs inside the monitor so
 * save order can never regress the stored aggregate.
 */
object PrinterOutages {

    private const val TAG = "PrinterOutage"
    private const val PREFS = "printer_outage_history"
    private const val KEY_HISTORY = "history"

    /**
     * Lazy, so preferences are opened on first use. JalvaViaApplication.instance must be set by
     * then.
     */
    private val tracker: PrinterOutageTracker by lazy {
        val prefs = JalvaViaApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        PrinterOutageTracker(
            load = { prefs.getString(KEY_HISTORY, null) },
            save = { prefs.edit().putString(KEY_HISTORY, it).apply() },
        )
    }

    /**
     * The probe answered `paperOut=true`: opens a paper-out episode and
     * closes an open no-response one. The paper-out episode is closed via
     * [onOk].
     */
    fun onPaperOut(): Long? = record { tracker.onPaperOut() }

    /** The health probe produced no answer. */
    fun onNoAnswer(): Long? = record { tracker.onNoAnswer() }

    /** The probe answered: an open no-response run ended. */
    fun onAnswered(): Long? = record { tracker.onAnswered() }

    /**
     * A print confirmed (or a status check read `paperOut=false`) that the
     * printer prints and has paper: any open paperOut AND no-response
     * episode ends.
     */
    fun onOk(): Long? = record { tracker.onOk() }

    /**
     * The cumulative aggregate for the regular sync body, or null when
     * nothing has been persisted yet. Fail-open: any error → null, never a
     * throw.
     */
    fun snapshot(): PrinterOutageHistory? = runCatching { tracker.summary() }.getOrNull()

    /** Runs one evaluation, logs each transition, and returns the length
     *  (seconds) of a no-response outage it just closed — null otherwise. */
    private fun record(reading: () -> List<PrinterOutageTracker.Change>): Long? {
        // A failing evaluation yields null and logs nothing, so callers never see a throw.
        val changes = runCatching(reading).getOrNull() ?: return null
        // Logged in the tracker's order: ends before starts.
        changes.forEach { FileLogger.i(TAG, line(it)) }
        // Only a closed no-response episode reports a duration. Closing a paper-out episode
        // returns null.
        return changes
            .firstOrNull { it.ended && it.state == PrinterOutageTracker.NO_RESPONSE }
            ?.episode?.durationSec
    }

    private fun line(change: PrinterOutageTracker.Change): String {
        val e = change.episode
        // A missing screen label logs as "unknown" and a missing on-time as "-".
        return if (change.ended) {
            "PRINTER_OUTAGE ended state=${change.state} from=${e.startedAt} to=${e.endedAt} " +
                "durationSec=${e.durationSec} screenAtStart=${e.screenAtStart ?: "unknown"} " +
                "screenAtEnd=${e.screenAtEnd ?: "unknown"} screenOnForSec=${e.screenOnForSec ?: "-"}"
        } else {
            "PRINTER_OUTAGE started state=${change.state} screen=${e.screenAtStart ?: "unknown"}"
        }
    }
}
