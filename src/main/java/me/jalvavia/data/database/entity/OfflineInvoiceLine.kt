/*
 * Holds one line of an invoice kept on the device as a Room row, linked to its parent invoice by
 * offlineInvoiceId and carrying quantity, VAT, discount and price fields.
 */
package me.jalvavia.data.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The cascade deletes an invoice's lines along with it, the index serves lookups by
 * offlineInvoiceId, and inserting a line with no matching invoice id fails the foreign key check.
 */
@Entity(
    tableName = "offline_invoice_lines",
    foreignKeys = [
        ForeignKey(
            entity = OfflineInvoice::class,
            parentColumns = ["id"],
            childColumns = ["offlineInvoiceId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("offlineInvoiceId")]
)
/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
data class OfflineInvoiceLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val offlineInvoiceId: Long,

    val lineNumber: Int,
    val productId: Int? = null,
    val vatGroupId: Int,
    val measureUnitId: Int,
    val name: String,
    val code: String? = null,
    val barcode: String? = null,
    val quantity: Double,

    val unitPriceBeforeVat: Double,
    val unitPriceAfterVat: Double,
    val priceBeforeVat: Double,
    val vatAmount: Double,
    val priceAfterVat: Double,
    val vatRate: Double,
    val isVatExempt: Boolean = false,
    val vatExemptionCode: String? = null,
    val discountPercent: Double = 0.0,
    val originalUnitPriceAfterVat: Double? = null,
    val measureUnitCode: String? = null,
    val rebateReducingBase: Boolean = false,
    val note: String? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
