/*
 * Gson-mapped JSON body for creating a price list, where only the name is required.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * If left out, both flags are false, and the description and business unit ids stay null.
 */
data class CreatePriceListRequest(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("isDefault") val isDefault: Boolean = false,
    @SerializedName("returnToDefaultPriceListAfterSale") val returnToDefaultPriceListAfterSale: Boolean = false,
    @SerializedName("businessUnitIds") val businessUnitIds: List<Int>? = null,
)
