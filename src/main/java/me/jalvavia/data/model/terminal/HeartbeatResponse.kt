package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Response from heartbeat API
 */
data class HeartbeatResponse(
    @SerializedName("status") val status: TerminalStatus,
    @SerializedName("config") val config: TerminalConfig? = null,
    @SerializedName("update") val update: PendingUpdate? = null,
    @SerializedName("newApiKey") val newApiKey: String? = null,
    @SerializedName("modules") val modules: Map<String, Boolean>? = null,
    @SerializedName("posTerminalActive") val posTerminalActive: Boolean? = null,
    @SerializedName("posTerminalInactiveReason") val posTerminalInactiveReason: String? = null,
    @SerializedName("vatStatusBlocked") val vatStatusBlocked: Boolean? = null,
    @SerializedName("pendingLogUpload") val pendingLogUpload: PendingLogUpload? = null
)
