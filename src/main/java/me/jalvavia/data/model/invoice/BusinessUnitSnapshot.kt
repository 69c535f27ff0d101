/*
 * Gson-mapped, Serializable snapshot of a name, a fiscal code and a nested AddressSnapshot, with a
 * derived one-line address built from street and city only.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BusinessUnitSnapshot(
    @SerializedName("name") val name: String?,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("address") val address: AddressSnapshot?
) : Serializable {
    /**
     * A formatted single address string e.g. "1 Sample Street, Sampletown"
     */
    val formattedAddress: String? get() {
        // Null or empty parts are dropped, so a missing street leaves just the city, e.g.
        // "Sampletown".
        val parts = listOfNotNull(
            address?.streetAndNumber?.takeIf { it.isNotEmpty() },
            address?.city?.takeIf { it.isNotEmpty() }
        )
        // Yields null rather than an empty string when neither part is present.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }
}
