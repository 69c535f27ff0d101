/*
 * Reply to a batch push, holding one result per entry.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the list from the JSON "results" array.
 */
data class PushSyncResponse(
    @SerializedName("results") val results: List<PushSyncEntryResult>
)
