package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * A single result entry in a [PushSyncResponse], matched to the pushed entry by [outboxId].
 */
data class PushSyncEntryResult(
    @SerializedName("outboxId") val outboxId: Long,
    @SerializedName("entityType") val entityType: String,
    @SerializedName("success") val success: Boolean,
    @SerializedName("accepted") val accepted: Boolean? = null,
    @SerializedName("fic") val fic: String? = null,
    @SerializedName("fcdc") val fcdc: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("errorCode") val errorCode: Int? = null,
    @SerializedName("errorCategory") val errorCategory: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("skipped") val skipped: Boolean? = null,
    @SerializedName("currentOrdinal") val currentOrdinal: Int? = null
)
