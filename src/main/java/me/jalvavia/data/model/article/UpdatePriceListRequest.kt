package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * A price-list edit. Null fields are left out of the JSON, so the backend keeps their values.
 */
data class UpdatePriceListRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("isDefault") val isDefault: Boolean? = null,
    @SerializedName("returnToDefaultPriceListAfterSale") val returnToDefaultPriceListAfterSale: Boolean? = null,
    @SerializedName("businessUnitIds") val businessUnitIds: List<Int>? = null,
)
