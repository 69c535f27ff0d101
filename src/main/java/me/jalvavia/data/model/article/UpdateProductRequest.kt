package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * A product edit. Null fields are left out of the JSON, so the backend keeps their values.
 */
data class UpdateProductRequest(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: ProductType? = null,
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("vatGroupId") val vatGroupId: Int? = null,
    @SerializedName("measureUnitId") val measureUnitId: Int? = null,
    @SerializedName("categoryIds") val categoryIds: List<Int>? = null,
    @SerializedName("productPrices") val productPrices: List<ProductPriceRequest>? = null,
)
