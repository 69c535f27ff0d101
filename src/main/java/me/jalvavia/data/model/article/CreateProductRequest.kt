/*
 * Gson-mapped JSON body for creating a product: its name, type, codes and flags, a required VAT
 * group id, and optional measure unit, category, ingredient ids and price-list prices.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * If left out, the product shows in the articles sales interface and is not a rental article, and
 * every other optional field stays null.
 */
data class CreateProductRequest(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: ProductType,
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("showInArticlesSalesInterface") val showInArticlesSalesInterface: Boolean = true,
    @SerializedName("isRentalArticle") val isRentalArticle: Boolean = false,
    @SerializedName("vatGroupId") val vatGroupId: Int,
    @SerializedName("measureUnitId") val measureUnitId: Int? = null,
    @SerializedName("categoryIds") val categoryIds: List<Int>? = null,
    @SerializedName("priceListPrices") val priceListPrices: List<ProductPriceRequest>? = null,
    @SerializedName("ingredientIds") val ingredientIds: List<Int>? = null,
)
