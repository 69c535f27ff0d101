/*
 * Keeps the receipt print queue, where each row moves between string statuses through guarded
 * updates. New rows start pending, and a worker claims one by turning it to printing with a start
 * time. The claim then ends as printed, as a failed attempt, as a release back to pending, or as
 * dismissed. Pending rows are listed for the drain, stale claims are
 * recovered, and old rows are deleted by retention cutoffs. Each transition names the expected
 * status in its WHERE clause, so the returned count tells callers whether they won.
 */
package me.jalvavia.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import me.jalvavia.data.database.entity.PrintQueueEntry

@Dao
interface PrintQueueDao {

    /**
     * ABORT throws on a key conflict instead of overwriting an existing entry; the result is the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: PrintQueueEntry): Long

    /**
     * Deletes the pending entries for an invoice in a schema.
     */
    @Query(
        "DELETE FROM print_queue WHERE schema_name = :schemaName " +
            "AND invoice_number = :invoiceNumber AND status = 'pending'"
    )
    /**
     * Claimed, printed or failed rows for the invoice are kept; the result is how many pending
     * rows were removed.
     */
    suspend fun deleteByInvoiceNumber(invoiceNumber: String, schemaName: String): Int

    /**
     * Returns up to [limit] pending print entries for a schema, the ones a drain prints, oldest
     * first, cursoring by (createdAt, id).
     */
    @Query(
        "SELECT * FROM print_queue " +
            "WHERE schema_name = :schemaName " +
            "AND status = 'pending' " +
            "AND invoice_number IS NOT NULL " +
            "AND (created_at > :afterCreatedAt OR (created_at = :afterCreatedAt AND id > :afterId)) " +
            "ORDER BY created_at ASC, id ASC " +
            "LIMIT :limit"
    )
    /**
     * Keyset paging: pass the createdAt and id of the last row seen to get the next page; after
     * (1000, 42) it returns rows at 1000 with id above 42, then later rows. The Long.MIN_VALUE
     * defaults start from the beginning.
     */
    suspend fun getRetryable(
        schemaName: String,
        limit: Int = 5,
        afterCreatedAt: Long = Long.MIN_VALUE,
        afterId: Long = Long.MIN_VALUE
    ): List<PrintQueueEntry>

    @Query("SELECT * FROM print_queue WHERE id = :id")
    suspend fun getById(id: Long): PrintQueueEntry?

    @Query("SELECT * FROM print_queue WHERE id = :id")
    fun observeById(id: Long): Flow<PrintQueueEntry?>

    /** Failed, triggered, or unverified rows created since [since]. */
    @Query(
        "SELECT * FROM print_queue " +
            "WHERE schema_name = :schemaName " +
            "AND status IN ('failed', 'triggered', 'unverified') " +
            "AND invoice_number IS NOT NULL " +
            "AND created_at >= :since " +
            "ORDER BY created_at ASC"
    )
    /**
     * Room re-runs the query and emits a new list whenever print_queue changes; since is
     * inclusive.
     */
    fun observeUnprinted(schemaName: String, since: Long): Flow<List<PrintQueueEntry>>

    /** All rows for a schema, newest first. */
    @Query(
        "SELECT * FROM print_queue WHERE schema_name = :schemaName " +
            "ORDER BY created_at DESC"
    )
    fun observeAll(schemaName: String): Flow<List<PrintQueueEntry>>

    /** Tenant-scoped count of pending fiscal-print intents. */
    @Query(
        "SELECT COUNT(*) FROM print_queue " +
            "WHERE schema_name = :schemaName AND status = 'pending'"
    )
    suspend fun countPending(schemaName: String): Int

    /**
     * Moves a claimed `printing` row back to `pending` without bumping
     * attempts, recording [error].
     */
    @Query(
        "UPDATE print_queue SET status = 'pending', started_at = NULL, " +
            "last_error = :error, updated_at = :now WHERE id = :id AND status = 'printing'"
    )
    /**
     * Leaves attempts and last_attempt_at as they were, so claimPending can take the row again
     * while pdf_path is NULL; the non-null last_error stops updatePdfPath from matching it.
     */
    suspend fun releaseClaimed(id: Long, error: String, now: Long = System.currentTimeMillis()): Int

