package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Print job received over MQTT.
 */
data class MqttPrintJob(
    @SerializedName("type") val type: String,
    @SerializedName("data") val data: Map<String, Any?>? = null,
    @SerializedName("timestamp") val timestamp: Long? = null
)
