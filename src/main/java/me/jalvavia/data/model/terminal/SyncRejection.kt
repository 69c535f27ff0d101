/*
 * Records one rejected outbox entry by outboxId, entity type and attempt count, where error and
 * errorCode may each be null.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class SyncRejection(
    @SerializedName("outboxId") val outboxId: Long,
    @SerializedName("entityType") val entityType: String,
    @SerializedName("error") val error: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("attempts") val attempts: Int,
)
