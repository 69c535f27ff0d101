/*
 * Holds a terminal's sync and connectivity health report as a Gson-mapped data class, with each
 * JSON key fixed by @SerializedName so renaming a Kotlin property leaves the wire format
 * unchanged. Nested types group printer and OTA state, and rejected outbox entries arrive as
 * SyncRejection records.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName
import me.jalvavia.util.update.OtaHealth

/**
 * Kotlin callers must pass only outbox, mqttConnected and reportedAt; other fields default to
 * null, false or zero, so nullable Booleans like plugged keep null distinct from false. Timestamps
 * stay raw strings, unparsed.
 */
data class SyncHealthData(
    @SerializedName("outbox") val outbox: Map<String, Int>,
    @SerializedName("offlineEnabled") val offlineEnabled: Boolean = false,
    @SerializedName("rejections") val rejections: List<SyncRejection>? = null,
    @SerializedName("lastHydratedAt") val lastHydratedAt: String? = null,
    @SerializedName("lastHydrationError") val lastHydrationError: String? = null,
    @SerializedName("mqttConnected") val mqttConnected: Boolean,
    @SerializedName("mqttLastConnectedAt") val mqttLastConnectedAt: String? = null,
    @SerializedName("mqttReconnectCount") val mqttReconnectCount: Int = 0,
    @SerializedName("plugged") val plugged: Boolean? = null,
    @SerializedName("mqttWakelockHeld") val mqttWakelockHeld: Boolean? = null,
    @SerializedName("batteryOptIgnored") val batteryOptIgnored: Boolean? = null,
    @SerializedName("mqttSessionUptimeMs") val mqttSessionUptimeMs: Long? = null,
    @SerializedName("printerDriver") val printerDriver: String? = null,
    @SerializedName("printer") val printer: PrinterHealthData? = null,
    @SerializedName("printerCondition") val printerCondition: PrinterConditionHealth? = null,
    @SerializedName("printerOutages") val printerOutages: PrinterOutageHistory? = null,
    @SerializedName("networkStatus") val networkStatus: String? = null,
    @SerializedName("probeOffline") val probeOffline: Boolean? = null,
    @SerializedName("ota") val ota: OtaHealth? = null,
    @SerializedName("reportedAt") val reportedAt: String,
)
