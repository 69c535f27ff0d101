package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Device hardware information
 */
data class DeviceInfo(
    @SerializedName("batteryLevel") val batteryLevel: Int,
    @SerializedName("isCharging") val isCharging: Boolean,
    @SerializedName("networkType") val networkType: String,
    @SerializedName("signalStrength") val signalStrength: Int,
    @SerializedName("freeStorage") val freeStorage: Long,
    @SerializedName("totalStorage") val totalStorage: Long,
    @SerializedName("androidVersion") val androidVersion: String,
    @SerializedName("sdkVersion") val sdkVersion: Int
)
