package me.jalvavia.util.terminal

import android.widget.Toast

/**
 * Tells the operator that the app is about to restart in the new offline/online mode.
 */
internal fun showOfflineModeRestartToast(
    newOffline: Boolean,
    manager: TerminalManager,
) {
    // The text names the target mode, so true shows "offline".
    val direction = if (newOffline) "offline" else "online"
    // Toast.makeText needs a thread with a Looper, normally the main thread.
    Toast
        .makeText(
            manager.context,
            "Prelazak u $direction režim rada — aplikacija će se restartovati…",
            Toast.LENGTH_LONG,
        ).show()
}
