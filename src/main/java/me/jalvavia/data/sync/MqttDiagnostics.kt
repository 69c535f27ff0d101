/*
 * Answers remote diagnostic commands received over MQTT by gathering data from the offline
 * database, the offline data store, the hydration service, device APIs and the file logger, then
 * publishing each result back as an MQTT event. handleCommand maps a command name to a private
 * handler and returns at once. Most handlers launch on the supplied scope with the IO dispatcher,
 * while device health, hydration status and certificate status run on the calling thread. Every
 * reply goes through publishEvent, which logs a failed publish instead of throwing. Two commands
 * change data, deleting outbox rows or overriding one row's status, and both refuse rows whose
 * status is "syncing"; the storage breakdown lets only one probe run at a time.
 */
package me.jalvavia.data.sync

import android.content.Context
import android.os.BatteryManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.mqtt.MqttManager
import me.jalvavia.util.storage.DeviceStorageProbe
import me.jalvavia.util.storage.ExternalStorageAccess
import me.jalvavia.util.storage.StorageMonitor

/**
 * MqttDiagnostics: remote diagnostics commands for MQTT.
 *
 * Handles read-only diagnostic commands:
 * - getDbStats, getOutboxStatus, getRecentInvoices, getDeviceHealth
 * - getFullDiagnostics, getHydrationStatus, getCertificateStatus
 * - getStorageBreakdown, getRejectedInvoices, fetchOutbox
 * - listLogFiles, uploadLogs, getLogs (FileLogger integration)
 *
 * Also handles the destructive/mutative commands deleteOutboxEntries and updateOutboxStatus.
 */
