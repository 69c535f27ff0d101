/*
 * Lists the product kinds, which Gson reads and writes by their own names, each with a fixed
 * display label.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("GOOD") GOOD,
    @SerializedName("SERVICE") SERVICE,
    @SerializedName("INGREDIENT") INGREDIENT;
    
    /**
     * The when is exhaustive, so adding a constant requires adding its label here.
     */
    val displayName: String
        get() = when (this) {
            GOOD -> "Roba"
            SERVICE -> "Usluga"
            INGREDIENT -> "Sastojak"
        }
}
