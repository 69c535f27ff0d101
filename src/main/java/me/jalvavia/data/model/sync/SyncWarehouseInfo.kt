package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The warehouse of the session's terminal and the business unit it belongs to.
 */
data class SyncWarehouseInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("businessUnit") val businessUnit: SyncBusinessUnitInfo?
) : Serializable
