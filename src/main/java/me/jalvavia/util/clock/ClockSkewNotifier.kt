package me.jalvavia.util.clock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.util.log.AppVisibility
import me.jalvavia.util.log.FileLogger

/**
 * Holds the clock-skew warning raised when the backend rejects a deposit because of the device
 * clock. The UI reacts to [state]; the card stays armed until the operator dismisses it, and the
 * moment it first reaches the operator is recorded once per armed span.
 */
object ClockSkewNotifier {

    private const val TAG = "ClockSkewNotifier"
    private const val DEFAULT_FUTURE =
        "Sat na terminalu je u budućnosti — provjerite vrijeme i vremensku zonu uređaja."
    private const val DEFAULT_PAST =
        "Sat na terminalu je u prošlosti — provjerite vrijeme i vremensku zonu uređaja."

    enum class Direction {
        /** Device clock ahead of the server. */
        FUTURE,

        /** Device clock behind the server. */
        PAST,
    }

    data class Info(val direction: Direction, val message: String)

    /** `null` = no warning armed. */
    private val _state = MutableStateFlow<Info?>(null)
    val state: StateFlow<Info?> = _state

    @Volatile private var armedAtNanos = 0L
    @Volatile private var everSeen = false

    /**
     * Arm the overlay from a server denial. The flow keeps the latest info, and the "armed"
     * transition is logged once per armed span. Returns false for codes that are not clock skew.
     */
    fun notify(code: String?, message: String?): Boolean {
        val direction = when (code) {
            "DEVICE_CLOCK_IN_FUTURE" -> Direction.FUTURE
            "DEVICE_CLOCK_IN_PAST" -> Direction.PAST
            else -> return false
        }
        // A null or blank server message falls back to the default text for the direction.
        val text = message?.takeIf { it.isNotBlank() } ?: when (direction) {
            Direction.FUTURE -> DEFAULT_FUTURE
            Direction.PAST -> DEFAULT_PAST
        }
        // Read before the state is overwritten, so a repeat denial replaces the direction and text
        // but keeps the first armedAtNanos and logs ARMED only once.
        val wasArmed = _state.value != null
        if (!wasArmed) armedAtNanos = System.nanoTime()
        _state.value = Info(direction, text)
        if (!wasArmed) {
            val body = "CLOCK_SKEW_ARMED direction=$direction code=$code — backend rejected a deposit " +
                "for device clock; card armed while app=${AppVisibility.label()}, it reaches the " +
                "operator when a screen that mounts ClockSkewOverlay next resumes (CLOCK_SKEW_SHOWN)"
            FileLogger.w(TAG, body)
        }
        return true
    }

    /**
     * The operator dismissed the card. The clock itself is unchanged; the next denial re-arms it.
     */
    fun dismiss() {
        // Must run before armedAtNanos is cleared below, or every dismissal would report 0s.
        // Integer division truncates, e.g. 2_500 ms logs as 2s.
        val armedFor = armedForMs()
        val wasArmed = _state.value != null
        _state.value = null
        armedAtNanos = 0L
        everSeen = false
        if (wasArmed) FileLogger.i(TAG,
            "CLOCK_SKEW_DISMISSED by operator after ${armedFor / 1_000}s armed — the clock is not " +
                    "fixed by this; the next rejected deposit re-raises it")
    }

    /**
     * Returns the armed-for millis the first time an armed card is shown in this armed span,
     * or -1 otherwise.
     */
    fun markShown(): Long {
        // Only the first show in an armed span gets a duration; dismiss() clears everSeen, so
        // after re-arming the next show counts again. Returns -1 while nothing is armed.
        if (everSeen || _state.value == null) return -1
        everSeen = true
        return armedForMs()
    }

    private fun armedForMs(): Long {
        val armed = armedAtNanos
        // 0 means "not armed" and yields 0; otherwise nanos become millis, e.g. 2_500_000_000 ns →
        // 2_500 ms.
        return if (armed == 0L) 0 else (System.nanoTime() - armed) / 1_000_000
    }
}
