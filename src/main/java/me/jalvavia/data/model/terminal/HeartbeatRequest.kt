package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Request body for heartbeat API
 */
data class HeartbeatRequest(
    @SerializedName("appVersion") val appVersion: String,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo,
    @SerializedName("configSnapshot") val config: TerminalConfig,
    @SerializedName("taxId") val taxId: String? = null,
    @SerializedName("schemaName") val schemaName: String? = null,
    @SerializedName("posTerminalId") val posTerminalId: Int? = null,
    @SerializedName("syncHealth") val syncHealth: SyncHealthData? = null
)
