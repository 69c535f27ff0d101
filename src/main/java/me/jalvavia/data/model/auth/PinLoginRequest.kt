/*
 * Gson request body carrying a PIN string and a terminal id.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class PinLoginRequest(
    @SerializedName("pin") val pin: String,
    @SerializedName("terminalId") val terminalId: Int
)
