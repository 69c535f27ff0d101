/*
 * Registers a day's INITIAL cash deposit while offline and answers whether today already has one.
 * createOfflineDeposit first needs a session schema, then checks the application's connectivity
 * probe. Next it runs two same-day duplicate checks: a count of unsynced outbox deposits for the
 * fiscal date, and the cached server deposit status compared with today's date in
 * Europe/Podgorica. Only after all of these pass does it write the deposit and its outbox row in
 * one Room transaction. hasDepositForToday runs the same two duplicate checks without the probe,
 * so callers can ask before attempting a deposit.
 */
package me.jalvavia.data.sync

import android.util.Log
import androidx.room.withTransaction
import java.time.LocalDate
import java.util.UUID
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OfflineCashDeposit
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.sync.fiscal.FiscalDateTime
import me.jalvavia.util.log.FileLogger

class OfflineDepositService(
    private val offlineDatabase: OfflineDatabase,
    private val offlineDataStore: OfflineDataStore,
    private val sessionManager: SessionManager,
) {
    companion object { private const val TAG = "OfflineDepositService" }

    /**
     * Outcome of createOfflineDeposit. A success carries both generated row ids. A failure carries
     * a message, and alreadyRegistered is set only for the two duplicate blocks, which lets
     * callers tell "already done today" apart from other errors.
     */
    data class OfflineDepositResult(
        val success: Boolean,
        val depositId: Long? = null,
        val outboxId: Long? = null,
        val error: String? = null,
        val alreadyRegistered: Boolean = false,
    )

    /**
     * Registers an INITIAL cash deposit in the local offline database and
     * queues it in the sync outbox.
     * Blocked when the device has been offline for more than 24h or when a
     * deposit is already known for today (locally or from the cached server status).
     */
    suspend fun createOfflineDeposit(
        amount: Double,
        posTerminalId: Int,
        operatorUserId: Int,
        requestUuid: String = UUID.randomUUID().toString(),
    ): OfflineDepositResult {
        Log.i(TAG, "createOfflineDeposit: amount=$amount posTerminalId=$posTerminalId operatorUserId=$operatorUserId")
        FileLogger.i(TAG, "createOfflineDeposit: amount=$amount posTerminalId=$posTerminalId operatorUserId=$operatorUserId")
        /**
         * A missing schema aborts before any database or probe access, because both the duplicate
         * query and the stored rows are keyed by schema.
         */
        val schemaName = sessionManager.getSchemaName()
        if (schemaName == null) {
            Log.e(TAG, "createOfflineDeposit ABORTED: no schema name")
            FileLogger.e(TAG, "createOfflineDeposit ABORTED: no schema name")
            return OfflineDepositResult(success = false, error = "No schema name")
        }

        val probe = JalvaViaApplication.instance.connectivityProbe
        /**
         * The hours figure is formatted to two decimals only for the log lines; the block itself
         * depends solely on isOfflineExpired.
         */
        if (probe.isOfflineExpired) {
            Log.e(TAG, "createOfflineDeposit BLOCKED: offline >24h (${"%.2f".format(probe.hoursOffline)}h)")
            FileLogger.e(TAG, "createOfflineDeposit BLOCKED: offline >24h (${"%.2f".format(probe.hoursOffline)}h)")
            return OfflineDepositResult(success = false, error = "Offline režim istekao (>24h) — povežite se na internet")
        }

        // ── Duplicate check 1: local DB ──
        val today = FiscalDateTime.getFiscalDate()
        /**
         * Any positive count of unsynced deposit outbox entries for this schema and fiscal date
         * blocks the deposit. Synced entries are left to the cached-status check below.
         */
        val existingCount = offlineDatabase.syncOutboxDao()
            .countUnsyncedDepositsForDate(schemaName, today)
        Log.d(TAG, "Duplicate check (local): fiscalDate=$today existingCount=$existingCount")
        FileLogger.d(TAG, "Duplicate check (local): fiscalDate=$today existingCount=$existingCount")
        if (existingCount > 0) {
            Log.w(TAG, "createOfflineDeposit BLOCKED: INITIAL deposit already exists locally for $today")
            FileLogger.w(TAG, "createOfflineDeposit BLOCKED: INITIAL deposit already exists locally for $today")
            return OfflineDepositResult(
                success = false,
                error = "Depozit je već registrovan za danas",
                alreadyRegistered = true,
            )
        }

        // ── Duplicate check 2: cached online status ──
        val cachedStatus = offlineDataStore.getCashDepositStatus()
        /**
         * The cached status blocks only when it is marked registered and its date string equals
         * today's LocalDate.toString() value in yyyy-MM-dd form. A status cached on an earlier day
         * therefore no longer blocks.
         */
        if (cachedStatus != null && cachedStatus.registered) {
            val todayDate = LocalDate.now(java.time.ZoneId.of("Europe/Podgorica")).toString()
            Log.d(TAG, "Duplicate check (cached): cached.date=${cachedStatus.date} today=$todayDate registered=${cachedStatus.registered}")
            FileLogger.d(TAG, "Duplicate check (cached): cached.date=${cachedStatus.date} today=$todayDate registered=${cachedStatus.registered}")
            if (cachedStatus.date == todayDate) {
                Log.w(TAG, "createOfflineDeposit BLOCKED: INITIAL deposit already registered on server for $todayDate")
                FileLogger.w(TAG, "createOfflineDeposit BLOCKED: INITIAL deposit already registered on server for $todayDate")
                return OfflineDepositResult(
                    success = false,
                    error = "Depozit je već registrovan za danas",
                    alreadyRegistered = true,
                )
            }
        }

        /**
         * Any exception raised while building or inserting becomes a failure result carrying the
         * exception message, which may be null.
         */
        return try {
            val changeDatetime = FiscalDateTime.formatWithOffset()
            val deposit = OfflineCashDeposit(
                requestUuid = requestUuid,
                operation = "INITIAL",
                amount = amount,
                posTerminalId = posTerminalId,
                operatorUserId = operatorUserId,
                changeDatetime = changeDatetime,
                schemaName = schemaName,
            )
            // The transaction commits the deposit and its outbox entry together or not at all.
            // Without it, a failed outbox insert could leave a stored deposit that is never queued
            // for sync.
            val (depositId, outboxId) = offlineDatabase.withTransaction {
                val depositId = offlineDatabase.offlineCashDepositDao().insert(deposit)

                val outbox = SyncOutbox(
                    entityType = "cash_deposit",
                    entityId = depositId,
                    schemaName = schemaName,
                )
                // The outbox row points at the deposit through its generated row id, so the
                // deposit insert must come first. The pair is destructured into depositId and
                // outboxId above.
                depositId to offlineDatabase.syncOutboxDao().insert(outbox)
            }
            Log.i(TAG, "Deposit CREATED: depositId=$depositId amount=$amount requestUuid=$requestUuid outboxId=$outboxId changeDatetime=$changeDatetime")
            FileLogger.i(TAG, "Deposit CREATED: depositId=$depositId amount=$amount requestUuid=$requestUuid outboxId=$outboxId changeDatetime=$changeDatetime")

            OfflineDepositResult(success = true, depositId = depositId, outboxId = outboxId)
        } catch (e: Exception) {
            Log.e(TAG, "createOfflineDeposit FAILED", e)
            FileLogger.e(TAG, "createOfflineDeposit FAILED", e)
            OfflineDepositResult(success = false, error = e.message)
        }
    }

    /**
     * Checks if a deposit has already been registered for today (fiscal date).
     * Uses a two-layer check:
     * 1. Local DB: unsynced outbox deposit entries for today
     * 2. Cached server status from the offline data store
     */
    suspend fun hasDepositForToday(posTerminalId: Int): Boolean {
        // Without a schema this reports no deposit (false) instead of an error, unlike
        // createOfflineDeposit.
        val schemaName = sessionManager.getSchemaName() ?: return false
        val today = FiscalDateTime.getFiscalDate()

        // Check 1: local unsynced deposits
        val localCount = offlineDatabase.syncOutboxDao()
            .countUnsyncedDepositsForDate(schemaName, today)
        if (localCount > 0) {
            return true
        }

        // Check 2: cached server status
        val cachedStatus = offlineDataStore.getCashDepositStatus()
        if (cachedStatus != null && cachedStatus.registered) {
            val todayDate = LocalDate.now(java.time.ZoneId.of("Europe/Podgorica")).toString()
            // Uses the same date comparison as createOfflineDeposit, so both methods agree on
            // which cached status counts as today's.
            if (cachedStatus.date == todayDate) {
                return true
            }
        }

        return false
    }
}
