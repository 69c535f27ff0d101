/*
 * Hands out sequential ordinals per (tcr_code, year) pair. increment consumes the next value, and
 * releaseIfNewest gives back the last one if nothing has used it since. seedToGreatest raises a
 * counter to a known value but never lowers it. The ON CONFLICT clauses depend on a unique key
 * over tcr_code and year, so each pair has at most one row.
 */
package me.jalvavia.data.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import me.jalvavia.data.database.entity.OrdinalCounter

/**
 * Data Access Object for ordinal counter operations.
 */
@Dao
interface OrdinalCounterDao {

    /**
     * Reads the current counter value for a (tcr, year) pair without consuming
     * a value.
     */
    @Query("SELECT current_value FROM ordinal_counters WHERE tcr_code = :tcrCode AND year = :year LIMIT 1")
    suspend fun getCurrentValue(tcrCode: String, year: Int): Int

    /**
     * Returns the full counter row when one exists, so callers can tell
     * "no row yet" from "row at value 0".
     */
    @Query("SELECT * FROM ordinal_counters WHERE tcr_code = :tcrCode AND year = :year LIMIT 1")
    suspend fun get(tcrCode: String, year: Int): OrdinalCounter?

    /**
     * Returns true when at least one counter row exists for the given TCR code.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ordinal_counters WHERE tcr_code = :tcrCode)")
    suspend fun existsForTcr(tcrCode: String): Boolean

    /**
     * Atomically bumps the counter for (tcr, year), creating the row at 1
     * when none exists yet.
     */
    @Query(
        "INSERT INTO ordinal_counters (tcr_code, year, current_value, created_at, updated_at) " +
            "VALUES (:tcrCode, :year, 1, :now, :now) " +
            "ON CONFLICT(tcr_code, year) DO UPDATE SET " +
            "current_value = current_value + 1, updated_at = :now"
    )
    /**
     * The first call for a pair inserts 1, later calls add 1, so three calls on a fresh pair leave
     * current_value at 3.
     */
    @Transaction
    suspend fun increment(tcrCode: String, year: Int, now: Long = System.currentTimeMillis()): Int

    /**
     * Rolls back a counter that was incremented but whose submission failed.
     * Only applies the decrement if [ordinal] is still the current counter value,
     * preventing a race where another invoice has already consumed the ordinal.
     */
    @Query(
        "UPDATE ordinal_counters SET current_value = current_value - 1, updated_at = :now " +
            "WHERE tcr_code = :tcrCode AND year = :year AND current_value = :ordinal AND current_value > 0"
    )
    /**
     * With the counter at 7, releasing 7 sets it to 6 and affects one row; releasing 6 at that
     * point affects none, and a counter at 0 is never taken below zero.
     */
    suspend fun releaseIfNewest(
        tcrCode: String,
        year: Int,
        ordinal: Int,
        now: Long = System.currentTimeMillis()
    ): Int

    /**
     * Inserts a counter row or replaces the existing one.
     */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun upsert(counter: OrdinalCounter)

    /**
     * Ratchets a counter row up to [newValue] if [newValue] is greater than
     * the current value; no-ops if the row already carries an equal or
     * higher value. Also inserts a fresh row when none exists for the
     * (tcr, year) pair.
     *
     * Returns the number of rows inserted/updated.
     */
    @Query(
        "INSERT INTO ordinal_counters (tcr_code, year, current_value, created_at, updated_at) " +
            "VALUES (:tcrCode, :year, :newValue, :now, :now) " +
            "ON CONFLICT(tcr_code, year) DO UPDATE SET " +
            "current_value = :newValue, updated_at = :now " +
            "WHERE current_value < :newValue"
    )
    /**
     * The WHERE on the update branch makes it one-way: a row at 12 stays at 12 for newValue 10 and
     * moves to 15 for newValue 15, so a lower value from another source never rolls the counter
     * back.
     */
    suspend fun seedToGreatest(
        tcrCode: String,
        year: Int,
        newValue: Int,
        now: Long = System.currentTimeMillis()
    ): Int
}
