/*
 * Request body that sends a batch of outbox entries together.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the list under the JSON key "entries".
 */
data class PushSyncRequest(
    @SerializedName("entries") val entries: List<PushSyncEntry>
)
