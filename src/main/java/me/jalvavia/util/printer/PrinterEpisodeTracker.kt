package me.jalvavia.util.printer

import com.google.gson.Gson

import java.time.Instant

import me.jalvavia.data.model.terminal.PrinterEpisodeData
import me.jalvavia.data.model.terminal.PrinterHistoryData

/**
 * Status-edge tracker: persists a problem EPISODE — start, resolution, print
 * attempts blocked in between — on every transition, so it stays readable from
 * the terminal's own record after the fact.
 */
class PrinterEpisodeTracker(
    private val load: () -> String?,
    private val save: (String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val gson = Gson()

    // An unreadable stored history starts a fresh one.
    private var history: PrinterHistoryData = try {
        load()?.let { gson.fromJson(it, PrinterHistoryData::class.java) }
    } catch (e: Exception) {
        null
    } ?: PrinterHistoryData(countingSince = now().iso())
    /**
     * Not persisted. After a restart the first blocked print always counts, even within
     * PRINT_COLLAPSE_MS of an earlier one.
     */
    private var lastCountedAtMs: Long? = null

    /**
     * Returns the episode when one just resolved (or null). wouldBlock = the
     * state keeps printing blocked; non-print probes feed edges only.
     */
    @Synchronized
    fun observe(
        state: String,
        code: Int?,
        wouldBlock: Boolean,
        isReading: Boolean = true,
        isPrint: Boolean = true,
    ): PrinterEpisodeData? {
        if (!isReading) return null
        val ms = now()
        if (wouldBlock) {
            var open = history.open
            var episodes = history.episodes
            // Only the first blocking observation opens an episode and bumps episodes. Later ones
            // keep the opening state and code.
            if (open == null) {
                open = PrinterEpisodeData(state = state, code = code, startedAt = ms.iso())
                episodes += 1
            }
            var blocked = history.blockedPrints
            // Print attempts reported within PRINT_COLLAPSE_MS of the last counted
            // one are ONE count. Non-prints never count.
            val dueCounting = lastCountedAtMs?.let { ms - it }
            // Example: prints at 0, 400 and 1000 ms count at 0 and 1000. The window runs from the
            // last counted print, not the last seen.
            if (isPrint && (dueCounting == null ||
                    dueCounting >= PRINT_COLLAPSE_MS)
            ) {
                open = open.copy(prints = open.prints + 1)
                blocked += 1
                lastCountedAtMs = ms
            }
            // Saved on every blocking observation, even when nothing changed.
            update(history.copy(episodes = episodes, blockedPrints = blocked, open = open))
            return null
        }
        // A non-blocking reading with no open episode changes and saves nothing.
        val open = history.open ?: return null
        val resolved = open.copy(endedAt = ms.iso())
        val worst = history.worst
        update(
            history.copy(
                open = null,
                last = resolved,
                worst = if (worst == null || resolved.prints > worst.prints) resolved else worst,
            ),
        )
        return resolved
    }

    @Synchronized
    fun summary(): PrinterHistoryData = history

    private fun update(next: PrinterHistoryData) {
        history = next
        save(gson.toJson(next))
    }

    companion object {
        // Blocked print attempts closer together than this count once.
        const val PRINT_COLLAPSE_MS = 1000L
    }

    private fun Long.iso(): String = Instant.ofEpochMilli(this).toString()
}
