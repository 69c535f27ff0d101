/*
 * Envelope for a list of business units held under the data key; data is nullable.
 */
package me.jalvavia.data.model.company

import com.google.gson.annotations.SerializedName

data class BusinessUnitsListResponse(
    @SerializedName("data") val data: List<BusinessUnitResponse>?
)
