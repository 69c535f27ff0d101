package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.data.model.Category

/**
 * Product from sync endpoint.
 */
data class SyncProduct(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName(value = "sku", alternate = ["code"]) val sku: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("price") val price: Double,
    @SerializedName("vatGroupId") val vatGroupId: Int,
    @SerializedName("measureUnitId") val measureUnitId: Int,
    @SerializedName("type") val type: String? = null,
    @SerializedName("categoryId") val categoryId: Int? = null,
    @SerializedName("categoryType") val categoryType: String? = null,
    @SerializedName("isRentalArticle") val isRentalArticle: Boolean = false,
    @SerializedName("displayOrder") val displayOrder: Int? = null,
    @SerializedName("categories") val categories: List<Category>? = null
) : Serializable
