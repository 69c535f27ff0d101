package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

/**
 * Which products a price-list copy takes: all, those of the given categories, or the given products.
 */
enum class ProductFilter {
    @SerializedName("ALL") ALL,
    @SerializedName("CATEGORIES") CATEGORIES,
    @SerializedName("PRODUCTS") PRODUCTS
}
