package me.jalvavia.data.remote

import com.google.gson.annotations.SerializedName

/** Device details attached to a [SupportRequestBody]. */
data class SupportDeviceBody(
    @SerializedName("appVersion") val appVersion: String,
    @SerializedName("terminal") val terminal: String?,
    @SerializedName("deviceModel") val deviceModel: String,
    @SerializedName("deviceId") val deviceId: String?
)
