/*
 * Saves, reads and removes the line items of one offline invoice at a time, keyed by invoice_id.
 */
package me.jalvavia.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import me.jalvavia.data.database.entity.OfflineInvoiceLine

/**
 * Data Access Object for offline invoice line items.
 */
@Dao
interface OfflineInvoiceLineDao {

    /**
     * REPLACE overwrites a line whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(lines: List<OfflineInvoiceLine>)

    /**
     * Ordering by id after line_number keeps lines sharing a number in insertion order.
     */
    @Query("SELECT * FROM offline_invoice_lines WHERE offline_invoice_id = :invoiceId ORDER BY line_number ASC, id ASC")
    suspend fun getByInvoiceId(invoiceId: Long): List<OfflineInvoiceLine>

    @Query("DELETE FROM offline_invoice_lines WHERE offline_invoice_id = :invoiceId")
    suspend fun deleteByInvoiceId(invoiceId: Long)
}
