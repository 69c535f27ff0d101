package me.jalvavia.data.database.entity

/**
 * Local sync outbox for fiscal operations.
 */
data class SyncOutbox(
    val id: Long = 0,
    
    /**
     * Type of entity being fiscalized.
     */
    val entityType: String,
    
    /**
     * ID of the entity in the local database.
     */
    val entityId: Long,
    
    /**
     * Schema name (tenant).
     */
    val schemaName: String,
    
    /**
     * Current sync status; defaults to "pending".
     */
    val status: String = "pending",
    
    /**
     * FIC, if assigned.
     */
    val fic: String? = null,
    
    /**
     * FCDC, if assigned.
     */
    val fcdc: String? = null,
    
    /**
     * Error message if sync failed.
     */
    val errorMessage: String? = null,
    
    /**
     * Error code if sync failed.
     */
    val errorCode: String? = null,
    
    /**
     * Number of retry attempts.
     */
    val attempts: Int = 0,
    
    /**
     * Last attempt timestamp (epoch milliseconds).
     */
    val lastAttemptAt: Long? = null,
    
    /**
     * Rejection source, if rejected.
     */
    val rejectionSource: String? = null,

    val offlineIdempotencyKey: String? = null,
    
    /**
     * Timestamp when the record was created (epoch milliseconds).
     */
    val createdAt: Long = System.currentTimeMillis(),
    
    /**
     * Timestamp when the record was last updated (epoch milliseconds).
     */
    val updatedAt: Long = System.currentTimeMillis()
)
