package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * New prices of several products on one price list.
 */
data class BulkUpdatePricesRequest(
    @SerializedName("prices") val prices: List<ProductPrice>,
) {
    data class ProductPrice(
        @SerializedName("productId") val productId: Int,
        @SerializedName("price") val price: java.math.BigDecimal?,
    )
}
