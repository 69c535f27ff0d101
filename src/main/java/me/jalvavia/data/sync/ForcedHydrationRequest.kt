/*
 * Holds the trimmed reason and optional batch id for a forced hydration.
 */
package me.jalvavia.data.sync

data class ForcedHydrationRequest(
    val reason: String,
    val batchId: String?
)
