package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Stock level item from sync endpoint.
 */
data class SyncStockLevel(
    @SerializedName("productId") val productId: Int,
    @SerializedName("quantity") val quantity: Double
) : Serializable
