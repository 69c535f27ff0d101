/*
 * Gson-mapped, Serializable id, name and fiscal code; unlike BusinessUnitInfo, the name is
 * declared nullable.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BusinessUnitSummary(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("fiscalCode") val fiscalCode: String?
) : Serializable
