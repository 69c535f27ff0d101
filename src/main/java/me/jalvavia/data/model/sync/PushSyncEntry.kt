/*
 * One outbox record queued for a batch push to the server.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Gson writes payload by its runtime type, since it is declared Any.
 */
data class PushSyncEntry(
    @SerializedName("outboxId") val outboxId: Long,
    @SerializedName("entityType") val entityType: String,
    @SerializedName("payload") val payload: Any
)
