/*
 * Pairs the hydration outcome with the total wait in milliseconds, which is null if there was no
 * wait.
 */
package me.jalvavia.data.sync

internal data class ForcedHydrationRun(
    val result: HydrationService.HydrationResult,
    val waitedForRunningMs: Long?
)
