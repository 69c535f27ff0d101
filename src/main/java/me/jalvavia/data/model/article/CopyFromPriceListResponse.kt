/*
 * Holds the two counts Gson reads from the reply to a copy request.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName

data class CopyFromPriceListResponse(
    @SerializedName("copiedCount") val copiedCount: Int,
    @SerializedName("updatedCount") val updatedCount: Int,
)
