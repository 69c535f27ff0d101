package me.jalvavia.data.sync

/**
 * Maps a certificate re-fetch [HydrationService.HydrationResult] to the
 * acknowledgment event string sent back to the server:
 *
 * - success: `"certificate:refetch:done"`
 * - skipped: `"certificate:refetch:skipped:in_progress"` — when another
 *   hydration is already in flight
 * - error: `"certificate:refetch:error:<reason>"`
 */
fun certificateRefetchAckEvent(result: HydrationService.HydrationResult): String =
    when (result) {
        // The when has no else, so a new result type won't compile until it gets its own ack
        // string here.
        HydrationService.HydrationResult.Completed -> "certificate:refetch:done"
        HydrationService.HydrationResult.AlreadyInProgress -> "certificate:refetch:skipped:in_progress"
        is HydrationService.HydrationResult.Failed -> "certificate:refetch:error:${result.reason}"
    }
