package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Status entry for a single fiscal receipt.
 */
data class FicStatusEntry(
    @SerializedName("ikof") val ikof: String,
    @SerializedName("fic") val fic: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("error") val error: String? = null,
    @SerializedName("errorCode") val errorCode: String? = null,
    @SerializedName("errorCategory") val errorCategory: String? = null,
    @SerializedName("pendingReason") val pendingReason: String? = null
)
