package me.jalvavia.data.database.dao

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import me.jalvavia.data.database.entity.SyncOutbox

@Dao
interface SyncOutboxDao {

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so its attempts, fic and error
     * fields are lost. Returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: SyncOutbox): Long

    /**
     * Oldest first, at most limit rows (default 10). Failed rows come back too, so the next drain
     * re-sends them.
     */
    @Query("SELECT * FROM sync_outbox WHERE schema_name = :schemaName AND status IN ('pending', 'failed') ORDER BY created_at ASC LIMIT :limit")
    suspend fun getPendingEntries(schemaName: String, limit: Int = 10): List<SyncOutbox>

    /**
     * Returns 0 when no row has this id.
     */
    @Query("UPDATE sync_outbox SET status = :status, updated_at = :now WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, now: Long = System.currentTimeMillis()): Int

    /**
     * Every nullable argument is written even when left at its null default, so omitting fic or an
     * error field clears the value already stored. The call also counts one attempt and stamps
     * last_attempt_at.
     */
    @Query("UPDATE sync_outbox SET status = :status, error_message = :errorMessage, error_code = :errorCode, rejection_source = :rejectionSource, fic = :fic, attempts = attempts + 1, last_attempt_at = :now, updated_at = :now WHERE id = :id")
    suspend fun updateResult(id: Long, status: String, fic: String? = null, errorMessage: String? = null, errorCode: String? = null, rejectionSource: String? = null, now: Long = System.currentTimeMillis())

    /**
     * Unlike updateResult, this leaves fic, error_code, rejection_source and last_attempt_at
     * unchanged.
     */
    @Query("UPDATE sync_outbox SET status = :status, error_message = :errorMessage, attempts = attempts + 1, updated_at = :now WHERE id = :id")
    suspend fun updateTransientFailure(id: Long, status: String, errorMessage: String?, now: Long = System.currentTimeMillis())

    /**
     * Counts the rows a drain still has to push: pending, syncing and failed.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox WHERE schema_name = :schemaName AND status IN ('pending', 'syncing', 'failed')")
    suspend fun countUnsynced(schemaName: String): Int

    // Rows accepted by the backend that have not received their FIC yet.
    @Query("SELECT COUNT(*) FROM sync_outbox WHERE schema_name = :schemaName AND fic IS NULL AND status = 'awaiting_fic'")
    suspend fun countAwaitingFic(schemaName: String): Int

    @Query("SELECT * FROM sync_outbox WHERE schema_name = :schemaName AND status = 'rejected' ORDER BY updated_at DESC")
    suspend fun getRejected(schemaName: String): List<SyncOutbox>

    @Query("SELECT COUNT(*) FROM sync_outbox WHERE schema_name = :schemaName AND status = 'rejected'")
    suspend fun countRejected(schemaName: String): Int

    // Unsynced invoice rows whose invoice was issued under the given TCR (any TCR when null).
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox o
        JOIN offline_invoices i ON i.id = o.entity_id
        WHERE o.schema_name = :schemaName
          AND o.entity_type = 'invoice'
          AND (:tcrCode IS NULL OR i.tcr_code = :tcrCode)
          AND o.status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')
        """
    )
    suspend fun countUnsyncedInvoicesUnderTcr(schemaName: String, tcrCode: String?): Int

    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox
        WHERE schema_name = :schemaName
          AND entity_type = 'cash_deposit'
          AND status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')
        """
    )
    /**
     * The = comparison is case-sensitive, so 'cash_deposit' must match the stored casing exactly.
     */
    suspend fun countUnsyncedDeposits(schemaName: String): Int

    // Same as countUnsyncedDeposits, limited to rows created on the given fiscal date (yyyy-MM-dd).
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox
        WHERE schema_name = :schemaName
          AND entity_type = 'cash_deposit'
          AND status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')
          AND date(created_at / 1000, 'unixepoch', 'localtime') = :fiscalDate
        """
    )
    /**
     * created_at holds epoch milliseconds and is converted to seconds, then to the device's local
     * date. A row created just after local midnight therefore counts for the new day even when its
     * UTC date is the previous one.
     */
    suspend fun countUnsyncedDepositsForDate(schemaName: String, fiscalDate: String): Int

    // Initial deposits carry the POS terminal id on their offline_cash_deposits row.
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox o
        JOIN offline_cash_deposits d ON d.id = o.entity_id
        WHERE o.schema_name = :schemaName
          AND o.entity_type = 'cash_deposit'
          AND d.operation = 'INITIAL'
          AND d.pos_terminal_id = :posTerminalId
          AND o.status NOT IN ('synced', 'rejected')
        """
    )
    /**
     * NOT IN means every status other than the two terminal ones counts, including awaiting_fic.
     */
    suspend fun countUnsyncedInitialDepositsForHold(schemaName: String, posTerminalId: Int): Int

    // Unfinished initial deposits that belong to a terminal other than the target one.
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox o
        JOIN offline_cash_deposits d ON d.id = o.entity_id
        WHERE o.schema_name = :schemaName
          AND o.entity_type = 'cash_deposit'
          AND d.pos_terminal_id <> :targetTerminalId
          AND o.status IN ('pending', 'syncing', 'failed', 'rejected')
        """
    )
    /**
     * awaiting_fic rows are not counted here, but rejected rows are.
     */
    suspend fun countBlockingDepositsForOtherTerminal(schemaName: String, targetTerminalId: Int): Int

    // In-progress invoice rows whose invoice carries a TCR code different from the target one.
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox o
        JOIN offline_invoices i ON i.id = o.entity_id
        WHERE o.schema_name = :schemaName
          AND o.entity_type = 'invoice'
          AND i.tcr_code <> :targetFiscalCode
          AND o.status IN ('pending', 'syncing', 'failed')
        """
    )
    /**
     * Rejected and awaiting_fic rows are excluded.
     */
    suspend fun countBlockingInvoicesUnderOtherTcr(schemaName: String, targetFiscalCode: String): Int

    // Same as countBlockingInvoicesUnderOtherTcr, for rows parked in awaiting_fic.
    @Query(
        """
        SELECT COUNT(*) FROM sync_outbox o
        JOIN offline_invoices i ON i.id = o.entity_id
        WHERE o.schema_name = :schemaName
          AND o.entity_type = 'invoice'
          AND i.tcr_code <> :targetFiscalCode
          AND o.status = 'awaiting_fic'
        """
    )
    suspend fun countBlockingAwaitingFicInvoicesUnderOtherTcr(schemaName: String, targetFiscalCode: String): Int

    @Query("SELECT * FROM sync_outbox WHERE id = :id")
    suspend fun getById(id: Long): SyncOutbox?

    @Query("SELECT * FROM sync_outbox WHERE schema_name = :schemaName AND status = 'awaiting_fic' ORDER BY created_at DESC")
    suspend fun getAwaitingFic(schemaName: String): List<SyncOutbox>

    /**
     * Looks up the outbox row for a single entity. Returns the most-recent
     * row when duplicates exist so callers see the latest FIC / status
     * snapshot.
     */
    @Query(
        """
        SELECT * FROM sync_outbox
        WHERE entity_type = :entityType AND entity_id = :entityId
        ORDER BY created_at DESC
        LIMIT 1
        """
    )
    /**
     * Not scoped by schema_name. Rows with equal created_at come back in no defined order.
     */
    suspend fun getByEntityTypeAndId(entityType: String, entityId: Long): SyncOutbox?

    // Resets rejected COMPUTER_META_MISMATCH rows of the schema back to pending.
    @Query(
        """
        UPDATE sync_outbox
        SET status = 'pending',
            attempts = 0,
            error_message = NULL,
            error_code = NULL,
            rejection_source = NULL,
            updated_at = :now
        WHERE schema_name = :schemaName
          AND status = 'rejected'
          AND error_code = 'COMPUTER_META_MISMATCH'
        """
    )
    /**
     * Clears attempts to 0 so the retry count starts over.
     */
    suspend fun resurrectAuthRejected(schemaName: String, now: Long = System.currentTimeMillis()): Int

    /**
     * The invoice condition sits in the ON clause, so non-invoice rows are kept with null invoice
     * columns.
     */
    @Query(
        """
        SELECT o.id AS outboxId,
               o.entity_type AS entityType,
               o.entity_id AS entityId,
               o.status AS status,
               o.fic AS fic,
               o.error_code AS errorCode,
               o.error_message AS errorMessage,
               o.attempts AS attempts,
               o.offline_idempotency_key AS offlineIdempotencyKey,
               o.created_at AS createdAt,
               o.last_attempt_at AS lastAttemptAt,
               i.issue_datetime AS issueDatetime,
               i.invoice_number AS invoiceNumber,
               i.invoice_ordinal AS invoiceOrdinal,
               i.ikof AS ikof,
               i.total_price AS totalPrice
        FROM sync_outbox o
        LEFT JOIN offline_invoices i ON o.entity_type = 'invoice' AND i.id = o.entity_id
        WHERE o.schema_name = :schemaName
        ORDER BY o.created_at DESC
        """
    )
    suspend fun getAllForExport(schemaName: String): List<OutboxRowExport>

    // Single-statement status update for a batch of ids.
    @Query(
        """
        UPDATE sync_outbox
        SET status = :status,
            updated_at = :now
        WHERE id IN (:ids)
        """
    )
    /**
     * Room binds one parameter per id, so a very large list can exceed SQLite's bound-variable
     * limit.
     */
    suspend fun updateStatusBatch(ids: List<Long>, status: String, now: Long = System.currentTimeMillis())

    // Crash recovery: rows left syncing since before the cutoff are moved to
    // awaiting_fic with a marker error so the operator can spot them.
    @Query(
        """
        UPDATE sync_outbox
        SET status = 'awaiting_fic',
            error_message = COALESCE(error_message, 'stalled_in_flight_recovered'),
            updated_at = :now
        WHERE status = 'syncing'
          AND created_at < :staleCutoff
        """
    )
    /**
     * The cutoff is compared with created_at, not the time of the last attempt, and the update
     * spans every schema. An existing error_message is kept; the marker is written only when
     * error_message is NULL.
     */
    suspend fun recoverStale(staleCutoff: Long, now: Long = System.currentTimeMillis()): Int

    // Operator-triggered retry of a rejected row: moves it to failed, counts the
    // attempt and makes it eligible immediately; error_message is kept for audit.
    // Rows not in rejected are left untouched.
    @Query(
        """
        UPDATE sync_outbox
        SET status = 'failed',
            attempts = attempts + 1,
            updated_at = :now
        WHERE id = :id AND status = 'rejected'
        """
    )
    /**
     * Returns nothing, so a caller cannot tell whether the row was rejected and actually changed.
     */
    suspend fun manualRetry(id: Long, now: Long = System.currentTimeMillis())

    // Marks a row whose FIC the backend is still retrying under Code 44: it stays
    // awaiting_fic, is tagged code44_retry and its stale timer restarts.
    @Query(
        """
        UPDATE sync_outbox
        SET status = 'awaiting_fic',
            error_code = 'code44_retry',
            last_attempt_at = :now,
            updated_at = :now
        WHERE id = :id
        """
    )
    /**
     * No status guard here, so a row with this id moves to awaiting_fic whatever its current
     * state. Attempts and error_message stay as they were.
     */
    suspend fun markCode44RetryPending(id: Long, now: Long = System.currentTimeMillis()): Int

    /**
     * Retention cleanup: remove synced entries older than [retentionCutoff]
     * and rejected entries older than [rejectedCutoff].
     *
     * Returns total row count affected.
     */
    @Query(
        "DELETE FROM sync_outbox WHERE (status = 'synced' AND updated_at < :retentionCutoff) " +
            "OR (status = 'rejected' AND updated_at < :rejectedCutoff)"
    )
    /**
     * Rows in any other status are never deleted. Both cutoffs are compared with updated_at.
     */
    suspend fun cleanupOld(retentionCutoff: Long, rejectedCutoff: Long): Int

    @Query("DELETE FROM sync_outbox WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /**
     * A status with no rows is absent from the result rather than reported as 0.
     */
    @Query("SELECT status, COUNT(*) as count FROM sync_outbox WHERE schema_name = :schemaName GROUP BY status")
    suspend fun getStatusCounts(schemaName: String): List<StatusCount>

    data class StatusCount(
        val status: String,
        val count: Int
    )

    /**
     * Column names must equal the aliases in getAllForExport. Invoice fields are null for
     * non-invoice rows or missing invoices.
     */
    data class OutboxRowExport(
        @ColumnInfo(name = "outboxId")                val outboxId: Long,
        @ColumnInfo(name = "entityType")              val entityType: String,
        @ColumnInfo(name = "entityId")                val entityId: Long,
        @ColumnInfo(name = "status")                  val status: String,
        @ColumnInfo(name = "fic")                     val fic: String?,
        @ColumnInfo(name = "errorCode")               val errorCode: String?,
        @ColumnInfo(name = "errorMessage")            val errorMessage: String?,
        @ColumnInfo(name = "attempts")                val attempts: Int?,
        @ColumnInfo(name = "offlineIdempotencyKey")   val offlineIdempotencyKey: String?,
        @ColumnInfo(name = "createdAt")               val createdAt: Long?,
        @ColumnInfo(name = "lastAttemptAt")           val lastAttemptAt: Long?,
        @ColumnInfo(name = "issueDatetime")           val issueDatetime: String?,
        @ColumnInfo(name = "invoiceNumber")           val invoiceNumber: String?,
        @ColumnInfo(name = "invoiceOrdinal")          val invoiceOrdinal: Int?,
        @ColumnInfo(name = "ikof")                    val ikof: String?,
        @ColumnInfo(name = "totalPrice")              val totalPrice: Double?,
    )
}
