package me.jalvavia.util.printer

import com.google.gson.Gson
import java.time.Instant
import me.jalvavia.data.model.terminal.PrinterOutageEpisodeData
import me.jalvavia.data.model.terminal.PrinterOutageHistory
import me.jalvavia.data.model.terminal.PrinterOutageKindData
import me.jalvavia.util.log.ScreenState

/**
 * Episode bookkeeping behind [PrinterOutages], with storage, clock and
 * screen reading injected.
 */
internal class PrinterOutageTracker(
    private val load: () -> String?,
    private val save: (json: String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val screen: () -> ScreenState.Reading = { ScreenState.read() },
) {

    /** One state transition, for the caller to log/act on. */
    data class Change(
        val state: String,
        val episode: PrinterOutageEpisodeData,
        /** True when this transition CLOSED an episode, false when it OPENED one. */
        val ended: Boolean,
    )

    companion object {
        const val NO_RESPONSE = "no_response"
        const val PAPER_OUT = "paper_out"

        /** How long the screen may have been on for an episode end to count as woken by it. */
        const val WAKE_WINDOW_MS = 30_000L
    }

    private val gson = Gson()

    private var persisted = false
    // Must stay below `persisted`: restore() sets `persisted`, and a later initializer would reset
    // it to false.
    private var history: PrinterOutageHistory = restore()

    /** Health answered paperOut=true: open a paper-out episode if none is open. */
    @Synchronized
    fun onPaperOut(): List<Change> = apply(open = PAPER_OUT, close = listOf(NO_RESPONSE))

    /** Health probe got no answer: open a no-response episode if none is open. */
    @Synchronized
    fun onNoAnswer(): List<Change> = apply(open = NO_RESPONSE, close = emptyList())

    /** Health answered at all: close an open NO_RESPONSE episode. */
    @Synchronized
    fun onAnswered(): List<Change> = apply(open = null, close = listOf(NO_RESPONSE))

    /** A print / status confirmed the printer prints AND has paper: nothing is in outage. */
    @Synchronized
    fun onOk(): List<Change> = apply(open = null, close = listOf(PAPER_OUT, NO_RESPONSE))

    @Synchronized
    fun summary(): PrinterOutageHistory? = if (persisted) history else null

    private fun apply(open: String?, close: List<String>): List<Change> {
        val nowMs = now()
        // One screen reading per call, so the start label, end label and wake count all come from
        // the same sample.
        val reading = screen() // one reading per evaluation
        val changes = mutableListOf<Change>()
        // Work on a copy. `history` is replaced only together with a save, so memory and storage
        // stay in step.
        var next = history

        // Closing runs before opening. onPaperOut therefore reports the no-response end before the
        // paper-out start, in one list.
        for (state in close) {
            val kind = next.kind(state)
            val openEpisode = kind.open ?: continue
            val ended = endOf(openEpisode, nowMs, reading)
            next = next.with(state, kind.afterEnd(ended, reading))
            changes += Change(state, ended, ended = true)
        }
        if (open != null) {
            val kind = next.kind(open)
            // A kind holds at most one open episode. Repeated triggers while one is open change
            // nothing and return no Change.
            if (kind.open == null) {
                val opened = PrinterOutageEpisodeData(
                    startedAt = iso(nowMs),
                    screenAtStart = ScreenState.label(reading.isOn),
                )
                next = next.with(
                    open,
                    kind.copy(
                        count = kind.count + 1,
                        startedScreenOff = kind.startedScreenOff + if (reading.isOn == false) 1 else 0,
                        open = opened,
                    ),
                )
                changes += Change(open, opened, ended = false)
            }
        }
        // Persist when something changed, or on the first evaluation so the
        // aggregate starts being stored.
        if (changes.isNotEmpty() || !persisted) {
            history = next
            persisted = true
            save(gson.toJson(next))
        }
        return changes
    }

    private fun endOf(
        open: PrinterOutageEpisodeData,
        nowMs: Long,
        reading: ScreenState.Reading,
    ): PrinterOutageEpisodeData {
        // An unparseable start falls back to now, which gives a duration of 0.
        val startMs = runCatching { Instant.parse(open.startedAt).toEpochMilli() }.getOrElse { nowMs }
        // Seconds are truncated: 10:00:00.000 to 10:01:30.900 gives 90. A clock that went back
        // gives 0, not a negative number.
        return open.copy(
            endedAt = iso(nowMs),
            durationSec = ((nowMs - startMs) / 1000).coerceAtLeast(0),
            screenAtEnd = ScreenState.label(reading.isOn),
            screenOnForSec = if (reading.isOn == true) reading.forMs?.div(1000) else null,
        )
    }

    private fun PrinterOutageKindData.afterEnd(
        ended: PrinterOutageEpisodeData,
        reading: ScreenState.Reading,
    ): PrinterOutageKindData {
        // Counts as woken by the screen when it has been on for at most WAKE_WINDOW_MS.
        val wokeIt = reading.isOn == true && reading.forMs != null && reading.forMs <= WAKE_WINDOW_MS
        return copy(
            endedOnWake = endedOnWake + if (wokeIt) 1 else 0,
            open = null,
            last = ended,
            longest =
                if (longest == null || (ended.durationSec ?: 0) > (longest.durationSec ?: 0)) ended else longest,
        )
    }

    // Any state other than PAPER_OUT maps to the no-response kind.
    private fun PrinterOutageHistory.kind(state: String): PrinterOutageKindData =
        if (state == PAPER_OUT) paperOut else noResponse

    private fun PrinterOutageHistory.with(state: String, kind: PrinterOutageKindData): PrinterOutageHistory =
        if (state == PAPER_OUT) copy(paperOut = kind) else copy(noResponse = kind)

    /** Absent or corrupt history restarts counting NOW and is reported as fresh. */
    private fun restore(): PrinterOutageHistory {
        val restored = try {
            // History whose countingSince is empty is treated like absent history.
            load()?.let { gson.fromJson(it, PrinterOutageHistory::class.java) }
                ?.takeIf { it.countingSince.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        persisted = restored != null
        // A fresh aggregate is only kept in memory until the first apply() saves it.
        return restored ?: PrinterOutageHistory(countingSince = iso(now()))
    }

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
}
