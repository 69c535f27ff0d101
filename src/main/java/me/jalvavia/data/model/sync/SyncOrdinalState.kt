package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * [currentInvOrdNum] — current invoice ordinal number.
 * [lastInvOrdYear]   — year of the last invoice (can be null).
 */
data class SyncOrdinalState(
    @SerializedName("currentInvOrdNum")
    val currentInvOrdNum: Int,
    @SerializedName("lastInvOrdYear")
    val lastInvOrdYear: Int?,
) : Serializable
