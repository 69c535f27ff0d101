package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * How a price-list copy changes the copied prices.
 */
enum class PriceAdjustment {
    @SerializedName("NONE") NONE,
    @SerializedName("INCREASE") INCREASE,
    @SerializedName("DECREASE") DECREASE
}
