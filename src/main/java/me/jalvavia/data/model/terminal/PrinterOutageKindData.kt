/*
 * Gson model of the tallies for one printer outage kind, plus its open, last and longest episodes.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * All parameters default, so keys missing from the JSON read as zero counts and null episodes.
 */
data class PrinterOutageKindData(
    @SerializedName("count") val count: Int = 0,
    @SerializedName("startedScreenOff") val startedScreenOff: Int = 0,
    @SerializedName("endedOnWake") val endedOnWake: Int = 0,
    @SerializedName("open") val open: PrinterOutageEpisodeData? = null,
    @SerializedName("last") val last: PrinterOutageEpisodeData? = null,
    @SerializedName("longest") val longest: PrinterOutageEpisodeData? = null
)
