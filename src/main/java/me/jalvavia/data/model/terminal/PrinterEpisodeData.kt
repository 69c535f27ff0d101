package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Printer episode data.
 */
data class PrinterEpisodeData(
    @SerializedName("state") val state: String,
    @SerializedName("code") val code: Int? = null,
    @SerializedName("startedAt") val startedAt: String,
    @SerializedName("endedAt") val endedAt: String? = null,
    @SerializedName("prints") val prints: Int = 0
)
