package me.jalvavia.util.log

import kotlin.ranges.coerceAtLeast

/**
 * Tracks the most recent screen-on / screen-off state plus when it flipped.
 *
 * Lifecycle: [onStarted] records the initial state, then [onChanged] updates
 * on every subsequent screen-on / screen-off change. The state starts out
 * null in every process.
 */
object ScreenState {
    private var isOn: Boolean? = null
    private var changedAtMs: Long? = null

    /**
     * Record the initial wake state but leave [changedAtMs] null —
     * "since" only kicks in after an actual flip observed in this process,
     * because at process start it isn't known how long the panel had been in
     * this state.
     */
    @Synchronized
    fun onStarted(isOn: Boolean) {
        this.isOn = isOn
        this.changedAtMs = null
    }

    /** Update on a real screen-on / screen-off change. */
    @Synchronized
    fun onChanged(isOn: Boolean, nowMs: Long = System.currentTimeMillis()) {
        // A repeat of the current state keeps the original timestamp. While no flip has been
        // stamped, for example after onStarted, even a same-state report starts the clock.
        if (this.isOn == isOn && this.changedAtMs != null) return
        this.isOn = isOn
        this.changedAtMs = nowMs
    }

    /**
     * Snapshot the current state.  `isOn` is null until a state has been
     * recorded.  `forMs` is null when no flip has been observed in this
     * process.
     */
    @Synchronized
    fun read(nowMs: Long = System.currentTimeMillis()): Reading {
        val on = isOn
        val changed = changedAtMs
        // A clock that moved backwards gives 0 rather than a negative duration: changed at 10,000
        // and read at 9,500 yields 0.
        val forMs = changed?.let { (nowMs - it).coerceAtLeast(0L) }
        return Reading(isOn = on, forMs = forMs)
    }

    data class Reading(val isOn: Boolean?, val forMs: Long?)

    /**
     * Log fields for a screen-state reading: `screen` ("on", "off" or
     * "unknown") and, when the duration is known, `screenForSec`.
     */
    fun logFields(reading: Reading = read()): Map<String, Any> {
        return buildMap {
            this["screen"] = label(reading.isOn) ?: "unknown"
            val forMs = reading.forMs
            // Truncates, so 2,999 ms reports 2 seconds.
            if (forMs != null) this["screenForSec"] = forMs / 1000L
        }
    }

    fun label(isOn: Boolean?): String? = when (isOn) {
        true -> "on"
        false -> "off"
        null -> null
    }

    /** For tests — reset the singleton to its initial state. */
    internal fun resetForTest() {
        isOn = null
        changedAtMs = null
    }
}
