package me.jalvavia.ui.tables

/**
 * A tiny latch deciding whether a failed refresh is worth a visible note: the first failure is
 * told, later ones only after [asked] was called again.
 */
class RefreshFailureNotice {
    private var asked = false
    private var told = false

    /** Marks that a refresh was explicitly requested. */
    fun asked() { asked = true }

    /** Clears both flags, so the next failure is told again. */
    fun reset() { told = false; asked = false }

    /** Returns whether this failure should be shown, and accounts it. */
    fun shouldTell(): Boolean {
        // Shown when a refresh was requested since the last failure, or on the first failure ever;
        // clearing asked keeps later unrequested failures silent.
        val show = asked || !told
        told = true
        asked = false
        return show
    }
}