class MqttDiagnostics(
    private val context: Context,
    private val mqttManager: MqttManager,
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore,
    private val sessionManager: SessionManager,
    private val hydrationService: HydrationService,
    private val scope: CoroutineScope
) {
    companion object {
        /**
         * Tag shared by Android logcat and FileLogger entries, so both logs can be filtered the
         * same way.
         */
        private const val TAG = "MqttDiagnostics"
    }

    /**
     * Used only to serialise delete snapshots into the audit log line; replies go to mqttManager
     * as plain maps.
     */
    private val gson = Gson()
    /**
     * Divisor for the MB figures; because it is applied with Long division the result is
     * truncated, so 1,572,864 bytes reports as 1 MB, not 1.5.
     */
    private val bytesPerMb = 1024L * 1024L
    // Guards STORAGE_BREAKDOWN against overlapping probes; a second request
    // while one is running is refused with "busy".
    @Volatile private var storageBreakdownRunning = false

    /**
     * Routes diagnostic and destructive MQTT commands.
     * Returns true if the command was handled, false if not recognised.
     */
    fun handleCommand(commandType: String, payload: Map<String, Any?>? = null): Boolean {
        // Each branch only starts its work: most handlers launch a coroutine and return, so the
        // reply event is published later, after this method has already returned true.
        when (commandType) {
            "getDbStats" -> handleGetDbStats()
            "getOutboxStatus" -> handleGetOutboxStatus()
            "getRecentInvoices" -> handleGetRecentInvoices()
            "listLogFiles" -> handleListLogFiles()
            "deleteOutboxEntries" -> handleDeleteOutboxEntries(payload)
            "uploadLogs" -> handleUploadLogs(payload)
            "getLogs" -> handleGetLogs()
            "getCertificateStatus" -> handleGetCertificateStatus()
            "getFullDiagnostics" -> handleGetFullDiagnostics()
            "getHydrationStatus" -> handleGetHydrationStatus()
            "updateOutboxStatus" -> handleUpdateOutboxStatus(payload)
            "getStorageBreakdown" -> handleGetStorageBreakdown()
            "getRejectedInvoices" -> handleGetRejectedInvoices()
            "getDeviceHealth" -> handleGetDeviceHealth()
            "fetchOutbox" -> handleFetchOutbox()
            else -> return false
        }
        // True means "recognised", not "succeeded"; failures of a recognised command surface only
        // as an "error" field in the published event.
        return true
    }

    /**
     * Returns full outbox rows (all statuses) so the portal can list,
     * inspect, triage, and export. Distinct from display-oriented
     * [handleGetOutboxStatus] (counts only) and the narrow rejected-only view.
     */
    private fun handleFetchOutbox() {
        // Blocking DAO reads run on the IO dispatcher so the caller of handleCommand is never held
        // up by database work.
        scope.launch(Dispatchers.IO) {
            try {
                // Without a session schema, the literal "unknown" is passed as the schema to the
                // DAO, and it is also echoed back in the reply so the portal can spot an unscoped
                // session.
                val schema = sessionManager.getSchemaName() ?: "unknown"
                // Every column the portal needs is copied into a plain map; invoice preview fields
                // stay null for rows that are not invoices.
                val rows = offlineDatabase.syncOutboxDao().getAllForExport(schema).map { row ->
                    mapOf(
                        // Identity
                        "outboxId" to row.outboxId,
                        "entityType" to row.entityType,
                        "entityId" to row.entityId,
                        "status" to row.status,
                        "fic" to row.fic,
                        "errorCode" to row.errorCode,
                        "errorMessage" to row.errorMessage,
                        "attempts" to row.attempts,
                        // Idempotency
                        "offlineIdempotencyKey" to row.offlineIdempotencyKey,
                        // Timestamps
                        "createdAt" to row.createdAt,
                        "lastAttemptAt" to row.lastAttemptAt,
                        // Invoice preview (null for non-invoice entities)
                        "issueDatetime" to row.issueDatetime,
                        "invoiceNumber" to row.invoiceNumber,
                        "invoiceOrdinal" to row.invoiceOrdinal,
                        "ikof" to row.ikof,
                        "totalPrice" to row.totalPrice
                    )
                }

                // Read from the application-wide terminal config store, not from this class's
                // dependencies, so it reflects the live setting at the moment of the request.
                val offlineEnabled =
                    JalvaViaApplication.instance.terminalConfigStore.isOfflineModeEnabled

                // Status counts summary, keyed by status name.
                val statusCounts = offlineDatabase.syncOutboxDao().getStatusCounts(schema)
                // associate keeps the last pair for a repeated key, so if the DAO ever returned
                // the same status twice only its last count would survive.
                val counts = statusCounts.associate { it.status to it.count }
                // Example: pending 3, rejected 2 gives total 5; with 5 rows returned, truncated is
                // false, and with 4 rows it is true.
                val total = counts.values.sum()

                publishEvent("outboxReported", mapOf(
                    "rows" to rows,
                    // count == rows.size — the actual number of rows returned.
                    "count" to rows.size,
                    // total == sum of all per-status counts for the tenant,
                    // not the number of rows in this payload.
                    "total" to total,
                    // true whenever the table holds more rows than were returned.
                    "truncated" to (total > rows.size),
                    // Per-status breakdown. Keys are status names; values Int.
                    "counts" to counts,
                    // schema + offlineEnabled help tell an empty queue apart
                    // from an unscoped session or disabled offline mode.
                    "schema" to schema,
                    "offlineEnabled" to offlineEnabled
                ))
            } catch (e: Exception) {
                // Always reply, so the portal isn't left without a response.
                Log.e(TAG, "Failed to fetch outbox for export", e)
                FileLogger.e(TAG, "Failed to fetch outbox for export", e)
                // The error reply carries only "error", with no rows, counts or schema, so the
                // portal must check for that key first.
                publishEvent("outboxReported", mapOf(
                    "error" to (e.message ?: "unknown")
                ))
            }
        }
    }

    /**
     * Diagnostics-only override of a single outbox entry's status.
     * Accepts {id, status, actor}; status is pending | rejected | synced.
     *
     * Refused while the entry is "syncing". Every override is audit-logged.
     */
    private fun handleUpdateOutboxStatus(payload: Map<String, Any?>?) {
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                // Numeric payload values may arrive as any Number, such as a Double from JSON
                // parsing, so they are widened through Number and truncated to Long, 42.0 becoming
                // 42.
                val id = (payload?.get("id") as? Number)?.toLong()
                val status = payload?.get("status") as? String
                val actor = (payload?.get("actor") as? String) ?: "unknown"
                // Only these three statuses may be set remotely; "syncing" is deliberately absent
                // so a row can never be forced into the in-flight state.
                val allowed = setOf("pending", "rejected", "synced")

                // A missing id, a missing status or a status outside the allowed set all end in
                // the same failure reply, which lists the allowed values.
                if (id == null || status == null || status !in allowed) {
                    publishEvent("outboxStatusUpdated", mapOf(
                        "success" to false,
                        "error" to "invalid id/status (allowed: $allowed)"
                    ))
                    return@launch
                }

                val dao = offlineDatabase.syncOutboxDao()
                // The row is read first so that it can be checked for existence and for the
                // syncing state, and so its old status can be reported back.
                val entry = dao.getById(id)
                if (entry == null) {
                    publishEvent("outboxStatusUpdated", mapOf(
                        "success" to false, "error" to "entry $id not found"
                    ))
                    return@launch
                }
                // Changing a row while it is being sent could race with the sync worker, so the
                // request is refused outright and is not queued for later.
                if (entry.status == "syncing") {
                    publishEvent("outboxStatusUpdated", mapOf(
                        "success" to false,
                        "error" to "entry $id is syncing — cannot change now"
                    ))
                    return@launch
                }

                val previousStatus = entry.status
                // The DAO returns the number of rows it changed; zero here means the row
                // disappeared between the read and the write, and success is reported as false.
                val updated = dao.updateStatus(id, status)

                // Fresh per-status counts are sent back so the portal can refresh its summary
                // without a second request.
                val counts = dao.getStatusCounts(schema).associate { it.status to it.count }

                // Written at warning level to the file log, recording who asked and the old and
                // new status, as the audit trail for the override.
                FileLogger.w(TAG, "Remote status override (actor=$actor): outbox $id '$previousStatus' -> '$status' (updated=$updated)")
                publishEvent("outboxStatusUpdated", mapOf(
                    "success" to (updated > 0),
                    "id" to id,
                    "previousStatus" to previousStatus,
                    "newStatus" to status,
                    "actor" to actor,
                    "counts" to counts
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update outbox status", e)
                FileLogger.e(TAG, "Failed to update outbox status", e)
                publishEvent("outboxStatusUpdated", mapOf(
                    "success" to false, "error" to (e.message ?: "unknown")
                ))
            }
        }
    }

    /**
     * Deletes outbox entries by ID. Destructive and intentionally guarded.
     *
     * - Accepts {ids:[Long], scope:"queue"|"invoice", actor}. `scope` defaults
     *   to "queue"; `actor` is audit context.
     * - Skips ids with no outbox row and rows currently "syncing", reporting
     *   them back in `skippedIds`.
     * - Snapshots each row's invoice/lines/deposit to the log before deleting it.
     * - scope == "queue": removes the outbox row only.
     * - scope == "invoice": additionally removes the parent invoice (and any
     *   matching print_queue row) or the parent cash deposit.
     *
     * Returns the deleted ids and each deleted row's snapshot.
     */
    private fun handleDeleteOutboxEntries(payload: Map<String, Any?>?) {
        // The whole batch runs in one coroutine, so ids are processed one after another in the
        // order the payload lists them.
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                // Non-numeric elements are dropped silently: ids [5, "x", 7.0] become [5, 7]. A
                // missing or non-list "ids" value becomes empty.
                val ids: List<Long> = (payload?.get("ids") as? List<*>)
                    ?.mapNotNull { (it as? Number)?.toLong() }
                    ?: emptyList()
                // Any scope value other than exactly "invoice" behaves like "queue", so only the
                // outbox row itself is removed.
                val scopeName = (payload?.get("scope") as? String) ?: "queue"
                val actor = (payload?.get("actor") as? String) ?: "unknown"

                // An empty id list, including one made empty by the filtering above, is refused
                // before any database access.
                if (ids.isEmpty()) {
                    publishEvent("outboxDeleted", mapOf(
                        "success" to false, "error" to "no ids provided"
                    ))
                    return@launch
                }

                val dao = offlineDatabase.syncOutboxDao()
                val deletedIds = mutableListOf<Long>()
                val skippedIds = mutableListOf<Long>()
                val deletedSnapshots = mutableListOf<Map<String, Any?>>()

                for (id in ids) {
                    // Each id is looked up on its own; a repeated id is looked up again, and if
                    // its row is gone by then it is listed in skippedIds.
                    val entry = dao.getById(id)
                    if (entry == null) {
                        skippedIds.add(id)
                        continue
                    }
                    // Never delete a row that is currently being synced.
                    if (entry.status == "syncing") {
                        skippedIds.add(id)
                        continue
                    }

                    // The parent invoice, its lines and the parent deposit are fetched before
                    // anything is deleted, so the snapshot still holds them afterwards.
                    val invoiceRow = if (entry.entityType == "invoice")
                        offlineDatabase.offlineInvoiceDao().getById(entry.entityId) else null
                    // Lines are fetched only when the invoice row exists; otherwise the snapshot
                    // holds an empty list.
                    val invLines = if (invoiceRow != null)
                        offlineDatabase.offlineInvoiceLineDao().getByInvoiceId(entry.entityId)
                    else emptyList()
                    // A cash deposit has no own issue time in the snapshot; its changeDatetime
                    // fills issueDatetime when there is no invoice.
                    val depositRow = if (entry.entityType == "cash_deposit")
                        offlineDatabase.offlineCashDepositDao().getById(entry.entityId) else null

                    // Snapshot the deleted payload to the log; also surfaced to the portal.
                    val snapshot = mapOf(
                        "outboxId" to entry.id,
                        "entityType" to entry.entityType,
                        "entityId" to entry.entityId,
                        "status" to entry.status,
                        "errorCode" to entry.errorCode,
                        "offlineIdempotencyKey" to entry.offlineIdempotencyKey,
                        "invoiceNumber" to invoiceRow?.invoiceNumber,
                        "invoiceOrdinal" to invoiceRow?.invoiceOrdinal,
                        "ikof" to invoiceRow?.ikof,
                        "iic" to invoiceRow?.iic,
                        "totalPrice" to invoiceRow?.totalPrice,
                        "issueDatetime" to (invoiceRow?.issueDatetime ?: depositRow?.changeDatetime),
                        "invoice" to invoiceRow,
                        "lines" to invLines,
                        "deposit" to depositRow
                    )
                    // Snapshots are collected for every deleted row and returned in the reply, so
                    // the portal holds a copy of what was removed.
                    deletedSnapshots.add(snapshot)
                    // The snapshot is logged before any delete runs, so the audit record exists
                    // even if a later delete throws.
                    FileLogger.w(TAG, "Remote delete snapshot (actor=$actor, scope=$scopeName): ${gson.toJson(snapshot)}")

                    // With the "invoice" scope the parent record is removed before the outbox row;
                    // other entity types delete nothing extra.
                    if (scopeName == "invoice") {
                        if (entry.entityType == "invoice") {
                            offlineDatabase.offlineInvoiceDao().deleteById(entry.entityId)
                            // Print queue rows are matched by invoice number within the schema, so
                            // this step is skipped when the invoice row or its number is null.
                            invoiceRow?.invoiceNumber?.let {
                                offlineDatabase.printQueueDao().deleteByInvoiceNumber(it, schema)
                            }
                        } else if (entry.entityType == "cash_deposit") {
                            offlineDatabase.offlineCashDepositDao().deleteById(entry.entityId)
                        }
                    }

                    // Only rows that reach this point are added to deletedIds; rows missing or
                    // syncing were already routed to skippedIds.
                    dao.deleteById(id)
                    deletedIds.add(id)
                }

                // Counts are re-read after the loop so they reflect every deletion in this batch.
                val counts = dao.getStatusCounts(schema).associate { it.status to it.count }

                FileLogger.w(TAG, "Remote delete: removed ${deletedIds.size} outbox rows (actor=$actor, scope=$scopeName, ids=$deletedIds, skipped=$skippedIds)")
                // success is true whenever the loop finishes, even if every id ended up in
                // skippedIds; callers should compare deletedCount with the ids they sent.
                publishEvent("outboxDeleted", mapOf(
                    "success" to true,
                    "deletedIds" to deletedIds,
                    "deletedCount" to deletedIds.size,
                    "skippedIds" to skippedIds,
                    "scope" to scopeName,
                    "actor" to actor,
                    "deletedSnapshots" to deletedSnapshots,
                    "counts" to counts
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete outbox entries", e)
                FileLogger.e(TAG, "Failed to delete outbox entries", e)
                publishEvent("outboxDeleted", mapOf(
                    "success" to false, "error" to (e.message ?: "unknown")
                ))
            }
        }
    }

    private fun handleGetOutboxStatus() {
        // Publishes the per-status count map itself as the event data; on failure the map holds
        // only "error".
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                val statusCounts = offlineDatabase.syncOutboxDao().getStatusCounts(schema)
                val result = statusCounts.associate { it.status to it.count }
                publishEvent("outboxStatus", result)
            } catch (e: Exception) {
                publishEvent("outboxStatus", mapOf("error" to e.message))
            }
        }
    }

    /**
     * Runs on the calling thread, not in a coroutine, because it reads only system services, the
     * file system and runtime figures.
     */
    private fun handleGetDeviceHealth() {
        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Battery capacity as a percentage from BatteryManager.
            val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

            // StatFs measures the volume that holds the app's internal files directory, not the
            // whole device.
            val stat = StatFs(context.filesDir.absolutePath)
            val availableBytes = stat.availableBytes
            val totalBytes = stat.totalBytes

            val runtime = Runtime.getRuntime()
            // Used heap is the JVM heap currently reserved minus its free part; maxMemory is the
            // ceiling the heap may grow to.
            val usedMemory = runtime.totalMemory() - runtime.freeMemory()
            val maxMemory = runtime.maxMemory()

            // Time since boot, including deep sleep; 7,260,000 ms reports as 121 minutes after
            // truncating division.
            val uptimeMs = SystemClock.elapsedRealtime()

            publishEvent("deviceHealth", mapOf(
                "battery" to batteryLevel,
                "freeStorageMB" to availableBytes / bytesPerMb,
                "totalStorageMB" to totalBytes / bytesPerMb,
                "usedMemoryMB" to usedMemory / bytesPerMb,
                "maxMemoryMB" to maxMemory / bytesPerMb,
                "uptimeMinutes" to uptimeMs / 60000
            ))
        } catch (e: Exception) {
            publishEvent("deviceHealth", mapOf("error" to e.message))
        }
    }

    /**
     * Storage forensics: device storage breakdown plus external storage access
     * verdict. Runs on the IO dispatcher; only one probe runs at a time.
     */
    private fun handleGetStorageBreakdown() {
        // The check and the flag write happen atomically before launching.
        synchronized(this) {
            // A second request while a probe runs gets an immediate "busy" reply instead of
            // starting another probe.
            if (storageBreakdownRunning) {
                FileLogger.w(TAG, "STORAGE_BREAKDOWN ignored — a probe is already running")
                publishEvent("storageBreakdown", mapOf("error" to "busy"))
                return
            }
            // The flag is set inside the lock, so two threads calling at once cannot both pass the
            // check.
            storageBreakdownRunning = true
        }
        // The probe runs on the IO dispatcher; the flag stays set until the finally block below
        // clears it.
        scope.launch(Dispatchers.IO) {
            try {
                // Runs first so the external access verdict is known before the breakdown is
                // built; its name is appended to the breakdown as "externalAccess".
                val externalAccess = ExternalStorageAccess.ensure(context)
                val breakdown = DeviceStorageProbe.breakdown(context) +
                    ("externalAccess" to externalAccess.name)
                // The breakdown is an untyped map, so packages is cast unchecked, and anything
                // that is not a list becomes an empty list.
                @Suppress("UNCHECKED_CAST")
                val packages = breakdown["packages"] as? List<Map<String, Any?>> ?: emptyList()
                // Log a summary plus the top 5 packages; the portal gets the full payload.
                fun topLabel(p: Map<String, Any?>): String {
                    // Prefers dataKB, then dataBytes divided by 1024, else -1; dataBytes 5,000
                    // with no dataKB gives 4.
                    val kb = (p["dataKB"] as? Number)?.toLong()
                        ?: (p["dataBytes"] as? Number)?.toLong()?.div(1024) ?: -1
                    return "${p["pkg"]}:${kb}"
                }
                // Only the first five entries in the order the probe returned them go into the log
                // line; the full list is published.
                val top5 = packages.take(5).joinToString("; ", transform = ::topLabel)
                FileLogger.i(TAG, "STORAGE_BREAKDOWN externalTotalKB=${breakdown["externalTotalKB"]} " +
                    "externalReadable=${breakdown["externalReadable"]} externalAccess=$externalAccess " +
                    "externalTruncated=${breakdown["externalTruncated"]} " +
                    "sizesAvailable=${breakdown["sizesAvailable"]} " +
                    "unmeasured=${breakdown["unmeasured"]}" +
                    "${breakdown["unmeasuredPackages"] as? List<*> ?: emptyList<Any>()} " +
                    "budgetExhausted=${breakdown["budgetExhausted"]} " +
                    "packageListFiltered=${breakdown["packageListFiltered"]} " +
                    "| top: $top5")
                // The complete breakdown map is published as is, with externalAccess added.
                publishEvent("storageBreakdown", breakdown)
            } catch (e: Exception) {
                FileLogger.w(TAG, "getStorageBreakdown failed: ${e.message}")
                publishEvent("storageBreakdown", mapOf("error" to (e.message ?: "unknown")))
            } finally {
                // Cleared in finally so a failed probe still frees the next request; the write is
                // volatile, so the lock is not needed here.
                storageBreakdownRunning = false
            }
        }
    }

    private fun handleGetDbStats() {
        // Gathers row counts, per-status outbox counts and the database file size in one IO
        // coroutine.
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                val invoiceCount = offlineDatabase.offlineInvoiceDao().count(schema)
                val depositCount = offlineDatabase.offlineCashDepositDao().count(schema)

                val statusCounts = offlineDatabase.syncOutboxDao().getStatusCounts(schema)
                val outboxCounts = statusCounts.associate { it.status to it.count }

                // Resolves the database file by its name through the context; a missing file
                // reports 0.0 MB instead of throwing.
                val dbFile = context.getDatabasePath("pos_offline.db")
                // Floating-point division keeps fractions: 3,670,016 bytes gives 3.5, sent as
                // "3.50".
                val dbSizeMB = if (dbFile.exists()) dbFile.length() / (1024.0 * 1024.0) else 0.0

                // The size is formatted with the device's default locale, so its decimal separator
                // follows the device language; the full diagnostics reply formats with Locale.US.
                publishEvent("dbStats", mapOf(
                    "invoices" to invoiceCount,
                    "deposits" to depositCount,
                    "outbox" to outboxCounts,
                    "dbSizeMB" to String.format("%.2f", dbSizeMB)
                ))
            } catch (e: Exception) {
                publishEvent("dbStats", mapOf("error" to e.message))
            }
        }
    }

    private fun handleGetHydrationStatus() {
        // Takes the current hydration snapshot on the calling thread; this handler has no try
        // block, so an exception goes to the caller of handleCommand.
        val status = hydrationService.status.value
        publishEvent("hydrationStatus", mapOf(
            "lastHydratedAt" to status.lastHydratedAt,
            "isHydrating" to status.isHydrating,
            "dataAgeMs" to status.dataAgeMs,
            "lastError" to status.lastError,
            "isHydrated" to offlineDataStore.isHydrated()
        ))
    }

    private fun handleGetCertificateStatus() {
        try {
            // A null certificate is reported as available false, with no dates.
            val cert = offlineDataStore.getCertificate()
            if (cert == null) {
                publishEvent("certificateStatus", mapOf("available" to false))
            } else {
                val validUntil = cert.validUntil
                var daysRemaining: Int? = null
                if (validUntil != null) {
                    try {
                        // Instant.parse accepts only ISO-8601 instants; any parse failure is
                        // swallowed and leaves daysRemaining null.
                        val expiryMs = Instant.parse(validUntil).toEpochMilli()
                        val nowMs = System.currentTimeMillis()
                        // Long division by milliseconds per day truncates toward zero: 36 hours
                        // left gives 1, and an expiry 12 hours ago gives 0, so expired stays false
                        // until a full day has passed.
                        daysRemaining = ((expiryMs - nowMs) / (24 * 60 * 60 * 1000)).toInt()
                    } catch (_: Exception) {}
                }
                // expired is false whenever daysRemaining is null, so an unparsable date never
                // reports as expired.
                publishEvent("certificateStatus", mapOf(
                    "available" to true,
                    "validUntil" to validUntil,
                    "daysRemaining" to daysRemaining,
                    "expired" to (daysRemaining != null && daysRemaining < 0)
                ))
            }
        } catch (e: Exception) {
            publishEvent("certificateStatus", mapOf("error" to e.message))
        }
    }

    private fun handleGetRecentInvoices() {
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                // Asks the DAO for at most 10 recent invoices of the current schema and sends only
                // number, amount, type and creation time for each.
                val invoices = offlineDatabase.offlineInvoiceDao().getRecent(schema, 10)
                val invoiceList = invoices.map { invoice ->
                    mapOf(
                        "number" to invoice.invoiceNumber,
                        "amount" to invoice.totalPrice,
                        "type" to invoice.invType,
                        "createdAt" to invoice.createdAt
                    )
                }
                publishEvent("recentInvoices", mapOf("invoices" to invoiceList))
            } catch (e: Exception) {
                publishEvent("recentInvoices", mapOf("error" to e.message))
            }
        }
    }

    private fun handleGetRejectedInvoices() {
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"
                val rejected = offlineDatabase.syncOutboxDao().getRejected(schema)
                // entries holds at most 20 rows, while count is the full number of rejected rows,
                // so count may exceed entries' size.
                val entries = rejected.take(20).map { entry ->
                    mapOf(
                        "outboxId" to entry.id,
                        "entityType" to entry.entityType,
                        "errorMessage" to entry.errorMessage,
                        "errorCode" to entry.errorCode,
                        "attempts" to entry.attempts
                    )
                }
                publishEvent("rejectedInvoices", mapOf(
                    "count" to rejected.size,
                    "entries" to entries
                ))
            } catch (e: Exception) {
                publishEvent("rejectedInvoices", mapOf("error" to e.message))
            }
        }
    }

    // ==========================================
    // Composite Diagnostics
    // ==========================================

    private fun handleGetFullDiagnostics() {
        // Builds one combined report by repeating the work of the single-topic handlers in one
        // coroutine; any exception along the way discards the whole report for a single error
        // reply.
        scope.launch(Dispatchers.IO) {
            try {
                val schema = sessionManager.getSchemaName() ?: "unknown"

                // Outbox counts
                val statusCounts = offlineDatabase.syncOutboxDao().getStatusCounts(schema)
                // Same per-status count map as in the outbox status reply.
                val outboxCounts = statusCounts.associate { it.status to it.count }

                // Last 10 rejections
                val rejected = offlineDatabase.syncOutboxDao().getRejected(schema)
                // Caps rejections at 10 here, half the limit of the standalone rejected list, and
                // sends no total count.
                val rejectionEntries = rejected.take(10).map { entry ->
                    mapOf(
                        "outboxId" to entry.id,
                        "entityType" to entry.entityType,
                        "errorMessage" to entry.errorMessage,
                        "errorCode" to entry.errorCode,
                        "attempts" to entry.attempts
                    )
                }

                // Device health
                val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                // Battery, storage and memory are read here on the IO thread, not through the
                // device health handler, so that handler's own error reply is not triggered.
                val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val stat = StatFs(context.filesDir.absolutePath)
                val runtime = Runtime.getRuntime()

                // DB stats
                val invoiceCount = offlineDatabase.offlineInvoiceDao().count(schema)
                val depositCount = offlineDatabase.offlineCashDepositDao().count(schema)
                val dbFile = context.getDatabasePath("pos_offline.db")
                val dbSizeMB = if (dbFile.exists()) dbFile.length() / (1024.0 * 1024.0) else 0.0

                // Hydration status
                val hydration = hydrationService.status.value

                // Certificate status
                val cert = offlineDataStore.getCertificate()
                // Same day arithmetic and null handling as the certificate status handler; an
                // unparsable validUntil leaves daysRemaining null and expired false.
                val certStatus = if (cert == null) {
                    mapOf("available" to false)
                } else {
                    var daysRemaining: Int? = null
                    if (cert.validUntil != null) {
                        try {
                            val expiryMs = Instant.parse(cert.validUntil).toEpochMilli()
                            val nowMs = System.currentTimeMillis()
                            daysRemaining = ((expiryMs - nowMs) / (24 * 60 * 60 * 1000)).toInt()
                        } catch (_: Exception) {}
                    }
                    mapOf(
                        "available" to true,
                        "validUntil" to cert.validUntil,
                        "daysRemaining" to daysRemaining,
                        "expired" to (daysRemaining != null && daysRemaining < 0)
                    )
                }

                // App storage footprint
                val appStorage = StorageMonitor.appFootprint(context)

                // Nested keys mirror the single-topic replies, apart from the outbox counts being
                // removed from dbStats; appStorage and fileLogger appear only in this report.
                publishEvent("fullDiagnostics", mapOf(
                    "outbox" to outboxCounts,
                    "rejections" to rejectionEntries,
                    "appStorage" to appStorage,
                    "fileLogger" to FileLogger.health(),
                    "deviceHealth" to mapOf(
                        "battery" to batteryLevel,
                        "freeStorageMB" to stat.availableBytes / bytesPerMb,
                        "totalStorageMB" to stat.totalBytes / bytesPerMb,
                        "usedMemoryMB" to (runtime.totalMemory() - runtime.freeMemory()) / bytesPerMb,
                        "maxMemoryMB" to runtime.maxMemory() / bytesPerMb,
                        "uptimeMinutes" to SystemClock.elapsedRealtime() / 60000
                    ),
                    "dbStats" to mapOf(
                        "invoices" to invoiceCount,
                        "deposits" to depositCount,
                        "dbSizeMB" to String.format(Locale.US, "%.2f", dbSizeMB)
                    ),
                    "hydration" to mapOf(
                        "lastHydratedAt" to hydration.lastHydratedAt,
                        "isHydrating" to hydration.isHydrating,
                        "dataAgeMs" to hydration.dataAgeMs,
                        "lastError" to hydration.lastError,
                        "isHydrated" to offlineDataStore.isHydrated()
                    ),
                    "certificate" to certStatus
                ))
            } catch (e: Exception) {
                // Logged to both logcat and the file log before replying, so the failure is kept
                // on the device as well.
                Log.e(TAG, "Failed to collect full diagnostics", e)
                FileLogger.e(TAG, "Failed to collect full diagnostics", e)
                publishEvent("fullDiagnostics", mapOf("error" to e.message))
            }
        }
    }

    // ==========================================
    // File Logger Integration
    // ==========================================

    private fun handleGetLogs() {
        scope.launch(Dispatchers.IO) {
            try {
                // Returns at most the last 200 lines across the log files, with file count and
                // total size so the portal can tell how much more is held.
                val lines = FileLogger.readLastLines(200)
                publishEvent("deviceLogs", mapOf(
                    "lines" to lines,
                    "lineCount" to lines.size,
                    "totalFiles" to FileLogger.getLogFileCount(),
                    "totalSizeKB" to FileLogger.getTotalSizeBytes() / 1024
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read logs", e)
                FileLogger.e(TAG, "Failed to read logs", e)
                publishEvent("deviceLogs", mapOf("error" to e.message))
            }
        }
    }

    private fun handleListLogFiles() {
        scope.launch(Dispatchers.IO) {
            try {
                // Each file gets its size in bytes and in KB (truncated), its modification time in
                // epoch milliseconds, and a formatted time.
                val files = FileLogger.listLogFiles().map { file ->
                    mapOf(
                        "name" to file.name,
                        "sizeBytes" to file.sizeBytes,
                        "sizeKB" to file.sizeBytes / 1024,
                        "lastModifiedMs" to file.lastModifiedMs,
                        "lastModifiedIso" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .apply { timeZone = TimeZone.getTimeZone("Europe/Podgorica") }
                            .format(Date(file.lastModifiedMs))
                    )
                }
                // totalSizeKB comes from FileLogger directly and may not equal the sum of the
                // listed sizes after truncation.
                publishEvent("logFilesList", mapOf(
                    "files" to files,
                    "totalSizeKB" to FileLogger.getTotalSizeBytes() / 1024
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to list log files", e)
                FileLogger.e(TAG, "Failed to list log files", e)
                publishEvent("logFilesList", mapOf("error" to e.message))
            }
        }
    }

    private fun handleUploadLogs(payload: Map<String, Any?>?) {
        // Hands the payload and this instance to handleUploadLogsRequest on the IO dispatcher;
        // publishEvent is internal and so reachable from there.
        scope.launch(Dispatchers.IO) { handleUploadLogsRequest(payload, this@MqttDiagnostics) }
    }

    // ==========================================
    // Helpers
    // ==========================================

    internal fun publishEvent(eventType: String, data: Any?) {
        // Failures are caught and logged, so a publish error never reaches the handlers; those
        // handlers would otherwise try to publish again from their own catch blocks.
        try {
            // Any Map is passed on unchecked as String-keyed; any other value, including null, is
            // wrapped as {"data": value}.
            @Suppress("UNCHECKED_CAST")
            val dataMap = when (data) {
                is Map<*, *> -> data as Map<String, Any?>
                else -> mapOf("data" to data)
            }
            // The event type and map go to mqttManager as they are.
            mqttManager.publishEvent(eventType, dataMap)
            Log.d(TAG, "Published event: $eventType")
            FileLogger.d(TAG, "Published event: $eventType")
        } catch (e: Exception) {
            // After a failed publish nothing is retried; the loss is visible only in logcat and
            // the file log.
            Log.e(TAG, "Failed to publish event: $eventType", e)
            FileLogger.e(TAG, "Failed to publish event: $eventType", e)
        }
    }
}
