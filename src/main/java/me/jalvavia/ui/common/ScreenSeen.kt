package me.jalvavia.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import me.jalvavia.util.log.FileLogger

/**
 * Record that a piece of [tag]'s UI is in front of the operator, for the life of the composable
 * calling this — and that it has gone.
 *
 * The screen counts as shown while its lifecycle is at least STARTED and the composable is in the
 * composition.
 *
 * @param marker the name logged as `…_SHOWN` / `…_HIDDEN`. Null or blank logs nothing.
 * @param detail extra text appended to the `…_SHOWN` line.
 * @param onShown,onHidden called when the screen is shown and hidden. They are captured when the
 *   effect starts and not updated after.
 */
@Composable
fun rememberScreenSeen(
    tag: String,
    marker: String?,
    detail: String = "",
    onShown: (() -> Unit)? = null,
    onHidden: (() -> Unit)? = null,
): SeenHandle {
    // Keyed like the effect below, so a new marker starts a fresh handle and fresh timing.
    val handle = remember(marker) { SeenHandle() }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, marker) {
        // Guards against reporting the same showing or hiding twice.
        var counted = false

        fun noteShown() {
            if (counted) return
            counted = true
            handle.shownAtNanos = System.nanoTime()
            onShown?.invoke()
            if (!marker.isNullOrBlank()) {
                FileLogger.i(tag, "${marker}_SHOWN${if (detail.isBlank()) "" else " $detail"}")
            }
        }

        fun noteHidden() {
            if (!counted) return
            counted = false
            // Read before shownAtNanos is cleared, which would make it zero.
            val elapsed = handle.visibleForMs()
            handle.shownAtNanos = 0L
            onHidden?.invoke()
            if (!marker.isNullOrBlank()) {
                // Whole seconds, truncated, so 1999 ms logs as 0s and 2000 ms as 2s.
                FileLogger.i(tag, "${marker}_HIDDEN after ${elapsed / 1000}s in front of the operator")
            }
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> noteShown()
                Lifecycle.Event.ON_STOP -> noteHidden()
                else -> Unit
            }
        }
        // Adding an observer replays events up to the current state, so ON_START can arrive here
        // already. The counted flag keeps the check below from reporting the screen as shown a
        // second time.
        owner.lifecycle.addObserver(observer)
        // A lifecycle that is already started counts as shown right away.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) noteShown()
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Leaving the composition while started counts as hidden. If ON_STOP already ran,
            // counted is false and nothing is reported again.
            noteHidden()
        }
    }
    return handle
}
