/*
 * Gson-mapped, Serializable record of an integer id, a name declared non-null and a nullable
 * fiscal code.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BusinessUnitInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("fiscalCode") val fiscalCode: String?
) : Serializable