    /** Moves a blocked `printing` row back to `pending`, recording [error]. */
    @Query(
        "UPDATE print_queue SET status = 'pending', started_at = NULL, " +
            "last_error = :error, updated_at = :now WHERE id = :id AND status = 'printing'"
    )
    /**
     * Runs the same update as releaseClaimed; the returned count is 1 only if the row was still
     * printing.
     */
    suspend fun releaseBlocked(id: Long, error: String, now: Long = System.currentTimeMillis()): Int

    /** Marks a claimed row, or one on the unprinted list, as dismissed. */
    @Query(
        "UPDATE print_queue SET status = 'dismissed', started_at = NULL, " +
            "updated_at = :now WHERE id = :id AND status IN ('printing', 'failed', 'triggered', 'unverified')"
    )
    /**
     * Dismissed rows are outside every retry query's status list and are deleted by
     * cleanupTerminal once updated_at passes the cutoff.
     */
    suspend fun dismiss(id: Long, now: Long = System.currentTimeMillis()): Int

    /** Re-confirms an existing `printing` claim. */
    @Query(
        "UPDATE print_queue SET status = 'printing', updated_at = :now " +
            "WHERE id = :id AND status = 'printing' AND started_at IS NOT NULL"
    )
    /**
     * Changes only updated_at; started_at stays, so the claim still ages for getStaleClaims and
     * recoverStale, and a result of 0 means the claim was already lost.
     */
    suspend fun reassertClaim(id: Long, now: Long = System.currentTimeMillis()): Int

    /** Marks a claimed row as printed. */
    @Query(
        "UPDATE print_queue SET status = 'printed', printed_at = :now, updated_at = :now " +
            "WHERE id = :id AND status = 'printing' AND started_at IS NOT NULL"
    )
    /**
     * Sets printed_at, which cleanupTerminal uses to age printed rows out.
     */
    suspend fun markPrinted(id: Long, now: Long = System.currentTimeMillis())

    /** Records a failed attempt on a claimed row and moves it to [status]. */
    @Query(
        "UPDATE print_queue SET status = :status, attempts = attempts + 1, " +
            "last_error = :error, last_attempt_at = :now, started_at = NULL, updated_at = :now " +
            "WHERE id = :id AND status = 'printing'"
    )
    /**
     * The caller picks the resulting status; a drain's claimPending takes a row left pending for its
     * next attempt, and claimIfIdle takes it, or a failed one, for the operator's retry.
     */
    suspend fun markAttemptFailed(
        id: Long,
        status: String,
        error: String,
        now: Long = System.currentTimeMillis()
    )

    /**
     * Stores the rendered PDF path on a fresh pending row that has never been
     * attempted, claimed or printed.
     */
    @Query(
        "UPDATE print_queue SET pdf_path = :pdfPath, updated_at = :now " +
            "WHERE id = :id AND status = 'pending' AND attempts = 0 " +
            "AND last_attempt_at IS NULL AND last_error IS NULL " +
            "AND started_at IS NULL " +
            "AND printed_at IS NULL AND pdf_path IS NULL"
    )
    /**
     * Matches only a row untouched since insert, so the path is written once; afterwards
     * claimIfIdle skips the row, and claimPending matches it only while started_at is non-null.
     */
    suspend fun updatePdfPath(id: Long, pdfPath: String, now: Long = System.currentTimeMillis())

    /** Expires never-attempted pending rows older than [cutoff] or dated ahead of [now], with [reason]. */
    @Query(
        "UPDATE print_queue " +
            "SET status = 'expired', last_error = :reason, started_at = NULL, " +
            "    updated_at = MAX(updated_at, :now) + 1 " +
            "WHERE schema_name = :schemaName AND status = 'pending' AND attempts = 0 " +
            "AND (created_at < :cutoff OR (last_attempt_at IS NOT NULL AND last_attempt_at < :cutoff) " +
            "     OR :now < created_at OR (:now < last_attempt_at AND last_attempt_at IS NOT NULL))"
    )
    /**
     * Rows older than cutoff, or stamped after now as when the clock moved back, become expired
     * and leave the drain. MAX(updated_at, now) + 1 keeps updated_at rising even then: a stored
     * 5000 with now at 4000 gives 5001.
     */
    suspend fun expireStalePending(
        schemaName: String,
        cutoff: Long,
        reason: String,
        now: Long = System.currentTimeMillis()
    ): Int

