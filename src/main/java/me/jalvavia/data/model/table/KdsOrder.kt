package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A single order within a table's KDS status.
 */
data class KdsOrder(
    @SerializedName("ikof") val ikof: String? = null,
    @SerializedName("fiscallyClosed") val fiscallyClosed: Boolean? = null,
    @SerializedName("voided") val voided: Boolean? = null,
    @SerializedName("isDirectSale") val isDirectSale: Boolean? = null,
    @SerializedName("kdsCleared") val kdsCleared: Boolean? = null,
    @SerializedName("waiterName") val waiterName: String? = null,
    @SerializedName("dailyOrderNumber") val dailyOrderNumber: Int? = null,
    @SerializedName("lines") val lines: List<KdsOrderLine>? = null,
) : Serializable
