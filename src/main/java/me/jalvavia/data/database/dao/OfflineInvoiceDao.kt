/*
 * Stores offline invoices and carries each one through its later updates. Insert creates the row,
 * updateFiscalData records the tax system's reply, updateFic and updatePosTerminalId fill single
 * fields, and markReceiptPrinted stamps the print time. List and count queries filter by
 * schema_name, while lookups by id, invoice number and IKOF search every tenant. Each targeted
 * UPDATE also sets updated_at, which defaults to the current clock in milliseconds.
 * getReceiptPrintedAt returns null both when the invoice is missing and when it has not been
 * printed.
 */
package me.jalvavia.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import me.jalvavia.data.database.entity.OfflineInvoice

/**
 * Data Access Object for offline invoice operations.
 */
@Dao
interface OfflineInvoiceDao {

    /**
     * Inserts an invoice and returns its auto-generated ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(invoice: OfflineInvoice): Long

    /**
     * Updates an invoice.
     */
    @Update
    suspend fun update(invoice: OfflineInvoice)

    /**
     * Gets a specific invoice by local ID.
     */
    @Query("SELECT * FROM offline_invoices WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): OfflineInvoice?

    /**
     * Gets all invoices for a given tenant schema.
     */
    @Query("SELECT * FROM offline_invoices WHERE schema_name = :schemaName ORDER BY invoice_date DESC")
    suspend fun getAll(schemaName: String): List<OfflineInvoice>

    /**
     * Finds an offline invoice by its assigned fiscal invoice number.
     */
    @Query("SELECT * FROM offline_invoices WHERE invoice_number = :invoiceNumber LIMIT 1")
    suspend fun getByInvoiceNumber(invoiceNumber: String): OfflineInvoice?

    /**
     * Stamps [now] into `receipt_printed_at` once the receipt for this invoice
     * has been printed.
     */
    @Query("UPDATE offline_invoices SET receipt_printed_at = :now, updated_at = :now WHERE id = :id")
    suspend fun markReceiptPrinted(id: Long, now: Long = System.currentTimeMillis())

    /**
     * Reads the current `receipt_printed_at` for an invoice.
     */
    @Query("SELECT receipt_printed_at FROM offline_invoices WHERE id = :id LIMIT 1")
    suspend fun getReceiptPrintedAt(id: Long): Long?

    /**
     * Gets all invoices for a given tenant schema filtered by date range.
     */
    @Query(
        "SELECT * FROM offline_invoices WHERE invoice_date >= :startDate " +
            "AND invoice_date <= :endDate AND schema_name = :schemaName"
    )
    /**
     * Inclusive bounds compared as text: an endDate holding only a date sorts before a longer
     * invoice_date that starts with it, so invoices later that day fall outside the range;
     * getOnFiscalDate avoids this by comparing only the date part.
     */
    suspend fun getByDateRange(
        schemaName: String,
        startDate: String,
        endDate: String
    ): List<OfflineInvoice>

    /**
     * Updates the fiscal data (invoice number, ordinal, ikof, iic, signed XML and
     * QR URL) after a successful submission to the tax core system.
     */
    @Query(
        "UPDATE offline_invoices SET invoice_number = :invoiceNumber, " +
            "ordinal = :ordinal, ikof = :ikof, iic = :iic, " +
            "signed_xml = :signedXml, qr_url = :qrUrl, updated_at = :now " +
            "WHERE id = :id"
    )
    /**
     * All six fiscal fields are written in one statement, so a row never holds a new number beside
     * old codes; fic and the remaining columns are left as they are, and every parameter is
     * non-null so none of these columns can be cleared here.
     */
    suspend fun updateFiscalData(
        id: Long,
        invoiceNumber: String,
        ordinal: Int,
        ikof: String,
        iic: String,
        signedXml: String,
        qrUrl: String,
        now: Long = System.currentTimeMillis()
    )

    /**
     * Updates the FIC for an invoice, leaving the other submission fields untouched.
     */
    @Query("UPDATE offline_invoices SET fic = :fic, updated_at = :now WHERE id = :id")
    suspend fun updateFic(
        id: Long,
        fic: String,
        now: Long = System.currentTimeMillis()
    ): Int

    /**
     * Stamps the POS terminal ID on an invoice.
     */
    @Query("UPDATE offline_invoices SET pos_terminal_id = :posTerminalId, updated_at = :now WHERE id = :id")
    suspend fun updatePosTerminalId(
        id: Long,
        posTerminalId: Int,
        now: Long = System.currentTimeMillis()
    )

    /**
     * Gets the most recent invoices for a tenant.
     */
    @Query("SELECT * FROM offline_invoices WHERE schema_name = :schemaName ORDER BY invoice_date DESC LIMIT :limit")
    suspend fun getRecent(schemaName: String, limit: Int = 10): List<OfflineInvoice>

    /**
     * Gets the invoices whose date falls on [fiscalDate].
     */
    @Query(
        "SELECT * FROM offline_invoices WHERE " +
            "SUBSTR(invoice_date, 1, 10) = :fiscalDate AND schema_name = :schemaName"
    )
    /**
     * SUBSTR takes the first ten characters, so an invoice_date with a time after a YYYY-MM-DD
     * date still matches; fiscalDate must be exactly ten characters in the same layout or nothing
     * matches.
     */
    suspend fun getOnFiscalDate(
        schemaName: String,
        fiscalDate: String
    ): List<OfflineInvoice>

    /**
     * Returns the count of locally stored invoices for a tenant.
     */
    @Query("SELECT COUNT(*) FROM offline_invoices WHERE schema_name = :schemaName")
    suspend fun count(schemaName: String): Int

    /**
     * Looks up a single offline invoice by its IKOF.
     *
     * Returns `null` when no invoice matches the given IKOF.
     */
    @Query("SELECT * FROM offline_invoices WHERE ikof = :ikof LIMIT 1")
    suspend fun getByIkof(ikof: String): OfflineInvoice?

    /**
     * Deletes an invoice by ID. Returns the number of rows deleted (1 or 0).
     */
    @Query("DELETE FROM offline_invoices WHERE id = :id")
    suspend fun deleteById(id: Long): Int
}
