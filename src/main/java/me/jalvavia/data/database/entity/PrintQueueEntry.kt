package me.jalvavia.data.database.entity

/**
 * Local print queue entry.
 */
data class PrintQueueEntry(
    val id: Long = 0,

    val invoiceNumber: String?,

    val schemaName: String,

    /**
     * Receipt data serialized as JSON.
     */
    val receiptJson: String,

    /**
     * Optional path to a pre-rendered PDF.
     */
    val pdfPath: String? = null,

    val status: String = "pending",

    val attempts: Int = 0,

    val lastError: String? = null,

    val lastAttemptAt: Long? = null,

    val startedAt: Long? = null,

    val printedAt: Long? = null,

    val createdAt: Long = System.currentTimeMillis(),

    val updatedAt: Long = System.currentTimeMillis()
)
