/*
 * Address read back from responses; unlike AddressRequest, it also carries an integer id and a
 * country.
 */
package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

data class AddressResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("streetAndNumber") val streetAndNumber: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("zipCode") val zipCode: String?,
    @SerializedName("country") val country: String?
)
