/*
 * Holds one product record as Gson maps it from a server response, and implements Serializable so
 * it can be passed around whole. The nested summaries and lists are nullable and default to null.
 * Each helper method turns missing data into a fallback string for display, so none of them
 * returns null.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.jalvavia.data.model.invoice.MeasureUnitSummary
import me.jalvavia.data.model.invoice.VatGroupSummary

data class ProductResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: ProductType,
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("showInArticlesSalesInterface") val showInArticlesSalesInterface: Boolean = true,
    @SerializedName("isRentalArticle") val isRentalArticle: Boolean = false,
    
    // VAT group
    @SerializedName("vatGroupId") val vatGroupId: Int,
    @SerializedName("vatGroup") val vatGroup: VatGroupSummary? = null,
    
    // Measure unit
    @SerializedName("measureUnitId") val measureUnitId: Int,
    @SerializedName("measureUnit") val measureUnit: MeasureUnitSummary? = null,
    
    // Categories
    @SerializedName("categories") val categories: List<CategorySummary>? = null,
    
    // Prices
    @SerializedName("productPrices") val productPrices: List<ProductPriceResponse>? = null,
    
    // Ingredient assignments
    @SerializedName("ingredientAssignments") val ingredientAssignments: List<IngredientAssignmentResponse>? = null,
    
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("updatedAt") val updatedAt: String? = null
) : Serializable {
    
    /**
     * Returns the display price from the default price list, or first available price
     */
    fun getDisplayPrice(): String {
        // Prefers a price whose price list is marked default; a null isDefault counts as not
        // default. If nothing matches, it takes the first price in list order. A null or empty
        // list gives "0.00".
        return productPrices?.find { it.priceList?.isDefault == true }?.price
            ?: productPrices?.firstOrNull()?.price
            ?: "0.00"
    }
    
    /**
     * Returns VAT percentage string
     */
    fun getVatPercentage(): String {
        // Returns the literal "21" when the group summary or its percentage is null.
        return vatGroup?.percentage ?: "21"
    }
    
    /**
     * Returns measure unit symbol
     */
    fun getMeasureUnitSymbol(): String {
        // Tries symbol first, then code, then the fixed "kom".
        return measureUnit?.symbol ?: measureUnit?.code ?: "kom"
    }
    
    /**
     * Returns comma-separated category names
     */
    fun getCategoryNames(): String {
        // A null list and an empty list both give an empty string.
        return categories?.joinToString(", ") { it.name } ?: ""
    }
}
