package me.jalvavia.util.log

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Tracks the foreground activity.
 *
 * Backed by WeakReference so the activity is never held after it has
 * been destroyed.
 *
 * Kept up to date through [onResumed] and [onPaused].
 */
object ForegroundActivity {
    @Volatile
    private var ref: WeakReference<Activity>? = null

    /**
     * The last resume wins. A later onPaused from the previous activity leaves this slot alone
     * because of the identity check below.
     */
    fun onResumed(activity: Activity) {
        ref = WeakReference(activity)
    }

    fun onPaused(activity: Activity) {
        // Only clear if the same activity is still holding the slot —
        // avoids racing when a new activity has already been resumed.
        if (ref?.get() === activity) {
            ref = null
        }
    }

    /**
     * The currently-foregrounded Activity, or null if none, if it has
     * been garbage-collected, or if it is finishing or destroyed.
     */
    fun current(): Activity? = ref?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    internal fun resetForTest() { ref = null }
}
