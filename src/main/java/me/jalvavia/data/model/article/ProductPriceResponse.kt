package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.data.model.PriceList

/**
 * A product's price on one price list; price is decimal text ("2.50").
 */
data class ProductPriceResponse(
    @SerializedName("priceListId") val priceListId: Int,
    @SerializedName("price") val price: String,
    @SerializedName("priceList") val priceList: PriceList? = null
) : Serializable
