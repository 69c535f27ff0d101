package me.jalvavia.data.sync

import androidx.room.withTransaction
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.dao.OrdinalCounterDao

/**
 * Allocates the next ordinal for a (tcr, year) counter.
 *
 * The increment and the read of the new value run in a single Room transaction so two
 * concurrent allocations cannot observe the same value and mint the same ordinal.
 *
 * @return The newly-allocated ordinal.
 */
suspend fun allocateNextOrdinal(
    offlineDatabase: OfflineDatabase,
    tcrCode: String,
    year: Int
): Int = offlineDatabase.withTransaction {
    val dao = offlineDatabase.ordinalCounterDao()
    dao.increment(tcrCode, year)
    dao.getCurrentValue(tcrCode, year)
}

/**
 * Seeds the (tcr, year) counter to at least [seedAtLeast], then allocates the next ordinal,
 * all within a single Room transaction.
 *
 * @return The newly-allocated ordinal.
 */
suspend fun seedAndAllocateNextOrdinal(
    offlineDatabase: OfflineDatabase,
    tcrCode: String,
    year: Int,
    seedAtLeast: Int
): Int = offlineDatabase.withTransaction {
    val dao: OrdinalCounterDao = offlineDatabase.ordinalCounterDao()
    // Seeding happens before the increment and inside the same transaction, so no concurrent
    // allocation can take a value at or below seedAtLeast.
    dao.seedToGreatest(tcrCode, year, seedAtLeast)
    dao.increment(tcrCode, year)
    dao.getCurrentValue(tcrCode, year)
}

/**
 * Rolls back an allocated [ordinal] for the (tcr, year) counter when it is still the newest one
 * allocated and no offline invoice with [invoiceNumber] has been stored.
 *
 * @return true when the counter was rolled back, false otherwise.
 */
suspend fun releaseOrdinalIfNewest(
    offlineDatabase: OfflineDatabase,
    tcrCode: String,
    year: Int,
    ordinal: Int,
    invoiceNumber: String
): Boolean = offlineDatabase.withTransaction {
    val invoice = offlineDatabase.offlineInvoiceDao().getByInvoiceNumber(invoiceNumber)
    // A stored invoice already uses this ordinal. Rolling the counter back would let the same
    // ordinal be minted twice.
    if (invoice != null) return@withTransaction false
    val counterDao = offlineDatabase.ordinalCounterDao()
    // This counts as released only when exactly one counter row was changed.
    counterDao.releaseIfNewest(tcrCode, year, ordinal) == 1
}
