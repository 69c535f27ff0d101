package me.jalvavia.ui.common

/**
 * The screen's position in time, handed back by [rememberScreenSeen] so an action can be related
 * to how long the screen has been in front of the operator.
 */
class SeenHandle internal constructor() {
    /** `System.nanoTime()` at the moment of being seen; zero while not shown. */
    @Volatile
    internal var shownAtNanos: Long = 0L

    /** How long the screen has been continuously in front of the operator — zero if it is not. */
    fun visibleForMs(): Long {
        // Read once, so the zero check and the subtraction use the same value even if another
        // thread clears the field in between.
        val shown = shownAtNanos
        // Integer division truncates, so 1,500,000 ns is 1 ms.
        return if (shown == 0L) 0L else (System.nanoTime() - shown) / 1_000_000
    }

    /**
     * The clause an audit line appends to an action: "after 5s on screen" or
     * "while not on screen".
     */
    fun describeForAction(): String =
        shownAtNanos.let { shown -> if (shown == 0L) "while not on screen" else "after ${(System.nanoTime() - shown) / 1_000_000 / 1000}s on screen" }
}
