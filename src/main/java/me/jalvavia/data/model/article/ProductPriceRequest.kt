package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The price of a product on one price list; a null price is sent as absent.
 */
data class ProductPriceRequest(
    @SerializedName("priceListId") val priceListId: Int,
    @SerializedName("price") val price: BigDecimal?,
)
