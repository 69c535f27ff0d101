/*
 * One business unit parsed by Gson. id and name are declared non-null, while the other fields,
 * including the nested address, may be absent.
 */
package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

data class BusinessUnitResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("fiscalCode") val fiscalCode: String?,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("address") val address: AddressResponse?
)
