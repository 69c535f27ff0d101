/*
 * Gson-mapped terminal feature flags, all nullable, so null, unlike false, marks a flag that was
 * absent or null in the JSON.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class TerminalFeatures(
    @SerializedName("offlineMode")
    val offlineMode: Boolean? = null,
    @SerializedName("barcodeScanner")
    val barcodeScanner: Boolean? = null,
    @SerializedName("nfcPayments")
    val nfcPayments: Boolean? = null,
    @SerializedName("printReceipts")
    val printReceipts: Boolean? = null
)
