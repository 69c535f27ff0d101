/*
 * Parses a forced-hydration payload into a request, runs hydration once any hydration already
 * running has finished, and maps the outcome to an acknowledgement event name. The runner waits on
 * the shared running flag and retries while hydration reports it is already in progress.
 */
package me.jalvavia.data.sync

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

private const val FORCED_HYDRATION_MAX_STARTS = 3
/**
 * 180000 ms, applied to each wait separately rather than to the whole run.
 */
internal const val RUNNING_HYDRATION_WAIT_MS = 3 * 60 * 1000L

/**
 * A null payload, missing keys or non-string values give reason "unspecified" and a null batchId;
 * reason is trimmed, batchId is not.
 */
internal fun readForcedHydrationRequest(payload: Map<String, Any?>?): ForcedHydrationRequest =
    ForcedHydrationRequest(
        reason = (payload?.get("reason") as? String)?.trim()?.ifEmpty { null } ?: "unspecified",
        batchId = (payload?.get("batchId") as? String)?.ifEmpty { null }
    )

internal fun forcedHydrationAckEvent(result: HydrationService.HydrationResult): String = when (result) {
    HydrationService.HydrationResult.Completed -> "hydration:force:done"
    HydrationService.HydrationResult.AlreadyInProgress -> "hydration:force:skipped:in_progress"
    is HydrationService.HydrationResult.Failed -> "hydration:force:error:${result.reason}"
}

internal suspend fun runAfterRunningHydration(
    running: StateFlow<Boolean>,
    maxWaitMs: Long = RUNNING_HYDRATION_WAIT_MS,
    onWait: () -> Unit = {},
    hydrate: suspend () -> HydrationService.HydrationResult
): ForcedHydrationRun {
    var result: HydrationService.HydrationResult = HydrationService.HydrationResult.AlreadyInProgress
    var totalWaitedMs: Long? = null
    // Up to three hydrate attempts, returning at the first result other than AlreadyInProgress.
    repeat(FORCED_HYDRATION_MAX_STARTS) {
        if (running.value) {
            // onWait fires only before the first wait.
            if (totalWaitedMs == null) onWait()
            val waitStartedAt = System.currentTimeMillis()
            val cleared = withTimeoutOrNull(maxWaitMs) {
                running.first { !it }
            }
            // Waits add up across attempts, so 1000 ms then 500 ms gives 1500; it stays null if
            // nothing was waited for.
            totalWaitedMs = (totalWaitedMs ?: 0L) + (System.currentTimeMillis() - waitStartedAt)
            if (cleared == null) {
                // A single timed-out wait ends the run without hydrating.
                return ForcedHydrationRun(HydrationService.HydrationResult.AlreadyInProgress, totalWaitedMs)
            }
        }
        result = hydrate()
        if (result !is HydrationService.HydrationResult.AlreadyInProgress) {
            return ForcedHydrationRun(result, totalWaitedMs)
        }
    }
    // Reached only after all three attempts return AlreadyInProgress.
    return ForcedHydrationRun(result, totalWaitedMs)
}
