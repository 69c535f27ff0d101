package me.jalvavia.util.terminal

/**
 * Decides when a RECURRING failure is worth REPORTING.
 *
 * This gate only answers "should this failure be reported?" — the rules are WHEN + DEDUPE +
 * REMINDER, NOT a fixed count:
 *   - WHEN    : nothing goes out for the first few failures / the first minute. This is an
 *               "is it still happening?" window, not a quota.
 *   - DEDUPE  : an unchanged failure that's already been reported stays quiet, no matter how
 *               many times it fires;
 *   - REMINDER: a still-broken, unchanged failure gets re-reported once [reminderIntervalMs]
 *               has passed.
 * A success resets the episode.
 *
 * `@Synchronized` and clock-injectable.
 */
class FailureEpisodeGate(
    private val reminderIntervalMs: Long = 24 * 60 * 60 * 1000L,
    private val minFailures: Int = 2,
    private val minEpisodeMs: Long = 60 * 1000L,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var failuresInEpisode = 0
    private var episodeStartedAt = 0L
    private var lastReportedSignature: String? = null
    private var lastReportedAt = 0L

    /** Failures seen since the last success/reset. */
    @get:Synchronized
    val failureCount: Int get() = failuresInEpisode

    /** How long the current failure episode has been running (0 if none). */
    @get:Synchronized
    val episodeDurationMs: Long
        get() = if (failuresInEpisode == 0) 0L else now() - episodeStartedAt

    /**
     * Record a failure and return whether it should be reported. Returns false while the
     * episode is still short (few failures / < [minEpisodeMs]); then true for a new failure
     * shape, or again once the reminder interval elapses — never for the same shape again
     * before then.
     */
    @Synchronized
    fun shouldReport(signature: String): Boolean {
        val t = now()
        // A new episode starts on the first failure after construction or a success. This is also
        // what replaces the stale start time that onSuccess leaves behind.
        if (failuresInEpisode == 0) episodeStartedAt = t
        failuresInEpisode++

        if (failuresInEpisode < minFailures || t - episodeStartedAt < minEpisodeMs) return false

        // Right after a success the last signature is null, so the first report of every episode
        // counts as a new shape, whatever lastReportedAt holds.
        val isNewShape = signature != lastReportedSignature
        val isReminderDue = (t - lastReportedAt) >= reminderIntervalMs
        val fire = isNewShape || isReminderDue
        // With the defaults, failures at 0s and 30s stay quiet and the one at 70s fires. The same
        // signature at 5 min stays quiet, and it fires again 24 h after the last report.
        if (fire) {
            lastReportedSignature = signature
            lastReportedAt = t
        }
        return fire
    }

    /**
     * A success — close out the episode. Returns a summary of the episode that just
     * ended ([EpisodeEnd]), or null when there was no active episode.
     * The next failure starts a fresh one.
     */
    @Synchronized
    fun onSuccess(): EpisodeEnd? {
        if (failuresInEpisode == 0) return null
        // This is built before the reset so that reported reflects this episode.
        val end = EpisodeEnd(
            failures = failuresInEpisode,
            durationMs = now() - episodeStartedAt,
            reported = lastReportedSignature != null,
        )
        failuresInEpisode = 0
        lastReportedSignature = null
        lastReportedAt = 0L
        return end
    }

    /** What an episode looked like when it recovered. */
    data class EpisodeEnd(val failures: Int, val durationMs: Long, val reported: Boolean)
}
