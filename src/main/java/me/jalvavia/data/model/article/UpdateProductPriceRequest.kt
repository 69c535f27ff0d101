package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The new price of one product on a price list; null takes the product off the list.
 */
data class UpdateProductPriceRequest(
    @SerializedName("price") val price: BigDecimal?,
)
