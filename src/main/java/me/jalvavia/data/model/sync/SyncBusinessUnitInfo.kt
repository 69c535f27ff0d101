/*
 * Gson-mapped business unit record from sync data, where only the id is non-nullable.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SyncBusinessUnitInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("fiscalCode") val fiscalCode: String?
) : Serializable
