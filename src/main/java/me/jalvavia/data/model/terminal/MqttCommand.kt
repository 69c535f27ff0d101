package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

// ============================================================
// MQTT Data Classes
// ============================================================

/**
 * MQTT command
 */
data class MqttCommand(
    @SerializedName("type") val type: String,
    @SerializedName("payload") val payload: Map<String, Any?>? = null,
    @SerializedName("timestamp") val timestamp: Long? = null
)
