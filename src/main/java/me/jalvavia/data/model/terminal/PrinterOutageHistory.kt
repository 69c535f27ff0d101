package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Printing outage history, with paper-out and no-response episodes counted separately.
 */
data class PrinterOutageHistory(
    @SerializedName("countingSince") val countingSince: String = "",
    @SerializedName("paperOut") val paperOut: PrinterOutageKindData = PrinterOutageKindData(),
    @SerializedName("noResponse") val noResponse: PrinterOutageKindData = PrinterOutageKindData()
)
