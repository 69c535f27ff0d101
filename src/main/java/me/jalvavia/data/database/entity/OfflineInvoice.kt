package me.jalvavia.data.database.entity

/**
 * Offline invoice header entity.
 */
data class OfflineInvoice(
    val id: Long = 0,

    val invoiceNumber: String,
    val invoiceOrdinal: Int,
    val issueDatetime: String,
    val sendDatetime: String,
    val fiscalDate: String,

    val businessUnitId: Int,
    val posTerminalId: Int,
    val invoiceType: String,
    val invType: String,
    val operatorCode: String,
    val tcrCode: String,
    val businessUnitCode: String,
    val softCode: String,
    val companyPib: String,
    val isIssuerInVat: Boolean,

    val ikof: String,
    val iic: String,
    val fic: String? = null,

    val signedXml: String,
    /** URL for the QR code. */
    val qrUrl: String,

    // --- Totals ---
    val totalPrice: Double,
    val totalVatAmount: Double,
    val totalPriceWithoutVat: Double,
    val totalDiscount: Double,

    // --- Payment & tax lines ---
    val paymentMethods: String,
    val sameTaxes: String,

    val approvals: String? = null,

    // --- Buyer info (nullable) ---
    val customerName: String? = null,
    val customerIdNumber: String? = null,
    val customerIdentificationType: String? = null,
    val customerSecondaryVatNumber: String? = null,
    val customerTaxCardNumber: String? = null,
    val customerAddress: String? = null,
    val customerCity: String? = null,
    val customerCountry: String? = null,
    val customerPostalCode: String? = null,
    val contactId: Int? = null,

    val invoiceSnapshot: String? = null,

    // --- Metadata ---
    val operatorUserId: Int,
    val schemaName: String,

    /** Subsequent delivery type, NOINTERNET by default. */
    val subseqDelivType: String = "NOINTERNET",
    val payDeadline: String? = null,
    val taxPeriod: String? = null,
    val supplyDate: String? = null,
    val notes: String? = null,

    val iicRef: String? = null,
    val iicRefs: String? = null,
    val originalIssueDatetime: String? = null,
    val correctiveType: String? = null,

    val tableId: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    /** Timestamp when receipt was printed. Null until printed. */
    val receiptPrintedAt: Long? = null,
)
