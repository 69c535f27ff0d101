package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * The products to take off a price list.
 */
data class RemoveProductsRequest(
    @SerializedName("productIds") val productIds: List<Int>,
)
