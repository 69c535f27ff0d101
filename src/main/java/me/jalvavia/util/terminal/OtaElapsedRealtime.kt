package me.jalvavia.util.terminal

import android.os.SystemClock

/**
 * Monotonic clock that keeps counting through deep sleep.
 */
internal object OtaElapsedRealtime : () -> Long {
    /**
     * Not affected when the user or network changes the wall-clock time.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
