/*
 * Gson-mapped rental article that keeps the VAT group and measure unit ids, and may also hold
 * nested copies of both.
 */
package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RentalArticle(
    @SerializedName(value = "id", alternate = ["productId"]) val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("rentalArticleKind") val rentalArticleKind: String,
    @SerializedName("vatGroupId") val vatGroupId: Int,
    @SerializedName("measureUnitId") val measureUnitId: Int,
    @SerializedName("vatGroup") val vatGroup: RentalVatGroup? = null,
    @SerializedName("measureUnit") val measureUnit: RentalMeasureUnit? = null
) : Serializable
