package me.jalvavia.util.storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory holder of the low-storage alert state — a tiny singleton with a single
 * Compose-friendly state — plus a persisted post-dismissal cooldown and the
 * bookkeeping of the current alert episode.
 */
object LowStorageNotifier {
    /** Why the alert is up. */
    enum class Source {
        DEVICE_CHECK,
        REMOTE_COMMAND,
        UPDATE_DEFERRED,
    }

    data class Info(
        val freeMb: Long,
        val totalMb: Long,
        val freePct: Int,
        // Human label for the percentage — "<1%" when it truncates to 0.
        val freePctLabel: String,
        val source: Source,
    )

    /** The current alert episode, as a snapshot. */
    data class Episode(
        val armedForMs: Long,
        val checks: Int,
        val everSeen: Boolean,
        val visible: Boolean,
    ) {
        fun describe(): String =
            "armed ${armedForMs / 60000}min over $checks check(s), seen_by_operator=$everSeen"
    }

    /** Outcome of [raiseDetailed]. */
    enum class RaiseOutcome {
        /** The state was null and is now armed from this reading. */
        ARMED,

        /** Already armed; only the percentages were refreshed. */
        REFRESHED,

        /** Within the post-dismissal cooldown. Nothing was touched. */
        SUPPRESSED,

        /** Non-positive totalBytes, or negative free. Nothing was touched. */
        INVALID,
    }

    /**
     * A remote-opened episode not yet seen on screen is held for this long before
     * [clear] may take it back.
     */
    private const val REMOTE_HOLD_NANOS = 12L * 60 * 60 * 1_000_000_000L

    private val RE_RAISE_COOLDOWN_LADDER_MS = longArrayOf(
        30 * 60_000L, // 1 dismissal  -> re-raise after 30 min
        2 * 3_600_000L, // 2 dismissals -> 2 h
        8 * 3_600_000L, // 3 dismissals -> 8 h
        24 * 3_600_000L, // 4+           -> 24 h (capped)
    )

    /** Persists the cooldown across process death. */
    interface Store {
        fun load(): Pair<Long, Int>?

        fun save(
            dismissedAtMs: Long,
            dismissCount: Int,
        )
    }

    private val _state = MutableStateFlow<Info?>(null)
    val state: StateFlow<Info?> = _state

    // When the current episode was armed. Nano-based, so a wall-clock step does
    // not change its age.
    @Volatile
    private var armedAtNanos: Long = 0L

    // Raises counted in the current episode.
    @Volatile
    private var armedChecks: Int = 0

    // Whether the alert has been on screen during the current episode.
    @Volatile
    private var everSeenThisEpisode: Boolean = false

    // Number of alert instances currently shown; guarded by this object's lock.
    private var visibleMounts = 0

    @Volatile private var store: Store? = null
    @Volatile private var dismissedAtMs: Long = 0L
    @Volatile private var dismissCount: Int = 0

    /**
     * Binds the cooldown store and restores a persisted dismissal streak. Returns
     * whether a streak was actually restored.
     */
    fun attachPersistence(store: Store): Boolean {
        this.store = store
        // A failed load counts as no stored streak, and the fields keep their current values.
        val loaded =
            runCatching { store.load() }
                .getOrNull()
                ?.also {
                    dismissedAtMs = it.first
                    dismissCount = it.second
                }
        // A stored record with a zero count is loaded but reported as no streak.
        return loaded != null && dismissCount > 0
    }

    private fun persist() {
        val s = store ?: return
        // Save failures are swallowed; the in-memory cooldown stays in force.
        runCatching { s.save(dismissedAtMs, dismissCount) }
    }

    fun dismissals(): Int = dismissCount

    /**
     * The index is dismissals minus one, clamped to the ladder. For example, 0 or 1 dismissals
     * give 30 min, 3 give 8 h, and 7 give 24 h.
     */
    fun currentCooldownMs(): Long = RE_RAISE_COOLDOWN_LADDER_MS[(dismissCount - 1).coerceIn(0, RE_RAISE_COOLDOWN_LADDER_MS.size - 1)]

    /** Like [raiseDetailed]; true when the alert was armed or refreshed. */
    fun raise(
        freeBytes: Long,
        totalBytes: Long,
        source: Source,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val outcome = raiseDetailed(freeBytes, totalBytes, source, nowMs)
        return outcome == RaiseOutcome.ARMED || outcome == RaiseOutcome.REFRESHED
    }

