package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Event message published to MQTT.
 */
data class MqttTerminalEvent(
    @SerializedName("event") val event: String,
    @SerializedName("data") val data: Map<String, Any?>? = null,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
)
