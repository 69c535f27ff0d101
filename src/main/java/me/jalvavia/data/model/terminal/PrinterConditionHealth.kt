package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Printer condition, the driver in use and since when the condition holds.
 */
data class PrinterConditionHealth(
    @SerializedName("condition") val condition: String,
    @SerializedName("driver") val driver: String,
    @SerializedName("since") val since: String,
    @SerializedName("observedOnly") val observedOnly: Boolean
)
