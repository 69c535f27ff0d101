/*
 * Request body for provisioning a terminal, identified by device ID, vendor and model, with an
 * optional app version and tax ID.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class ProvisionRequest(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("vendor") val vendor: String,
    @SerializedName("model") val model: String,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("taxId") val taxId: String? = null
)
