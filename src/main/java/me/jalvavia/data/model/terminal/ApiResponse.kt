/*
 * Generic Gson envelope pairing a message string with a typed data payload.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("message") val message: String,
    @SerializedName("data")    val data: T
)
