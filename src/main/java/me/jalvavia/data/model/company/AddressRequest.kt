/*
 * Address payload for request bodies, with each field written by Gson under its annotated key and
 * allowed to be null.
 */
package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

data class AddressRequest(
    @SerializedName("streetAndNumber") val streetAndNumber: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("zipCode") val zipCode: String?
)
