/*
 * Gson request body holding only the chosen terminal id.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class SelectTerminalRequest(
    @SerializedName("terminalId") val terminalId: Int
)
