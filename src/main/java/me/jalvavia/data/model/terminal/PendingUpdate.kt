package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Pending update info.
 */
data class PendingUpdate(
    @SerializedName("version") val version: String,
    @SerializedName("versionCode") val versionCode: Int,
    @SerializedName("downloadUrl") val downloadUrl: String,
    @SerializedName("isMandatory") val isMandatory: Boolean,
    @SerializedName("releaseNotes") val releaseNotes: String? = null
)
