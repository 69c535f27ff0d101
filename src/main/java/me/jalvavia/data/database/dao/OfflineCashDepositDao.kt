/*
 * Reads and writes cash deposits recorded while offline. The date-range, count and recent queries
 * are scoped to a tenant schema, while the lookups by id and request UUID search every tenant.
 * Because insert uses REPLACE, a deposit that collides with an existing key is not rejected; the
 * old row is removed and the new one written in its place.
 */
package me.jalvavia.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import me.jalvavia.data.database.entity.OfflineCashDeposit

/**
 * Data Access Object for offline cash deposit operations.
 */
@Dao
interface OfflineCashDepositDao {

    /**
     * Inserts a deposit record and returns its auto-generated ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(deposit: OfflineCashDeposit): Long

    /**
     * Gets a deposit by its auto-generated ID.
     */
    @Query("SELECT * FROM offline_cash_deposits WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): OfflineCashDeposit?

    /**
     * Looks up a deposit by its client-generated request UUID.
     */
    @Query("SELECT * FROM offline_cash_deposits WHERE client_request_uuid = :uuid LIMIT 1")
    suspend fun getByRequestUuid(uuid: String): OfflineCashDeposit?

    /**
     * Gets deposits within a date range.
     */
    @Query(
        "SELECT * FROM offline_cash_deposits " +
            "WHERE deposit_date >= :startDate AND deposit_date <= :endDate AND schema_name = :schemaName"
    )
    /**
     * Both bounds are inclusive and compared as text, so the range follows date order only when
     * deposit_date values sort as strings; a date-only endDate excludes a longer value that begins
     * with that same date.
     */
    suspend fun getByDateRange(
        schemaName: String,
        startDate: String,
        endDate: String
    ): List<OfflineCashDeposit>

    /**
     * Returns the count of locally stored deposits for a schema.
     */
    @Query("SELECT COUNT(*) FROM offline_cash_deposits WHERE schema_name = :schemaName")
    suspend fun count(schemaName: String): Int

    /**
     * Deletes a deposit by ID. Returns rows deleted (1 or 0).
     */
    @Query("DELETE FROM offline_cash_deposits WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /**
     * Gets the most recent deposits, at most [limit] of them.
     */
    @Query(
        "SELECT * FROM offline_cash_deposits WHERE schema_name = :schemaName ORDER BY deposit_date DESC LIMIT :limit"
    )
    /**
     * Newest first by deposit_date, ten rows unless limit says otherwise; equal dates come back in
     * no guaranteed order.
     */
    suspend fun getRecent(schemaName: String, limit: Int = 10): List<OfflineCashDeposit>
}
