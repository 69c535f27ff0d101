package me.jalvavia.ui.common

import java.util.concurrent.ConcurrentHashMap

/** A transition of the unprinted-receipts strip worth one log line. */
enum class StripLogEvent { SHOWN, CLEARED }

/**
 * Per-screen memory of whether the strip was last seen with receipts, so every banner instance on
 * the same screen logs a transition once, not once per composition.
 */
class StripLogMarks {
    private val shown = ConcurrentHashMap<String, Boolean>()

    /**
     * Records [count] for [screen] and returns the transition it makes: SHOWN when the strip goes
     * from none (or never seen) to some, CLEARED when it goes from some to none, null otherwise.
     */
    fun onCount(screen: String, count: Int): StripLogEvent? {
        val now = count > 0
        val before = shown.put(screen, now) ?: false
        return when {
            now && !before -> StripLogEvent.SHOWN
            !now && before -> StripLogEvent.CLEARED
            else -> null
        }
    }
}
