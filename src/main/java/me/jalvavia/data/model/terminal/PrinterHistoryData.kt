package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Printer interruption history: `{countingSince, episodes, blockedPrints, open, last, worst}`.
 */
data class PrinterHistoryData(
    @SerializedName("countingSince") val countingSince: String,
    @SerializedName("episodes") val episodes: Int = 0,
    @SerializedName("blockedPrints") val blockedPrints: Int = 0,
    @SerializedName("open") val open: PrinterEpisodeData? = null,
    @SerializedName("last") val last: PrinterEpisodeData? = null,
    @SerializedName("worst") val worst: PrinterEpisodeData? = null,
)
