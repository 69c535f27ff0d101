package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName

/**
 * The product that owns a scale-label number (its SKU), as the backend answers a scale-code lookup.
 */
data class ScaleCodeProduct(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("measureUnit") val measureUnit: MeasureUnit? = null
)
