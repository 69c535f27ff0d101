package me.jalvavia.util.terminal

import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback

/**
 * Tag an event reported via [TerminalExceptionHandler] with the coroutine scope
 * it came from.
 */
internal object ScopeErrorCallback : OnErrorCallback {
    override fun onError(event: Event): Boolean {
        event.addMetadata("coroutine", "scope", "TerminalManager")
        // Returning true keeps the event; false would drop it from reporting.
        return true
    }
}
