/*
 * Gson-mapped reply saying whether a main terminal exists, its id, and whether it is current.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

data class MainTerminalInfo(
    @SerializedName("exists") val exists: Boolean,
    @SerializedName("id") val id: Int? = null,
    @SerializedName("isCurrent") val isCurrent: Boolean = false
)
