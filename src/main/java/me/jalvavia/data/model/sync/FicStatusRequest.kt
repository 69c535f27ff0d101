package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Request to query fiscal receipt statuses
 */
data class FicStatusRequest(
    @SerializedName("ikofs") val ikofs: List<String>
)
