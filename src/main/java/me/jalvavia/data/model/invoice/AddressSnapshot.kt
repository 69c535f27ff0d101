/*
 * Holds a nullable street-and-number, city and zip code, mapped by Gson from matching JSON keys
 * and Serializable.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AddressSnapshot(
    @SerializedName("streetAndNumber") val streetAndNumber: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("zipCode") val zipCode: String?
) : Serializable
