package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Terminal info from sync/session/me.
 */
data class SyncTerminalInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("isMainTerminal") val isMainTerminal: Boolean?,
    @SerializedName("warehouse") val warehouse: SyncWarehouseInfo?
) : Serializable
