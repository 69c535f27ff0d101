package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName

/**
 * Response for orphaned advances count
 */
data class OrphanedAdvanceCountResponse(
    @SerializedName("count")
    val count: Int
)
