package me.jalvavia.ui.contacts

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and dispose; the cast throws ClassCastException if the scope is not a
     * LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause; the scope is only taken as its lifecycle owner.
        scope as LifecycleOwner
    }
}
