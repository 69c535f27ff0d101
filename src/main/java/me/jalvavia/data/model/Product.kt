package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A product of the sales screen with its price on one price list. price is the decimal text
 * the backend sends ("2.50").
 */
data class Product(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("price") val price: String,
    @SerializedName("vatGroupId") val vatGroupId: Int,
    @SerializedName("vatGroup") val vatGroup: VatGroup? = null,
    @SerializedName("measureUnitId") val measureUnitId: Int,
    @SerializedName("measureUnit") val measureUnit: MeasureUnit? = null,
    @SerializedName("categories") val categories: List<Category>? = null,
    @SerializedName("displayOrder") val displayOrder: Int? = null,
    @SerializedName("isRentalArticle") val isRentalArticle: Boolean = false
) : Serializable
