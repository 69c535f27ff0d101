package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Response to a fiscal receipt status query
 */
data class FicStatusResponse(
    @SerializedName("results") val results: List<FicStatusEntry>
)
