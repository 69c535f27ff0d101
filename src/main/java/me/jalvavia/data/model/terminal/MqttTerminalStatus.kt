package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

// ==================== MQTT Models ====================
// These models are used for MQTT communication

/**
 * Terminal status message to publish via MQTT.
 */
data class MqttTerminalStatus(
    @SerializedName("status") val status: String,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo? = null,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
)
