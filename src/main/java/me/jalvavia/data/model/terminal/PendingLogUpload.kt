package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Pending log upload request.
 */
data class PendingLogUpload(
    @SerializedName("requestId") val requestId: String,
    @SerializedName("days") val days: Int? = null,
    @SerializedName("files") val files: List<String>? = null,
    @SerializedName("requestedAt") val requestedAt: String? = null
)
