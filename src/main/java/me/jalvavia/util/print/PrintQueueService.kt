package me.jalvavia.util.print

import android.content.Context
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.google.gson.Gson
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.pdf.PdfStorageCleaner
import me.jalvavia.util.printer.PrinterConditionState
import me.jalvavia.util.printer.PrinterErrorKind
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.ThermalPrinterService

/**
 * Crash-safe print queue for receipts.
 *
 * Pending rows wait for the printer; a drain claims each row before printing it. Pending rows
 * queued more than 24 h ago expire instead of printing; rows that keep failing end up `failed`.
 *
 * Side effects:
 * • [start] kicks off an immediate drain and a 60s periodic check.
 * • Printer-available transitions trigger a drain.
 * • Each row marked printed also marks the matching offline invoice's receipt as printed.
 * • The receipt PDF is deleted after a successful print by the queue.
 *
 * Wedge detection: any one drain that runs longer than [STUCK_DRAIN_MS] (5 minutes) fires
 * a Bugsnag notify once. The flag re-arms when the drain completes, so multiple wedges in
 * one session are each surfaced.
 */
class PrintQueueService(
    private val context: Context,
    private val offlineDatabase: OfflineDatabase,
    private val thermalPrinter: ThermalPrinterService,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "PrintQueue"
        /** Per-tick periodic check interval. */
        private const val PERIODIC_CHECK_MS = 60_000L
        /** Pause between printed entries within a drain. */
        private const val INTER_ENTRY_PAUSE_MS = 250L
        /** Pending entries older than this transition to `expired` instead of being printed. */
        const val PENDING_EXPIRY_MS = 24L * 60L * 60L * 1000L
        /** Maximum attempts per row before the row is marked `failed`. */
        const val MAX_ATTEMPTS = 3
        /** Drains that exceed this wall time fire a single Bugsnag wedge report. */
        private const val STUCK_DRAIN_MS = 5L * 60L * 1000L
        /** Printed and terminal rows are kept this long, then deleted by the drain's cleanup. */
        const val PRINTED_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L
        /** Preferences file and key holding the baseline of the "Unprinted" list. */
        private const val PREFS = "print_queue"
        /**
         * Epoch milliseconds; 0 or absent means no baseline yet.
         */
        private const val KEY_UNPRINTED_LIST_SINCE = "unprinted_list_since_ms"
        /** Claims older than this are assumed abandoned and recovered. */
        private const val STALE_PRINTING_MS = 5L * 60L * 1000L
        /** How many reclaimed rows get itemised in the reclaim log line. */
        private const val RECLAIM_LOG_LIMIT = 10
        /**
         * Distinct "receipt permanently lost" reports per drain. A persistent fault could
         * otherwise send one event per row; the log line always fires, so the lost receipt is
         * never invisible, only the report count is capped.
         */
        private const val MAX_LOST_REPORTS_PER_DRAIN = 5
        /** Cap on Bugsnag reports for claims reclaimed at the start of a drain. */
        private const val MAX_RECLAIM_REPORTS_PER_DRAIN = 5
        /** Entries expired in one sweep at or above this count are reported as a chronic outage. */
        private const val EXPIRY_ALERT_THRESHOLD = 20
    }

    private var processingJob: Job? = null
    private var periodicJob: Job? = null
    private var periodicFailures = 0
    @Volatile private var drainStartedAt: Long = 0L
    @Volatile private var wedgeReported = false
    /**
     * Reset at the start of each drain; only the drain touches it.
     */
    private var lostReportedThisDrain = 0

    internal val gson = Gson()

    /**
     * Lazily-set baseline for the "Unprinted" list window, persisted in SharedPreferences.
     * The first read writes the current time; after that the stored value is the origin and
     * never moves.
     */
    private val unprintedListStartedAtMs: Long by lazy {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getLong(KEY_UNPRINTED_LIST_SINCE, 0L)
        // 0 is the "not yet set" value, so only a positive stored time counts as a baseline.
        if (stored > 0L) stored
        else System.currentTimeMillis().also {
            prefs.edit().putLong(KEY_UNPRINTED_LIST_SINCE, it).apply()
            FileLogger.i(
                TAG,
                "Unprinted list: first run of keep-until-printed — baseline set now; " +
                    "receipts older than the previous 24 h view are not listed"
            )
        }
    }

    /**
     * Fetched from the database on each access.
     */
    internal val dao get() = offlineDatabase.printQueueDao()

    /** Drain progress. */
    private val _drainState = MutableStateFlow(DrainState())
    val drainState: StateFlow<DrainState> = _drainState

    data class DrainState(
        val active: Boolean = false,
        val processed: Int = 0,
        val printed: Int = 0,
        val failed: Int = 0
    )

    /**
     * What the queue did with one row in a drain pass. Computed in the non-cancellable
     * [printOne]; the bookkeeping for failed, exhausted and blocked rows is done in [drain].
     */
    private sealed class PrintOutcome {
        data class Printed(val row: PrintQueueEntry) : PrintOutcome()
        /**
         * Not counted as processed: another path already owns the row.
         */
        data class Skipped(val status: String) : PrintOutcome()
        data class Blocked(
            val row: PrintQueueEntry,
            val message: String,
            val kind: PrinterErrorKind
        ) : PrintOutcome()

        data class Failed(val row: PrintQueueEntry, val message: String) : PrintOutcome()

        /** Attempts spent by releases outside the drain; nothing printed this pass. */
        data class Exhausted(val row: PrintQueueEntry) : PrintOutcome()
    }

    fun start() {
        FileLogger.i(TAG, "PrintQueueService started")
        // Resolves the "Unprinted" window baseline before any read can use it.
        runCatching { unprintedListStartedAtMs }
        startPeriodicCheck()
        triggerDrain()
    }

    /** Tear down the periodic + drain jobs. Idempotent. */
    fun stop() {
        // A drain being cancelled still finishes its current row, because printOne is
        // non-cancellable. Its finally block then sets active = false.
        processingJob?.cancel()
        periodicJob?.cancel()
    }

    /**
     * Add a receipt to the queue. Returns the database row id.
     *
     * @param claimImmediately when true, the new row is created already claimed rather than
     *   `pending`, so a concurrent drain will not print it a second time while the caller
     *   prints it. The call site must then eventually invoke one of [markPrintedExternally],
     *   [releaseToPending], [releaseWaiting] or [dismiss].
     */
    suspend fun enqueue(
        receipt: Receipt,
        schemaName: String,
        pdfPath: String? = null,
        claimImmediately: Boolean = false
    ): Long = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A claimed row starts with startedAt = now, so reclaimed-claim reports can measure its
        // claim age. If the caller never confirms or releases it, stale-claim recovery in drain
        // returns it to print again.
        val entity = PrintQueueEntry(
            schemaName = schemaName,
            invoiceNumber = receipt.invoiceNumber,
            receiptJson = gson.toJson(receipt),
            pdfPath = pdfPath,
            status = if (claimImmediately) "printing" else "pending",
            startedAt = if (claimImmediately) now else null,
            createdAt = now,
            updatedAt = now
        )
        val id = dao.insert(entity)
        FileLogger.i(TAG, "Enqueued: id=$id invoice=${entity.invoiceNumber} claimed=$claimImmediately")
        // Intentionally NOT triggering a drain for a row the caller is about to print inline.
        if (!claimImmediately && thermalPrinter.isAvailable()) triggerDrain()
        id
    }

    /**
     * Confirm ownership of a row before printing it inline. Returns false when the row is no
     * longer the caller's claim — the caller must then NOT print, to avoid a duplicate receipt.
     */
    suspend fun claim(id: Long): Boolean = withContext(Dispatchers.IO) {
        // reassertClaim, not claimIfIdle: the row is expected to be claimed already.
        if (dao.reassertClaim(id) > 0) return@withContext true
        val status = dao.getById(id)?.status ?: "gone"
        FileLogger.w(TAG, "Claim refused for row id=$id — status=$status, not the caller's to print")
        false
    }

    /**
     * Mark a row printed by a path outside the queue and flag the matching offline invoice's
     * receipt as printed. The row is marked first; a failure while looking up or updating the
     * offline invoice comes back in the [Result].
     */
    suspend fun markPrintedExternally(id: Long): Result<Unit> = withContext(Dispatchers.IO) {
        // markPrinted sits outside runCatching, so its failure is thrown to the caller. Only the
        // offline invoice step is reported through the Result.
        dao.markPrinted(id)
        runCatching {
            // A deleted row or a row with no invoice number yields a successful Result.
            dao.getById(id)?.invoiceNumber?.let { markOfflineInvoicePrinted(it) } ?: Unit
        }
    }

    /**
     * Return an inline-printed row to `pending` after a fault so the background drain retries
     * it. Only transitions a row that is still claimed; if a concurrent path already resolved
     * it, the guarded UPDATE no-ops.
     */
    suspend fun releaseToPending(id: Long, error: String): Unit = withContext(Dispatchers.IO) {
        if (dao.releaseClaimed(id, error) > 0) {
            FileLogger.i(TAG, "Released claimed row id=$id back to pending (worker will retry): $error")
        } else {
            FileLogger.i(TAG, "Release skipped for row id=$id — no longer claimed (already printed or finished): $error")
        }
    }

    /**
     * Return an inline-printed row to `pending` because the printer was waiting, not because
     * the print failed. Charges no attempt: the operator clears the condition and the drain
     * prints the row. Drain-loop blocks release their rows the same way — this is the inline
     * counterpart.
     */
    suspend fun releaseWaiting(id: Long, error: String): Unit = withContext(Dispatchers.IO) {
        // Read the printer condition before releaseBlocked, so the log describes the state
        // at the time of this call.
        val waitingOn = when {
            // An unavailable printer is reported ahead of any operator condition, even when a
            // condition is also present.
            !thermalPrinter.isAvailable() -> "PRINTER_UNAVAILABLE"
            else -> PrinterConditionState.current.value?.condition?.name ?: "UNKNOWN"
        }
        if (dao.releaseBlocked(id, error) > 0) {
            FileLogger.i(
                TAG,
                "Released claimed row id=$id back to pending — released without spending an " +
                    "attempt (waiting: $waitingOn): $error"
            )
        } else {
            FileLogger.i(
                TAG,
                "Release skipped for row id=$id — no longer claimed (already printed or " +
                    "finished; waiting: $waitingOn): $error"
            )
        }
    }

    /**
     * Take a row into an operator reprint. Unlike [claim], this only claims an idle row, so a
     * drain that printed or is printing the receipt causes a skip, not a duplicate.
     */
    suspend fun claimForRetry(id: Long): RetryClaim = withContext(Dispatchers.IO) {
        val row = dao.getById(id)
        var observed = row?.status
        // Up to two claim tries: after a lost claim the status is re-read, and the claim is
        // tried again only while the row is still claimable by the operator.
        for (attempt in 0 until 2) {
            if (dao.claimIfIdle(id) > 0) {
                FileLogger.i(
                    TAG,
                    "Operator retry id=$id invoice=${row?.invoiceNumber}: CLAIMED (was ${observed ?: "?"}, " +
                        "attempts ${row?.attempts ?: "?"} → 0) — the caller prints it"
                )
                return@withContext RetryClaim.Claimed
            }
            observed = dao.getById(id)?.status
            // Stops retrying as soon as the re-read status is not one the operator may claim. The
            // outcome then comes from that status.
            if (!PrintQueueRules.isClaimableByOperator(observed)) break
        }
        // The outcome is chosen from the last status read, not from the row read at the start.
        val outcome = PrintQueueRules.retryClaimFor(observed)
        // One audit line per refused click.
        val why = when (outcome) {
            RetryClaim.Claimed ->
                "claimed"
            RetryClaim.AlreadyPrinted ->
                "the queue printed it meanwhile — not printing it again"
            RetryClaim.InProgress ->
                "it is being printed right now (status=$observed) — not printing it twice"
            RetryClaim.Gone ->
                "no such row (${observed ?: "deleted"})"
        }
        FileLogger.i(TAG, "Operator retry id=$id invoice=${row?.invoiceNumber}: $outcome — $why")
        outcome
    }

    /** Reactive view of one row; `distinctUntilChanged` drops repeated equal emissions. */
    fun observeEntry(id: Long): Flow<PrintQueueEntry?> =
        dao.observeById(id).distinctUntilChanged()

    /** Take a row off the unprinted list at the operator's request; it will not print. */
    suspend fun dismiss(id: Long): Unit = withContext(Dispatchers.IO) {
        // The guarded DELETE decides; the status reads only word the log line.
        val before = dao.getById(id)
        // Only the row count returned by the DELETE decides success; `before` may be stale.
        val dismissed = dao.dismiss(id) > 0
        if (dismissed) {
            FileLogger.i(
                TAG,
                "Dismissed by operator: id=$id invoice=${before?.invoiceNumber} " +
                    "(was ${before?.status}, attempts=${before?.attempts}) — off the " +
                    "unprinted list, will not print"
            )
        } else {
            FileLogger.i(
                TAG,
                "Dismiss skipped for id=$id — status=${dao.getById(id)?.status ?: "gone"}, " +
                    "not removable"
            )
        }
    }

    /**
     * Record the PDF path (e.g. just after generation) so a later drain can re-render if the
     * file disappeared.
     */
    suspend fun attachPdfPath(id: Long, pdfPath: String): Unit = withContext(Dispatchers.IO) {
        dao.updatePdfPath(id, pdfPath)
    }

    /** Operator-initiated retry; skipped for rows that are printing, printed or dismissed. */
    suspend fun manualRetry(id: Long): Unit = withContext(Dispatchers.IO) {
        val before = dao.getById(id)
        // The drain is triggered regardless of printer state; drain itself returns early when the
        // printer is unavailable.
        if (dao.manualRetry(id) > 0) {
            FileLogger.i(
                TAG,
                "Manual retry requested for id=$id (was ${before?.status}, " +
                    "attempts=${before?.attempts} → 0)"
            )
            triggerDrain()
        } else {
            FileLogger.i(
                TAG,
                "Manual retry skipped for id=$id — status=${dao.getById(id)?.status ?: "gone"} " +
                    "(printing, printed or dismissed)"
            )
        }
    }

    /**
     * Manually kick the queue. Returns immediately if a drain is already running.
     */
    @Synchronized
    fun triggerDrain() {
        val running = processingJob?.isActive == true
        if (running) {
            FileLogger.d(TAG, "Drain already in progress; skipping trigger")
            return
        }
        // Only one drain job is tracked. A trigger while it is active is dropped rather than
        // queued.
        processingJob = scope.launch(Dispatchers.IO) { drain() }
    }

    /** Hook for the printer connect listener. */
    fun onPrinterAvailable() {
        FileLogger.i(TAG, "Printer available (${thermalPrinter.getPrinterName()}) — triggering drain")
        triggerDrain()
    }

    fun observeAll(): Flow<List<PrintQueueEntry>> =
        dao.observeAll(sessionManager.getSchemaName() ?: "")

    suspend fun countOutstanding(): Int = withContext(Dispatchers.IO) {
        // No schema means nothing can be outstanding for the session, so the count is 0 without a
        // query.
        dao.countOutstanding(sessionManager.getSchemaName() ?: return@withContext 0)
    }

    /**
     * Rows not yet printed for the current schema, limited to the window that starts at the
     * list baseline (see [unprintedListStartedAtMs]).
     */
    fun observeUnprinted(): Flow<List<PrintQueueEntry>> {
        // With no session schema the flow emits one empty list. It does not start following rows
        // if a schema appears later.
        val schema = sessionManager.getSchemaName() ?: return flowOf(emptyList())
        // Captured once per flow build, so resubscribing does not move the window.
        val builtAt = System.currentTimeMillis()
        return flow {
            // The baseline is resolved on first collection, on the IO dispatcher, if start has not
            // resolved it already.
            emitAll(dao.observeUnprinted(schema, PrintQueueRules.unprintedListSince(unprintedListStartedAtMs, builtAt)))
        }.flowOn(Dispatchers.IO)
    }

    // ─────────────────────────────── drain ───────────────────────────────

    private fun reportWedge(reason: String) {
        if (wedgeReported) return
        wedgeReported = true
        FileLogger.e(TAG, "Print drain WEDGE suspected: $reason")
        try {
            Bugsnag.notify(RuntimeException("PrintQueue drain wedge: $reason"))
        } catch (e: Exception) {
            FileLogger.w(TAG, "Bugsnag.notify failed for wedge report: ${e.message}")
        }
    }

    /**
     * A receipt just failed its final attempt and will never print: one line to the file log,
     * then a Bugsnag report with metadata only. Capped per drain via [lostReportedThisDrain].
     */
    private fun reportReceiptLost(entry: PrintQueueEntry, lastError: String) {
        FileLogger.e(
            TAG,
            "RECEIPT LOST: id=${entry.id} invoice=${entry.invoiceNumber} " +
                "attempts=$MAX_ATTEMPTS err=$lastError"
        )
        // The log line above fires for every lost receipt; only Bugsnag events stop after the cap.
        if (lostReportedThisDrain >= MAX_LOST_REPORTS_PER_DRAIN) return
        lostReportedThisDrain++
        try {
            Bugsnag.notify(RuntimeException("PrintQueue receipt permanently unprinted")) { event ->
                event.severity = Severity.WARNING
                event.addMetadata("printQueue", "queueId", entry.id)
                event.addMetadata("printQueue", "invoiceNumber", entry.invoiceNumber)
                event.addMetadata("printQueue", "schema", entry.schemaName)
                event.addMetadata("printQueue", "attempts", MAX_ATTEMPTS)
                event.addMetadata("printQueue", "lastError", lastError)
                // Returning true from the callback sends the event.
                true
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "Bugsnag.notify failed for receipt-lost report: ${e.message}")
        }
    }

    /**
     * Claims recovered from `printing` past the stale cutoff: their paper outcome is unknown
     * and they print again. One log line lists up to [RECLAIM_LOG_LIMIT] of them; up to
     * [MAX_RECLAIM_REPORTS_PER_DRAIN] are reported to Bugsnag.
     */
    private fun reportReclaimedClaims(rows: List<PrintQueueEntry>) {
        val named = rows.take(RECLAIM_LOG_LIMIT).joinToString { "id=${it.id} invoice=${it.invoiceNumber}" }
        // Example: 13 rows gives 10 named entries followed by " (+3 more)".
        val overflow = if (rows.size > RECLAIM_LOG_LIMIT) " (+${rows.size - RECLAIM_LOG_LIMIT} more)" else ""
        FileLogger.w(
            TAG,
            "Reclaimed ${rows.size} claim(s) abandoned past the 5-min cutoff — paper outcome " +
                "unknown, printing again: $named$overflow"
        )
        val now = System.currentTimeMillis()
        for (entry in rows.take(MAX_RECLAIM_REPORTS_PER_DRAIN)) {
            try {
                Bugsnag.notify(RuntimeException("PrintQueue reclaimed a claim of unknown paper outcome")) { event ->
                    event.severity = Severity.WARNING
                    event.addMetadata("printQueue", "queueId", entry.id)
                    event.addMetadata("printQueue", "invoiceNumber", entry.invoiceNumber)
                    event.addMetadata("printQueue", "schema", entry.schemaName)
                    event.addMetadata("printQueue", "attempts", entry.attempts)
                    event.addMetadata(
                        "printQueue",
                        "claimAgeMs",
                        entry.startedAt?.let { now - it } ?: -1L
                    )
                    true
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Bugsnag.notify failed for reclaim report: ${e.message}")
            }
        }
    }

    /**
     * Logs and reports a mass expiry of stale pending entries for [schema]; the caller only
     * calls this at [EXPIRY_ALERT_THRESHOLD] or more.
     */
    private fun reportChronicOutage(schema: String, expired: Int) {
        FileLogger.e(
            TAG,
            "Mass print-queue expiry: $expired stale entries (schema=$schema) — chronic printer outage?"
        )
        try {
            Bugsnag.notify(
                RuntimeException(
                    "PrintQueue mass-expiry: $expired stale entries (schema=$schema) — chronic printer outage"
                )
            )
        } catch (e: Exception) {
            FileLogger.w(TAG, "Bugsnag.notify failed for mass-expiry report: ${e.message}")
        }
    }

    /**
     * A Room failure on the queue's own maintenance must not crash the process: the app keeps
     * running, queued receipts stay in Room, and the next drain retries. One line + one report.
     */
    private fun reportQueueDbUnavailable(op: String, e: Exception) {
        FileLogger.e(
            TAG,
            "PRINT_QUEUE_DB_UNAVAILABLE during $op — drain aborted, app continues: " +
                "${e.javaClass.simpleName}: ${e.message}",
            e
        )
        // A failed Bugsnag call is ignored so the drain abort stays quiet.
        runCatching {
            Bugsnag.notify(e) { event ->
                event.addMetadata("printQueue", "operation", op)
                event.addMetadata("printQueue", "impact", "drain aborted; queued receipts remain in Room")
                true
            }
        }
    }

    private suspend fun drain() {
        // With no schema even the stale-claim and expiry sweeps are skipped.
        val schema = sessionManager.getSchemaName() ?: run {
            FileLogger.d(TAG, "Drain skipped: no session schema yet")
            return
        }

        // Recover stale claims first, then expire pending entries queued more than 24h ago.
        // A Room failure in either sweep aborts this drain without crashing the app.
        val reclaimed = try {
            // Example: at now = 1,000,000,000 ms the cutoff is 999,700,000 ms, which is 5 minutes
            // earlier.
            val cutoff = System.currentTimeMillis() - STALE_PRINTING_MS
            // Read before recoverStale puts them back, so the reclaimed rows can be reported.
            val stale = dao.getStaleClaims(cutoff)
            dao.recoverStale(cutoff)
            stale
        } catch (e: Exception) {
            reportQueueDbUnavailable("recoverStale", e)
            // Returning here leaves drainState untouched and drainStartedAt at 0, so the wedge
            // check never sees this drain.
            return
        }
        if (reclaimed.isNotEmpty()) reportReclaimedClaims(reclaimed)
        val expired = try {
            val expiryCutoff = System.currentTimeMillis() - PENDING_EXPIRY_MS
            dao.expireStalePending(
                schema,
                expiryCutoff,
                "Expired: queued >24h ago, never reached paper"
            )
        } catch (e: Exception) {
            reportQueueDbUnavailable("expireStalePending", e)
            return
        }
        if (expired > 0) {
            FileLogger.w(TAG, "Expired $expired stale pending entries (older than 24h) — not printing")
            if (expired >= EXPIRY_ALERT_THRESHOLD) reportChronicOutage(schema, expired)
        }
        try {
            // Retention cutoff: now minus 604,800,000 ms (7 days).
            val deleted = dao.cleanupOld(System.currentTimeMillis() - PRINTED_RETENTION_MS)
            if (deleted > 0) FileLogger.d(TAG, "Cleaned $deleted old printed entries")
            // Also remove old expired, failed and dismissed rows.
            val swept = dao.cleanupTerminal(System.currentTimeMillis() - PRINTED_RETENTION_MS)
            if (swept > 0) FileLogger.d(TAG, "Cleaned $swept old expired/failed/dismissed entries")
        } catch (e: Exception) {
            // Housekeeping does not gate the drain; it is retried on the next pass.
            FileLogger.w(TAG, "Cleanup of old print-queue rows failed — retried on the next drain: ${e.javaClass.simpleName}: ${e.message}")
        }

        // The sweeps above run even with no printer, so expiry and cleanup still happen during an
        // outage.
        if (!thermalPrinter.isAvailable()) {
            FileLogger.d(TAG, "Drain skipped: thermal printer unavailable; will retry on connect")
            return
        }

        // Counters restart at zero for each drain. The previous drain's totals are replaced.
        _drainState.value = DrainState(active = true)
        drainStartedAt = System.currentTimeMillis()
        // Re-arm the per-drain receipt-lost report cap.
        lostReportedThisDrain = 0
        var processed = 0
        var printed = 0
        var failed = 0

        try {
            // Keyset pagination: each page is read strictly after the cursor. A cursor that
            // fails to advance ends the drain, so it can never spin forever.
            var cursor = PrintQueueRules.DrainCursor.START
            drainPass@ while (true) {
                // Pages of 5 rows. Printer availability is checked again before each page.
                val batch = dao.getRetryable(schema, 5, cursor.createdAt, cursor.id)
                if (batch.isEmpty()) {
                    FileLogger.d(TAG, "Queue empty after $processed entries this drain")
                    break
                }
                if (!thermalPrinter.isAvailable()) {
                    FileLogger.w(TAG, "Printer became unavailable mid-drain; bailing out")
                    break
                }

                val nextCursor = cursor.after(batch)
                // The cursor moves only to a position strictly after the rows just read. An
                // unchanged cursor would return the same page again, so the drain stops here
                // rather than loop.
                if (nextCursor == cursor) {
                    FileLogger.e(TAG, "Drain cursor did not advance past ${batch.size} row(s) — ending the drain")
                    break
                }

                for (entry in batch) {
                    // printOne runs non-cancellable; the bookkeeping for its outcome is done here.
                    when (val outcome = printOne(entry)) {
                        is PrintOutcome.Skipped -> {
                            FileLogger.i(
                                TAG,
                                "Skipped id=${entry.id} — no longer pending since the batch was read (status=${outcome.status}); not printing it twice"
                            )
                            // Skipped rows are not counted in processed and do not take the
                            // inter-entry pause.
                            continue
                        }

                        is PrintOutcome.Printed -> {
                            // processed counts every row this drain acted on: printed, failed,
                            // exhausted and blocked. printed + failed can be less than processed
                            // when a row is blocked.
                            processed++
                            printed++
                            FileLogger.i(TAG, "Printed: id=${entry.id} invoice=${entry.invoiceNumber}")
                        }

                        is PrintOutcome.Exhausted -> {
                            // Attempts were spent by releases outside the drain: mark the row
                            // failed instead of leaving it pending at the cap.
                            processed++
                            val row = outcome.row
                            // The row's own last error is kept when present, so the report names
                            // the release fault rather than the generic cap.
                            val errorMessage = row.lastError ?: "Max attempts exceeded"
                            dao.markAttemptFailed(row.id, "failed", errorMessage)
                            FileLogger.w(
                                TAG,
                                "Gave up without printing: id=${row.id} attempts=${row.attempts}/$MAX_ATTEMPTS spent by releases outside the drain — marked failed"
                            )
                            reportReceiptLost(row, errorMessage)
                            failed++
                            continue
                        }

                        is PrintOutcome.Failed -> {
                            processed++
                            failed++
                            val row = outcome.row
                            // `attempts` is the count before this failure, so the log shows
                            // attempts + 1. With MAX_ATTEMPTS = 3, a row at 2 prior attempts is
                            // the one that can become `failed`.
                            val newStatus = PrintQueueRules.statusAfterFailedAttempt(row.attempts)
                            dao.markAttemptFailed(row.id, newStatus, outcome.message)
                            FileLogger.w(
                                TAG,
                                "Print failed (attempt ${row.attempts + 1}/$MAX_ATTEMPTS) id=${row.id}: ${outcome.message}" +
                                    if (newStatus == "pending") " — stays pending, next attempt on the next drain" else " — gave up"
                            )
                            if (newStatus == "failed") reportReceiptLost(row, outcome.message)
                        }

                        is PrintOutcome.Blocked -> {
                            processed++
                            // Release without spending an attempt and end the drain; the row
                            // prints once the printer is ready.
                            val row = outcome.row
                            dao.releaseBlocked(row.id, outcome.message)
                            FileLogger.w(
                                TAG,
                                "Drain paused: printer reports ${outcome.kind.name} (${outcome.message}) — id=${row.id} stays pending at attempt ${row.attempts}/$MAX_ATTEMPTS; retrying on the next tick"
                            )
                            // Ends the whole drain, not just this batch. The remaining rows in the
                            // batch stay pending and untouched. The cursor is not advanced, and
                            // the final state is published by the finally block.
                            break@drainPass
                        }
                    }
                    // The pause follows each row that was printed or failed. Skipped and Exhausted
                    // rows continue past it, and Blocked ends the loop.
                    delay(INTER_ENTRY_PAUSE_MS)
                }
                // Progress is published once per page, not per row.
                _drainState.value = DrainState(active = true, processed = processed, printed = printed, failed = failed)
                // The cursor advances only after every row in the batch is handled. A Blocked row
                // ends the drain before this line, so that batch is read again on the next drain.
                cursor = nextCursor
            }
        } catch (e: Exception) {
            // Any exception ends the drain after logging. A row claimed but not yet recorded is
            // left for stale-claim recovery.
            FileLogger.e(TAG, "Drain error", e)
        } finally {
            // State flip in `finally`: a cancelled drain otherwise leaves active=true stuck.
            drainStartedAt = 0L
            // Re-arm wedge detection so each wedge in a session is independently surfaced.
            wedgeReported = false
            // Counts from this drain stay visible after it ends, until the next drain resets them.
            _drainState.value = DrainState(active = false, processed = processed, printed = printed, failed = failed)
        }
    }

    /**
     * The per-row print steps (claim → render → print), run non-cancellable so a row that
     * reached the printer is not left half-recorded. A successful print is recorded here; the
     * other outcomes are recorded by [drain].
     */
    private suspend fun printOne(batchEntry: PrintQueueEntry): PrintOutcome = withContext(NonCancellable) {
        // Claim first; if the row is no longer pending, another path owns it.
        if (dao.claimPending(batchEntry.id) == 0) {
            // claimPending changed nothing, so another path moved the row off `pending` after the
            // batch was read. Printing it now would duplicate a receipt.
            return@withContext PrintOutcome.Skipped(dao.getById(batchEntry.id)?.status ?: "gone")
        }
        // Re-read the entry so the status transition uses fresh values.
        val entry = dao.getById(batchEntry.id) ?: return@withContext PrintOutcome.Skipped("gone")

        // Attempts may have been spent outside the drain; such a row is not printed again.
        if (entry.attempts >= MAX_ATTEMPTS) return@withContext PrintOutcome.Exhausted(entry)

        val receipt = try {
            gson.fromJson(entry.receiptJson, Receipt::class.java)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Receipt JSON deserialization failed for id=${entry.id}", e)
            // A payload that cannot be parsed is charged an attempt like any fault. After
            // MAX_ATTEMPTS drains it ends `failed` and is reported lost.
            return@withContext PrintOutcome.Failed(entry, "Bad receipt payload: ${e.message}")
        }

        // A missing PDF that cannot be re-rendered is charged an attempt.
        val pdfFile = resolvePdf(entry, receipt) ?: return@withContext PrintOutcome.Failed(entry, "PDF unavailable")

        // Settings are read per row, so a change applies to the next row in the same drain.
        val printSettings = PrintSettings.fromContext(context)
        // The claimed row stays `printing` through printOne. Failed, Blocked and Exhausted rows
        // are recorded only after printOne returns. If those writes never run, stale-claim
        // recovery at the start of a later drain returns the row after STALE_PRINTING_MS.
        val intervened = try {
            thermalPrinter.printInvoice(
                receipt,
                pdfFile,
                printSettings.qrCodeSize,
                printSettings.grayLevel
            )
        } catch (e: Exception) {
            FileLogger.e(TAG, "printInvoice threw for id=${entry.id}", e)
            return@withContext PrintOutcome.Failed(entry, "Print exception: ${e.message}")
        }

        when (intervened) {
            is PrinterResult.Success -> {
                // The row is marked printed before the offline invoice update and the PDF
                // deletion. A problem in those later steps does not undo the printed status, and
                // the receipt is not reprinted.
                dao.markPrinted(entry.id)
                FileLogger.i(
                    TAG,
                    "Printed by queue: id=${entry.id} invoice=${entry.invoiceNumber} priorFailedAttempts=${entry.attempts}"
                )
                markOfflineInvoicePrinted(entry.invoiceNumber)
                // The PDF is removed only after a queue print. Inline prints confirmed through
                // markPrintedExternally keep theirs.
                PdfStorageCleaner.deleteQuietly(pdfFile)
                PrintOutcome.Printed(entry)
            }

            is PrinterResult.Error -> {
                // Operator conditions, and a hang right after a paper-out, keep the row pending
                // without spending an attempt; anything else is a fault.
                when (PrintQueueRules.errorVerdict(
                    intervened.kind,
                    PrinterConditionState.lastOperatorConditionAtMs,
                    System.currentTimeMillis()
                )) {
                    PrintQueueRules.ErrorVerdict.OPERATOR_CONDITION ->
                        PrintOutcome.Blocked(entry, intervened.message, intervened.kind)
                    PrintQueueRules.ErrorVerdict.PAPER_THEN_HANG -> {
                        FileLogger.w(
                            TAG,
                            "id=${entry.id}: NOT_RESPONDING within 10 min of a paper-out — treated as the paper condition, no attempt spent"
                        )
                        PrintOutcome.Blocked(entry, intervened.message, intervened.kind)
                    }
                    PrintQueueRules.ErrorVerdict.FAULT ->
                        PrintOutcome.Failed(entry, intervened.message)
                }
            }
        }
    }

    /** Prefer the on-disk PDF; re-render from the receipt JSON if it has gone. */
    private suspend fun resolvePdf(entry: PrintQueueEntry, receipt: Receipt): java.io.File? {
        // A null path and a path whose file is gone both fall through to re-rendering.
        entry.pdfPath?.let {
            val f = java.io.File(it)
            if (f.exists()) return f
        }
        FileLogger.i(TAG, "Re-rendering PDF for id=${entry.id} invoice=${entry.invoiceNumber}")
        return try {
            val gen = InvoicePdfGenerator(context)
            val f = suspendCoroutine<java.io.File?> { cont ->
                gen.generatePdf(receipt, PdfRegenerationListener(cont, entry))
            } ?: return null
            // The new path is stored so a later attempt uses this file instead of rendering again.
            dao.updatePdfPath(entry.id, f.absolutePath)
            f
        } catch (e: Exception) {
            FileLogger.e(TAG, "PDF re-render exception for id=${entry.id}", e)
            null
        }
    }

    /** Flag the matching offline invoice's receipt as printed. */
    private suspend fun markOfflineInvoicePrinted(invoiceNumber: String?) {
        // Null or blank invoice numbers have no offline invoice to update.
        if (invoiceNumber.isNullOrBlank()) return
        try {
            // No matching offline invoice means nothing to flag. Failures are only logged, so a
            // print is never reported as failed because of this step.
            offlineDatabase.offlineInvoiceDao().getByInvoiceNumber(invoiceNumber)?.let {
                offlineDatabase.offlineInvoiceDao().markReceiptPrinted(it.id)
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "markOfflineInvoicePrinted failed for $invoiceNumber: ${e.message}")
        }
    }

    private fun startPeriodicCheck() {
        // Cancels any earlier loop so a repeated start does not run two periodic checks.
        periodicJob?.cancel()
        periodicJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The first tick is 60 s after start; start already triggers its own immediate
                // drain.
                delay(PERIODIC_CHECK_MS)
                // Read once so the zero check and the elapsed time use the same value.
                val started = drainStartedAt
                if (started != 0L) {
                    val elapsed = System.currentTimeMillis() - started
                    if (elapsed > STUCK_DRAIN_MS) {
                        // Example: a drain started 360 s ago is reported (360 > 300). Checks run
                        // once a minute, so a wedge surfaces up to about 60 s after the 5-minute
                        // mark, and only once per drain.
                        reportWedge("drain active ${elapsed / 1000}s (> ${STUCK_DRAIN_MS / 1000}s)")
                    }
                }
                val schema = sessionManager.getSchemaName() ?: continue
                try {
                    val pending = dao.countPending(schema)
                    // triggerDrain is a no-op while a drain runs, so a busy queue costs only this
                    // count per tick.
                    if (pending > 0 && thermalPrinter.isAvailable()) {
                        FileLogger.d(TAG, "Periodic: $pending pending — triggering drain")
                        triggerDrain()
                    }
                } catch (e: Exception) {
                    // Report the first failure and every tenth one after it.
                    val previous = periodicFailures++
                    if (previous % 10 == 0) {
                        // Example: the counter is read before it is incremented, so failures 1, 11
                        // and 21 are reported (previous = 0, 10, 20). The label shows the
                        // incremented count. The counter is never reset.
                        reportQueueDbUnavailable("countPending (periodic #$periodicFailures)", e)
                    }
                }
            }
        }
    }
}
