package me.jalvavia.data.sync

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.counterReadyLineIds
import me.jalvavia.data.model.table.readyLineIds
import me.jalvavia.data.model.table.readyLineIdsOwnedBy
import me.jalvavia.data.remote.TableService
import me.jalvavia.util.audio.KitchenAlertPlayer
import me.jalvavia.util.log.AppVisibility
import me.jalvavia.util.log.FileLogger

/**
 * Plays a cue when kitchen lines that belong to this operator become ready on
 * the table board, while the app is in the foreground.
 *
 * Sweeps are triggered by table events, by the app coming to the foreground
 * and by the setting being turned on. Each sweep reads the table sections of
 * the business unit, takes the union of their ready line ids and diffs it
 * against the previous sweep's baseline. The first sweep only seeds.
 */
class KitchenReadyWatcher(
    private val tableService: TableService,
    private val sessionManager: SessionManager,
    private val settingsManager: SettingsManager,
    private val terminalConfigStore: TerminalConfigStore,
    private val tablesEventBus: TablesEventBus,
    private val alertPlayer: KitchenAlertPlayer,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val DEBOUNCE_MS = 800L
        private const val SCREEN_FRESH_MS = 3000L
        private const val TAG = "KitchenReadyWatcher"

        /**
         * Union of the per-table ready ids over the given sections, in the
         * order of [sections]; a section with no picture contributes nothing.
         */
        internal fun unionReady(
            sections: List<Int>,
            bySection: Map<Int, Map<Int, Set<String>>>,
        ): Map<Int, Set<String>> =
            sections.flatMap { bySection[it]?.entries.orEmpty() }
                .associate { (tableId, ids) -> tableId to ids }

        /**
         * True when every ready id is new while the per-table ready counts
         * match the previous sweep: the same board re-identified, not new work.
         */
        internal fun isReIdentification(
            newlyReady: Set<String>,
            allReady: Set<String>,
            previous: Set<String>,
            tableCounts: Map<Int, Int>,
            previousTableCounts: Map<Int, Int>,
        ): Boolean =
            previous.isNotEmpty() && newlyReady.size == allReady.size && tableCounts == previousTableCounts

        /** `table:count` of newly-ready lines per table, sorted by table id. */
        internal fun describeTables(
            readyByTable: Map<Int, Set<String>>,
            newlyReady: Set<String>,
        ): String =
            readyByTable.mapValues { (_, ids) -> ids.count { it in newlyReady } }
                .filterValues { it > 0 }
                .entries
                .sortedBy { it.key }
                .joinToString(",") { "${it.key}:${it.value}" }
    }

    /** Ready line ids seen by the previous sweep; null until the first sweep seeds. */
    private var baseline: Set<String>? = null

    /** Ready numbered-counter line ids seen by the previous sweep; only logged, never cued. */
    private var counterBaseline: Set<String>? = null

    /** Latched so the unscoped warning is logged only when it changes. */
    private var cueUnscoped = false

    /** Ready ids per watched section, from the picture each read brought back. */
    private val readyBySection = LinkedHashMap<Int, SectionReady>()

    /** Elapsed-realtime deadline per section: a section whose read is still this fresh skips its own sweep read. */
    private val sectionFreshUntil = LinkedHashMap<Int, Long>()

    /** table_id → READY line count at the previous sweep: the re-identification shape. */
    private var previousTableCounts: Map<Int, Int> = emptyMap()

    /** table_section_id list for the active business unit; empty until loaded. */
    private var sections: List<Int> = emptyList()
    /**
     * 0 means no business unit has been resolved yet. Any other value must match the session's
     * unit, or the caches are reset.
     */
    private var sectionsBusinessUnitId = 0

    private var started = false
    private var pendingSweep: Job? = null
    private var suppressedBy: String? = null

    /** Serialises [sweep] against the reset done when the setting is turned off. */
    private val sweepLock = Mutex()
    /**
     * schedule() is reached from three flows, and this lock keeps pendingSweep swaps atomic.
     */
    private val scheduleLock = Any()

    /** Subscribes to the sweep triggers; only the first call has an effect. */
    fun start() {
        // Repeat calls return here, so the triggers are subscribed only once.
        if (started) return
        started = true

        tablesEventBus.events
            .onEach { schedule("table event") }
            .launchIn(scope)

        AppVisibility.isForegroundFlow
            .onEach { if (it) schedule("foreground") }
            .launchIn(scope)

        settingsManager.kitchenReadyAlertEnabled
            .onEach { enabled ->
                if (enabled) schedule("setting turned on")
                // Dropping the baseline makes the next sweep re-seed instead of
                // cueing what became ready while the setting was off.
                else scope.launch { sweepLock.withLock { reset("setting turned off") } }
            }
            .launchIn(scope)

        FileLogger.i(TAG, "started — cue fires on new ready lines while the app is in front")
    }

    /**
     * Receives a section snapshot the watcher did not fetch itself. The section
     * is then not read again by sweeps for [SCREEN_FRESH_MS].
     */
    fun offerRows(sectionId: Int, rows: Collection<TableStatus>) {
        // readyBySection is the monitor for both caches, because offerRows can run on a different
        // thread from the sweep.
        synchronized(readyBySection) {
            readyBySection[sectionId] = sectionReady(rows)
            sectionFreshUntil[sectionId] = SystemClock.elapsedRealtime() + SCREEN_FRESH_MS
        }
    }

    /** Drop the baseline and the read caches — session boundary or business-unit change. */
    private fun reset(why: String) {
        synchronized(readyBySection) {
            readyBySection.clear()
            sectionFreshUntil.clear()
        }
        if (baseline != null) FileLogger.i(TAG, "baseline dropped — $why")
        baseline = null
        counterBaseline = null
        previousTableCounts = emptyMap()
        sections = emptyList()
        sectionsBusinessUnitId = 0
    }

    private fun schedule(reason: String) {
        synchronized(scheduleLock) {
            // Each trigger cancels the pending one, so a burst of triggers within DEBOUNCE_MS
            // collapses into one sweep carrying the last reason. A sweep already past its delay is
            // cancelled too; withLock still releases sweepLock.
            pendingSweep?.cancel()
            pendingSweep = scope.launch {
                delay(DEBOUNCE_MS)
                sweep(reason)
            }
        }
    }

    private suspend fun sweep(reason: String) {
        sweepLock.withLock {
            val blockedBy = when {
                !settingsManager.kitchenReadyAlertEnabled.value -> "the Podešavanja toggle is off"
                !terminalConfigStore.isTblModuleEnabled -> "the TBL module is off on this terminal"
                !AppVisibility.isForeground -> "the app is in the background"
                !sessionManager.isTerminalContextValid() -> "there is no valid terminal context"
                else -> null
            }
            if (blockedBy != null) {
                // Logged when the reason changes, not on every sweep.
                if (suppressedBy != blockedBy) {
                    FileLogger.i(TAG, "cue suppressed — $blockedBy")
                    suppressedBy = blockedBy
                }
                // Without a terminal context the baseline belongs to a session that is gone.
                if (!sessionManager.isTerminalContextValid()) {
                    reset("no terminal context")
                }
                return
            }
            if (suppressedBy != null) {
                FileLogger.i(TAG, "cue active again — was suppressed because $suppressedBy")
                suppressedBy = null
            }

            val businessUnitId = sessionManager.getBusinessUnitId()
            // sectionsBusinessUnitId starts at 0, so the first sweep also passes through reset.
            // This is harmless because nothing is seeded yet. reset() zeroes the id, which is why
            // it is set again afterwards.
            if (businessUnitId != sectionsBusinessUnitId) {
                reset("business unit changed")
                sectionsBusinessUnitId = businessUnitId
            }
            // When no sections are loaded, the sweep ends without touching the baseline. The load
            // is retried on the next trigger.
            if (sections.isEmpty() && !loadSections(businessUnitId)) return

            // Sections whose rows were offered by the screen within the fresh
            // window are not read again.
            val readTargets = synchronized(readyBySection) {
                val now = SystemClock.elapsedRealtime()
                // A section never offered has no deadline and is always read. For example, rows
                // offered at 10000 ms are fresh until 13000 ms: a sweep at 12500 skips that
                // section and one at 13000 reads it.
                sections.filter { (sectionFreshUntil[it] ?: 0L) <= now }
            }

            var readFailed = false
            for (sectionId in readTargets) {
                val rings = fetchReady(sectionId)
                // The section keeps its previous entry in readyBySection, so the union below still
                // covers it with the last picture.
                if (rings == null) readFailed = true
                else {
                    synchronized(readyBySection) {
                        readyBySection[sectionId] = rings
                    }
                }
            }

            val ready = synchronized(readyBySection) {
                unionReady(sections, readyBySection.mapValues { it.value.byTable })
            }
            val myReady = synchronized(readyBySection) {
                sections.flatMap { readyBySection[it]?.mine.orEmpty() }.toSet()
            }
            val counterReady = synchronized(readyBySection) {
                sections.flatMap { readyBySection[it]?.counterReady.orEmpty() }.toSet()
            }
            val ids = ready.values.flatten().toSet()
            val tableCounts = ready.mapValues { it.value.size }
            val prior = baseline

            // A sweep with a failed section read must not seed: the missing
            // section's backlog would look newly ready on the next sweep.
            if (prior == null && readFailed) {
                FileLogger.w(
                    TAG,
                    "not seeding on $reason — a section read failed, a partial baseline would cue its backlog next sweep",
                )
                return
            }

            val priorTableCounts = previousTableCounts
            // The baseline is replaced before any decision below, so a seed, a re-identification
            // and a cue all adopt the current board. The same lines never cue twice.
            baseline = ids
            previousTableCounts = tableCounts

            // Numbered-counter lines are handed over at the counter by their
            // number, so they are only logged, never cued.
            val priorCounter = counterBaseline
            counterBaseline = counterReady
            if (priorCounter != null) {
                val newCounterFlips = counterReady - priorCounter
                // Every counter id replaced at once is a re-identification, not new work.
                val wholeSetSwapped = newCounterFlips.size == counterReady.size &&
                    counterReady.size == priorCounter.size
                if (newCounterFlips.isNotEmpty() && !wholeSetSwapped) {
                    FileLogger.i(
                        TAG,
                        "${newCounterFlips.size} line(s) of a numbered counter order became ready on $reason" +
                            " — handed over at the counter by its number (Izdato), never cued",
                    )
                }
            }

            if (prior == null) {
                FileLogger.i(TAG, "seeded on $reason — ${ids.size} line(s) already ready, no cue")
                return
            }
            val newlyReady = ids - prior
            if (newlyReady.isEmpty()) {
                // Lines leaving the ready set are only logged. With no new ids there is nothing to
                // cue.
                if (ids.size < prior.size) {
                    FileLogger.i(TAG, "${prior.size - ids.size} line(s) left the ready set on $reason (board now ${ids.size}) — served, stornoed or swept; no cue")
                }
                return
            }
            // For example, if table 5 held {a,b} and now holds {c,d}, the counts {5:2} match and
            // all 2 ids are new, so there is no cue. If it now holds {a,c}, only 1 of 2 ids is
            // new, so c is treated as new work.
            if (isReIdentification(newlyReady, ids, prior, tableCounts, priorTableCounts)) {
                FileLogger.i(
                    TAG,
                    "re-identified ${ids.size} ready line(s) on $reason — every lineId changed but the per-table counts did not, so this is a main re-bootstrap, not new work; baseline adopted, no cue",
                )
                return
            }

            val mineReady = newlyReady intersect myReady
            val tables = describeTables(ready, newlyReady)
            // The mine count is shown only when it differs from the newly-ready count.
            val mineNote = if (mineReady.size == newlyReady.size) "" else " mine=${mineReady.size}"

            FileLogger.i(
                TAG,
                "${newlyReady.size} line(s) became ready on $reason (board now ${ids.size})$mineNote — " +
                    "tables=[$tables] sections=${sections.size} skipped=${sections.size - readTargets.size} (screen-fresh)",
            )

            // Only lines owned by this operator cue. Lines owned by others still move the
            // baseline, so they never cue later.
            if (mineReady.isEmpty()) {
                FileLogger.i(TAG, "no cue — none of the ${newlyReady.size} newly-ready line(s) belong to this operator")
            } else {
                alertPlayer.alert("kitchen ready x${mineReady.size}")
            }
        }
    }

    /** Loads the board's table-section ids, without sun-lounger sections. Returns true once a non-empty list is held. */
    private suspend fun loadSections(businessUnitId: Int): Boolean {
        // A non-positive unit id is treated as no business unit, and no request is made.
        if (businessUnitId <= 0) return false
        return try {
            val response = withContext(Dispatchers.IO) {
                tableService.getSections(businessUnitId).execute()
            }
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                FileLogger.w(TAG, "section load failed (HTTP ${response.code()}) — cue idle until the next event")
                return false
            }
            // Sun-lounger sections are never watched, read or offered into the union.
            sections = body.data.orEmpty()
                .filterNot { it.isLezaljke }
                .map { it.id }
            if (sections.isEmpty()) {
                FileLogger.i(TAG, "no table sections on this business unit — nothing to watch")
                false
            } else {
                FileLogger.i(TAG, "watching ${sections.size} table section(s)")
                true
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancel from schedule() ends the sweep instead of being logged as a
            // failed section load.
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "section load failed: ${e.javaClass.simpleName} — cue idle until the next event")
            false
        }
    }

    private data class SectionReady(
        /** `table_id` → that table's ready-id set; tables with none are left out. */
        val byTable: Map<Int, Set<String>>,
        /** Ready ids owned by the session operator. */
        val mine: Set<String>,
        /** Ready numbered-counter line ids. */
        val counterReady: Set<String> = emptySet(),
    )

    private fun sectionReady(rows: Collection<TableStatus>): SectionReady {
        /**
         * Null name parts are skipped. A name that is blank after the join counts as no name.
         */
        val me = listOfNotNull(sessionManager.getFirstName(), sessionManager.getLastName())
            .joinToString(" ").trim().ifEmpty { null }

        // Numeric identity is used alongside the name for ownership.
        val meId = sessionManager.getUserId().takeIf { it > 0 }

        // Without a name and a user id, ownership cannot be scoped.
        val unscoped = me == null && meId == null
        if (unscoped != cueUnscoped) {
            cueUnscoped = unscoped
            if (unscoped) {
                FileLogger.w(
                    TAG,
                    "cue is UNSCOPED — this handset resolved neither an operator name nor a user id, " +
                        "so every order counts as its own",
                )
            } else {
                FileLogger.i(TAG, "cue scoped to this operator again — identity resolved")
            }
        }

        /**
         * Tables with no ready lines are dropped, so tableCounts covers only tables that have
         * something ready.
         */
        val ready = rows.associate { table -> table.id to table.readyLineIds().toSet() }
            .filterValues { it.isNotEmpty() }
        val myReady = rows
            .flatMap { it.readyLineIdsOwnedBy(me, meId) }
            .toSet()
        // Counter-order lines are collected regardless of owner.
        val counterReady = rows.flatMap { table ->
            table.orders.orEmpty().flatMap { it.counterReadyLineIds() }
        }.toSet()

        return SectionReady(ready, myReady, counterReady)
    }

    /** One section's board read. Null on any failure, so the caller keeps the last picture. */
    private suspend fun fetchReady(sectionId: Int): SectionReady? = try {
        val response = withContext(Dispatchers.IO) {
            tableService.getTableStatus(sectionId).execute()
        }
        val body = response.body()
        // A successful response with null data is read as an empty section, which is not a
        // failure.
        if (response.isSuccessful && body != null) sectionReady(body.data.orEmpty())
        else {
            FileLogger.w(TAG, "board read failed for section $sectionId (HTTP ${response.code()}) — keeping the last picture")
            null
        }
    } catch (e: CancellationException) {
        // Rethrown so a debounce cancel is not mistaken for a failed read, which would set
        // readFailed and could block seeding.
        throw e
    } catch (e: Exception) {
        FileLogger.w(TAG, "board read failed for section $sectionId: ${e.javaClass.simpleName} — keeping the last picture")
        null
    }

}
