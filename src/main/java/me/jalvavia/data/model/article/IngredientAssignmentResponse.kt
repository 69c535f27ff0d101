package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * An ingredient product assigned to a product, with the quantity one unit uses.
 */
data class IngredientAssignmentResponse(
    @SerializedName("ingredientId") val ingredientId: Int,
    @SerializedName("quantity") val quantity: BigDecimal? = null
) : Serializable
