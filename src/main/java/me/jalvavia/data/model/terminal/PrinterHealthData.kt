package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Printer health snapshot: `{driver, state, code, raw, wouldBlock, since, history}`.
 */
data class PrinterHealthData(
    @SerializedName("driver") val driver: String,
    @SerializedName("state") val state: String,
    @SerializedName("code") val code: Int? = null,
    @SerializedName("raw") val raw: String? = null,
    @SerializedName("wouldBlock") val wouldBlock: Boolean = false,
    @SerializedName("since") val since: String,
    @SerializedName("history") val history: PrinterHistoryData? = null,
)
