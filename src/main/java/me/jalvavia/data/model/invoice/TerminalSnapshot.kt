/*
 * Gson-mapped, Serializable pair of terminal label and code; either may be null.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TerminalSnapshot(
    @SerializedName("label") val label: String?,
    @SerializedName("code") val code: String?
) : Serializable