    /**
     * Moves a failed, triggered or unverified row back to `pending` for a
     * user-requested retry.
     */
    @Query(
        "UPDATE print_queue SET status = 'pending', started_at = :now, attempts = 0, " +
            "last_error = NULL, updated_at = :now WHERE id = :id AND status IN ('failed', 'triggered', 'unverified')"
    )
    /**
     * started_at is set to now rather than cleared, which satisfies claimPending's pdf_path
     * clause; attempts start again from 0, so the drain prints the row rather than giving it up
     * as exhausted, and last_attempt_at keeps its value.
     */
    suspend fun manualRetry(id: Long, now: Long = System.currentTimeMillis()): Int

    /**
     * Not scoped by schema; for the same cutoff it returns exactly the rows recoverStale would
     * reset, so a cutoff of now minus 60000 selects claims started more than a minute ago.
     */
    @Query(
        "SELECT * FROM print_queue " +
            "WHERE status = 'printing' AND started_at IS NOT NULL AND started_at < :staleCutoff"
    )
    suspend fun getStaleClaims(staleCutoff: Long): List<PrintQueueEntry>

    /** Moves `printing` claims started before [staleCutoff] back to `pending`. */
    @Query(
        "UPDATE print_queue " +
            "SET status = 'pending', started_at = NULL, updated_at = :now " +
            "WHERE status = 'printing' AND started_at IS NOT NULL AND started_at < :staleCutoff"
    )
    /**
     * Also schema-wide; attempts and last_error are left unchanged, and the result is the number
     * of claims returned to pending.
     */
    suspend fun recoverStale(staleCutoff: Long, now: Long = System.currentTimeMillis()): Int

    /**
     * Conditional CAS: only PENDING rows transition to PRINTING. A row already
     * PRINTING/PRINTED/FAILED returns 0 rows updated.
     */
    @Query(
        "UPDATE print_queue SET status = 'printing', started_at = :now, updated_at = :now " +
            "WHERE id = :id AND status = 'pending' " +
            "AND printed_at IS NULL " +
            "AND (pdf_path IS NULL OR started_at IS NOT NULL)"
    )
    /**
     * If two workers claim the same id, SQLite serializes the writes: the first turns the row to
     * printing and gets 1, the second no longer sees pending and gets 0.
     */
    suspend fun claimPending(id: Long, now: Long = System.currentTimeMillis()): Int

    /** Claims a pending, failed or expired row that was not started or given a PDF; attempts restart at 0. */
    @Query(
        "UPDATE print_queue SET status = 'printing', attempts = 0, started_at = :now, updated_at = :now " +
            "WHERE id = :id AND status IN ('pending', 'failed', 'expired') " +
            "AND started_at IS NULL " +
            "AND printed_at IS NULL AND pdf_path IS NULL"
    )
    /**
     * Stricter than claimPending: started_at and pdf_path must both be NULL, while last_error is
     * not checked.
     */
    suspend fun claimIfIdle(id: Long, now: Long = System.currentTimeMillis()): Int

    /**
     * Counts failed, triggered or unverified rows with an invoice number,
     * without the time window of [observeUnprinted].
     */
    @Query(
        "SELECT COUNT(*) FROM print_queue WHERE schema_name = :schemaName " +
            "AND status IN ('failed', 'triggered', 'unverified') " +
            "AND invoice_number IS NOT NULL"
    )
    suspend fun countOutstanding(schemaName: String): Int

    /** Deletes printed and dismissed rows older than [retentionCutoff]. */
    @Query(
        "DELETE FROM print_queue " +
            "WHERE (status = 'printed' AND printed_at < :retentionCutoff) " +
            "OR (status = 'dismissed' AND updated_at < :retentionCutoff)"
    )
    /**
     * Printed rows age by printed_at and dismissed rows by updated_at; a NULL timestamp never
     * compares below the cutoff, so such rows stay.
     */
    suspend fun cleanupTerminal(retentionCutoff: Long): Int

    /** Deletes any row created before [retentionCutoff], whatever its status. */
    @Query("DELETE FROM print_queue WHERE created_at < :retentionCutoff")
    suspend fun cleanupOld(retentionCutoff: Long): Int
}
