package me.jalvavia.data.model.table

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A single line item within a KDS order.
 */
data class KdsOrderLine(
    @SerializedName("name") val name: String? = null,
    @SerializedName("categoryType") val categoryType: String? = null,
    @SerializedName("printStationKey") val printStationKey: String? = null,
    @SerializedName("lineId") val lineId: String? = null,
    @SerializedName("prepStatus") val prepStatus: String? = null,
    @SerializedName("served") val served: Boolean? = null,
) : Serializable
