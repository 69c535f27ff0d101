package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Price list from sync endpoint.
 */
data class SyncPriceList(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("isDefault") val isDefault: Boolean? = false,
    @SerializedName("returnToDefaultPriceListAfterSale") val returnToDefaultPriceListAfterSale: Boolean = false
) : Serializable
