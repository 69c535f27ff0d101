package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * One printing outage as it appears in a health payload, with the screen shown when it
 * started and ended.
 */
data class PrinterOutageEpisodeData(
    @SerializedName("startedAt") val startedAt: String = "",
    @SerializedName("endedAt") val endedAt: String? = null,
    @SerializedName("durationSec") val durationSec: Long? = null,
    @SerializedName("screenAtStart") val screenAtStart: String? = null,
    @SerializedName("screenAtEnd") val screenAtEnd: String? = null,
    @SerializedName("screenOnForSec") val screenOnForSec: Long? = null,
)
