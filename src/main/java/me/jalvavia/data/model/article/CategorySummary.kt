package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A category as listed inside a product.
 */
data class CategorySummary(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
) : Serializable
