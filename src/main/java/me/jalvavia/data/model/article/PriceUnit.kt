package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * The unit of a price adjustment: a percentage of the price or a fixed amount.
 */
enum class PriceUnit {
    @SerializedName("PERCENTAGE") PERCENTAGE,
    @SerializedName("AMOUNT") AMOUNT
}
