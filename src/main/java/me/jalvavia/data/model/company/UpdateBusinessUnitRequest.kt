/*
 * Update body for a business unit, whose address is sent under the addressData key.
 */
package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

data class UpdateBusinessUnitRequest(
    @SerializedName("name") val name: String?,
    @SerializedName("addressData") val addressData: AddressRequest?
)
