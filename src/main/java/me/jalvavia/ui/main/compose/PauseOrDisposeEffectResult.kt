package me.jalvavia.ui.main.compose

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/**
 * The handle `onPauseOrDispose` hands back: [runPauseOrOnDisposeEffect] runs when the lifecycle pauses or the
 * effect leaves the composition, and cancels the refresh job if one was started.
 */
internal class PauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val refreshJob: Job?,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * The job is null when no refresh was started; cancelling a job that already finished does
     * nothing, so repeated pauses are harmless.
     */
    override fun runPauseOrOnDisposeEffect() {
        refreshJob?.cancel()
    }
}
