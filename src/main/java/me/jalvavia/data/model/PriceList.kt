/*
 * Holds one price list mapped from JSON by Gson field names, including whether the sale screen
 * should switch back to the default list after a sale.
 */
package me.jalvavia.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PriceList(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("isDefault") val isDefault: Boolean = false,
    @SerializedName("returnToDefaultPriceListAfterSale") val returnToDefaultPriceListAfterSale: Boolean = false
) : Serializable {

    /**
     * Reads the returnToDefaultPriceListAfterSale flag as is, with no check of isDefault.
     */
    fun shouldReturnToDefaultAfterSale(): Boolean {
        return returnToDefaultPriceListAfterSale
    }
}
