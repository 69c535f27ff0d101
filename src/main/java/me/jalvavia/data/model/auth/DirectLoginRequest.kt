/*
 * Gson request body carrying the terminal id for a direct login.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class DirectLoginRequest(
    @SerializedName("terminalId")
    val terminalId: Int
)
