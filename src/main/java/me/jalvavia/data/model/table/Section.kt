/*
 * Holds one section of a business unit as Gson maps it from JSON, with its tables optionally
 * nested inside. Like Table, it is Serializable.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Section(
    @SerializedName("id") val id: Int,
    @SerializedName("businessUnitId") val businessUnitId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("displayOrder") val displayOrder: Int,
    @SerializedName("layoutMode") val layoutMode: String? = null,
    @SerializedName("tables") val tables: List<Table>? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null
) : Serializable {
    /**
     * Exact, case-sensitive match on layoutMode; a null or missing value yields false.
     */
    val isLezaljke: Boolean get() = layoutMode == "LEZALJKE"
}
