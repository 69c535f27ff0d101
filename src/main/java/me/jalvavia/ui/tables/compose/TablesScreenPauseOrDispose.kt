/*
 * Result object for a resume-pause lifecycle effect, keeping the effect scope; Compose calls
 * runPauseOrOnDisposeEffect on pause or when the effect leaves composition.
 */
package me.jalvavia.ui.tables.compose

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class TablesScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}