    /**
     * [nowMs] is injected so the dismissal cooldown is testable.
     */
    fun raiseDetailed(
        freeBytes: Long,
        totalBytes: Long,
        source: Source,
        nowMs: Long = System.currentTimeMillis(),
    ): RaiseOutcome {
        // Rejected before any state or episode counter is touched.
        if (totalBytes <= 0 || freeBytes < 0) return RaiseOutcome.INVALID
        // The range is half-open and starts at zero. With dismissedAtMs 1_000_000 and one
        // dismissal, raises are suppressed until 2_800_000 (exclusive). A clock set back before
        // the dismissal makes the difference negative, which ends the cooldown.
        val inCooldown = dismissCount > 0 && nowMs - dismissedAtMs in 0 until currentCooldownMs()
        // Only the device check and the update deferral honour the cooldown; the
        // remote command is an explicit request and goes past it.
        val forced = source == Source.REMOTE_COMMAND
        val bounded = source == Source.DEVICE_CHECK || source == Source.UPDATE_DEFERRED
        if (bounded && inCooldown) return RaiseOutcome.SUPPRESSED

        val previous = _state.value
        val arming = previous == null
        // A remote command restarts the episode even when the alert is already up.
        if (arming || forced) {
            armedAtNanos = System.nanoTime()
            armedChecks = 1
            // Seeded from the current mounts, so an episode restarted while the alert is on screen
            // counts as already seen.
            everSeenThisEpisode = synchronized(this) { visibleMounts > 0 }
        } else {
            armedChecks++
        }
        // Truncates toward zero. 500 MB free of 64 000 MB gives 0.78, so pct is 0 and the label is
        // "<1%". Exactly 0 bytes free gives "0%".
        val pct = (freeBytes.toDouble() / totalBytes * 100).toInt()
        _state.value =
            Info(
                freeMb = freeBytes / 1_048_576L,
                totalMb = totalBytes / 1_048_576L,
                freePct = pct,
                freePctLabel = if (pct == 0 && freeBytes > 0) "<1%" else "$pct%",
                source = source,
            )
        return if (arming) {
            RaiseOutcome.ARMED
        } else {
            RaiseOutcome.REFRESHED
        }
    }

    /** The current episode, or null when no alert is up. */
    fun episode(): Episode? {
        if (_state.value == null) return null
        val armed = armedAtNanos
        return Episode(
            armedForMs = if (armed == 0L) 0L else (System.nanoTime() - armed) / 1_000_000,
            checks = armedChecks,
            everSeen = everSeenThisEpisode,
            // Read under the lock the mount counter is updated under.
            visible = synchronized(this) { visibleMounts > 0 },
        )
    }

    /**
     * Records that the alert is shown. On the first showing of an episode returns how
     * long it had been armed in milliseconds; otherwise -1.
     */
    fun markShown(): Long {
        synchronized(this) {
            // The counter is incremented even when -1 is returned, so every markShown must be
            // paired with a markHidden. Only the first mount of an unseen, live episode reports an
            // age.
            if (++visibleMounts != 1 || everSeenThisEpisode || _state.value == null) return -1L
            everSeenThisEpisode = true
            val armed = armedAtNanos
            // An armedAtNanos of 0 marks an unarmed episode and is reported as 0 ms.
            return if (armed == 0L) 0L else (System.nanoTime() - armed) / 1_000_000
        }
    }

    /** Records that a shown alert went away. Returns true when none is shown any more. */
    fun markHidden(): Boolean {
        synchronized(this) {
            visibleMounts -= 1
            return if (visibleMounts <= 0) {
                // Clamped so that an unmatched markHidden cannot leave the count negative, which
                // would make a later first showing go unreported.
                visibleMounts = 0
                true
            } else {
                false
            }
        }
    }

    /** Dismisses the alert and returns the cooldown now in force. */
    fun dismiss(nowMs: Long = System.currentTimeMillis()): Long {
        dismissedAtMs = nowMs
        // The count rises before currentCooldownMs is read, so the first dismissal returns 30 min.
        dismissCount++
        _state.value = null
        endEpisode()
        persist()
        return currentCooldownMs()
    }

    private fun endEpisode() {
        armedAtNanos = 0L
        armedChecks = 0
        everSeenThisEpisode = false
    }

    /**
     * True while a remote-opened episode has not been seen on screen and is younger
     * than [REMOTE_HOLD_NANOS].
     */
    fun remoteHoldActive(): Boolean {
        val value = _state.value ?: return false
        if (value.source != Source.REMOTE_COMMAND) return false
        if (everSeenThisEpisode) return false
        val armed = armedAtNanos
        // An alert up with no arm time recorded is treated as still on hold.
        if (armed == 0L) return true
        return System.nanoTime() - armed < REMOTE_HOLD_NANOS
    }

    /**
     * Clears the alert and the dismissal streak, unless a remote-opened episode is
     * still on hold. Returns whether an alert was up.
     */
    fun clear(): Boolean {
        // Unlike dismiss, clear respects the remote hold and leaves the alert and streak
        // untouched.
        if (remoteHoldActive()) return false
        val wasUp = _state.value != null
        _state.value = null
        dismissedAtMs = 0L
        dismissCount = 0
        endEpisode()
        // The reset streak is persisted even when no alert was up, as long as a store is bound, so
        // an old streak is not restored after a restart.
        if (wasUp || store != null) persist()
        return wasUp
    }

    internal fun resetForTest() {
        dismissedAtMs = 0L
        dismissCount = 0
        store = null
        _state.value = null
        endEpisode()
        synchronized(this) {
            visibleMounts = 0
        }
    }
}
