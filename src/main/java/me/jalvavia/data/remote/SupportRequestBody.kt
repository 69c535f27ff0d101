package me.jalvavia.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Support request payload sent by SupportService.sendRequest. The device may be omitted.
 */
data class SupportRequestBody(
    @SerializedName("topic") val topic: String,
    @SerializedName("message") val message: String,
    /** Optional device details; may be null. */
    @SerializedName("device") val device: SupportDeviceBody?
)
