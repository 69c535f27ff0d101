/*
 * Gson response listing terminals plus an optional canSkipPin flag, whose getter Java sees as
 * isCanSkipPin.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName
import me.jalvavia.data.model.Terminal

data class TerminalsResponse(
    @SerializedName("terminals") val terminals: List<Terminal>,
    @get:JvmName("isCanSkipPin")
    @SerializedName("canSkipPin") val canSkipPin: Boolean? = null
)
