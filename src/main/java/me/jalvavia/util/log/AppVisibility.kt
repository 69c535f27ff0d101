package me.jalvavia.util.log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppVisibility {

    private val _isForegroundFlow = MutableStateFlow(false)
    val isForegroundFlow: StateFlow<Boolean> = _isForegroundFlow.asStateFlow()

    private var startedActivities = 0

    /**
     * Counting started activities instead of keeping a flag means that switching activities (the
     * next starts before the previous stops) never reads as background.
     */
    val isForeground: Boolean get() = synchronized(this) { startedActivities > 0 }

    fun label(): String = if (isForeground) "fg" else "bg"

    /** @return true when the app just CAME to the foreground. */
    fun onActivityStarted(): Boolean = synchronized(this) {
        startedActivities++
        _isForegroundFlow.value = true
        // True only on the 0 → 1 step, so callers see one foreground event, not one per activity.
        startedActivities == 1
    }

    /** @return true when the app just LEFT the foreground (no started activity remains). */
    fun onActivityStopped(): Boolean = synchronized(this) {
        startedActivities--
        if (startedActivities <= 0) {
            // Clamped so an unmatched stop can never leave the count negative.
            startedActivities = 0
            _isForegroundFlow.value = false
            true
        } else {
            false
        }
    }

    internal fun resetForTest() = synchronized(this) {
        startedActivities = 0
        _isForegroundFlow.value = false
    }
}
