package me.jalvavia.util.update

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import com.bugsnag.android.Bugsnag
import me.jalvavia.BuildConfig
import me.jalvavia.util.log.FileLogger

/**
 * Did the OS actually INSTALL the handed-off update?
 *
 * This arms a marker at the hand-off and settles it on a later start:
 *   - running version code == the expected: CONFIRMED (or CONFIRMED_LATE when a
 *     NOT APPLIED had already been reported for it). One line, marker cleared.
 *   - running version code > the expected: SUPERSEDED. One line, marker cleared.
 *   - otherwise, and the grace has elapsed (or a reboot broke the clock): NOT
 *     APPLIED. One ERROR and one Bugsnag report carrying the free space at the
 *     hand-off and now, once per marker. The marker stays armed so a late
 *     landing can still be confirmed.
 */
object OtaInstallWatch {

    /**
     * These names key markers already stored on devices; renaming one leaves an armed marker
     * unreadable by the new build.
     */
    private const val TAG = "OtaInstallWatch"
    private const val PREFS = "ota_install_watch"
    private const val KEY_VERSION_CODE = "expected_version_code"
    private const val KEY_VERSION = "expected_version"
    private const val KEY_FREE_BYTES = "free_bytes_at_handoff"
    private const val KEY_ELAPSED_MS = "handed_at_elapsed_ms"

    /**
     * Set once a failure has been REPORTED for the current marker, so later
     * starts stay quiet about it.
     */
    private const val KEY_REPORTED = "not_applied_reported"

    /**
     * How long the system installer gets before a still-old version counts as
     * not applied.
     */
    internal const val GRACE_MS = 10 * 60 * 1000L

    /**
     * NONE and PENDING leave the marker exactly as it was, so a later start evaluates it again.
     */
    enum class Verdict {

        /** Nothing was handed off, or verification failed: nothing to verify. */
        NONE,

        /** The running version code is at or past the expected one. */
        CONFIRMED,

        /** Not yet — the grace has not elapsed. */
        PENDING,

        /** Past the grace and still behind: the update never took. */
        NOT_APPLIED,
    }

    /**
     * What is owed for THIS marker, derived from an already-decided [Verdict] and
     * whether it has already been reported.
     */
    internal enum class Announcement {

        /** Nothing to say. */
        SILENT,

        /** One line, and the marker settles: the running build is exactly what was handed off. */
        CONFIRMED,

        /**
         * One line, and the marker settles: the handed-off version landed after a
         * NOT APPLIED had already been reported for it, which this retracts.
         */
        CONFIRMED_LATE,

        /**
         * One line, and the marker settles: the device moved past what was
         * handed off. Whether a failure had already been reported is named in the line.
         */
        SUPERSEDED,

        /** The ERROR line and the Bugsnag report. */
        NOT_APPLIED,
    }

    /**
     * Pure: the same inputs always give the same verdict, and nothing is read or written.
     */
    internal fun verdict(
        expectedVersionCode: Int?,
        currentVersionCode: Int,
        elapsedMs: Long?,
        graceMs: Long = GRACE_MS,
    ): Verdict = when {
        // Only reachable from direct callers, because verify returns early when no code is stored.
        expectedVersionCode == null -> Verdict.NONE
        // Greater-or-equal, so a device already past the expected code is CONFIRMED here too;
        // announcement tells the two apart.
        currentVersionCode >= expectedVersionCode -> Verdict.CONFIRMED
        // A reboot in between broke the monotonic clock, so the grace can't be
        // measured and counts as past.
        elapsedMs == null -> Verdict.NOT_APPLIED
        // Strict: an age of exactly graceMs (600,000 ms by default) is already NOT_APPLIED.
        elapsedMs < graceMs -> Verdict.PENDING
        else -> Verdict.NOT_APPLIED
    }

    /**
     * What to say about an already-decided [verdict]. It must know whether this
     * version was ALREADY reported: the verdict is a pure function of state on
     * disk and cannot remember that it said NOT_APPLIED before.
     */
    internal fun announcement(
        verdict: Verdict,
        alreadyReported: Boolean,
        runningIsExactlyWhatWasHandedOff: Boolean,
    ): Announcement = when (verdict) {
        // PENDING stays silent and keeps the marker, so the same hand-off is judged again on the
        // next start.
        Verdict.NONE, Verdict.PENDING -> Announcement.SILENT

        // A running code past the expected one means the device got there by
        // another route.
        Verdict.CONFIRMED ->
            if (!runningIsExactlyWhatWasHandedOff) Announcement.SUPERSEDED
            // An earlier NOT APPLIED for this version is named and retracted.
            else if (alreadyReported) Announcement.CONFIRMED_LATE else Announcement.CONFIRMED

        // Reported once per marker.
        Verdict.NOT_APPLIED ->
            if (alreadyReported) Announcement.SILENT else Announcement.NOT_APPLIED
    }

    /**
     * Arm the marker with the version just handed off, with the free space and
     * monotonic time at hand-off.
     */
    fun recordHandoff(context: Context, version: String, versionCode: Int) {
        // A free-space read that throws is stored as -1, which mb prints as "?" and report sends
        // as null.
        val freeBytes = try {
            StatFs(context.filesDir.absolutePath).availableBytes
        } catch (e: Exception) {
            -1L
        }
        // A failed arm is logged and swallowed, so the hand-off goes ahead unwatched.
        try {
            // Overwrites any earlier marker, so only the latest hand-off is ever tracked.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_VERSION, version)
                .putInt(KEY_VERSION_CODE, versionCode)
                .putLong(KEY_FREE_BYTES, freeBytes)
                .putLong(KEY_ELAPSED_MS, SystemClock.elapsedRealtime())
                // A re-arm is a new version to verify: nothing has been reported for it yet.
                .remove(KEY_REPORTED)
                .apply()
        } catch (e: Exception) {
            FileLogger.w(TAG, "OTA_INSTALL_WATCH_ARM failed (non-fatal): ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Verify the state on disk. Must never be the reason a start doesn't happen,
     * so every failure is caught, and the marker is updated before the log call.
     * @param currentVersionCode injectable for tests; defaults to this build's version code.
     */
    @Synchronized
    fun verify(
        context: Context,
        currentVersionCode: Int = BuildConfig.VERSION_CODE,
        graceMs: Long = GRACE_MS,
    ): Verdict {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The key's PRESENCE marks a hand-off; absence is the no-op.
            if (!prefs.contains(KEY_VERSION_CODE)) return Verdict.NONE

            // The default is never used, since presence was checked just above.
            val expectedCode = prefs.getInt(KEY_VERSION_CODE, 0)
            val expectedVersion = prefs.getString(KEY_VERSION, null) ?: "?"
            val freeAtHandoff = prefs.getLong(KEY_FREE_BYTES, -1L)
            // With this key missing, the age comes out as the whole uptime since boot.
            val handedOffAtMs = prefs.getLong(KEY_ELAPSED_MS, 0L)

            // elapsedRealtime does not survive a reboot; a clock that went
            // backwards leaves the age unknown rather than computed wrongly.
            val now = SystemClock.elapsedRealtime()
            // Handed off at 5,000,000 ms and now 5,600,000 gives 600,000 ms, exactly the default
            // grace, so NOT_APPLIED.
            val elapsedMs = if (now >= handedOffAtMs) now - handedOffAtMs else null

            val verdict = verdict(
                expectedVersionCode = expectedCode,
                currentVersionCode = currentVersionCode,
                elapsedMs = elapsedMs,
                graceMs = graceMs,
            )
            // Read after the verdict, because the verdict must not depend on it; recordHandoff
            // clears it on re-arm.
            val alreadyReported = prefs.getBoolean(KEY_REPORTED, false)
            // An equal version code means the running build is exactly what was handed off.
            val exactHandedOffSnapshot = currentVersionCode == expectedCode
            val announced = announcement(verdict, alreadyReported, exactHandedOffSnapshot)
            // In every settling branch the prefs are written before the log call, so a failing log
            // cannot make the branch repeat.
            when (announced) {
                Announcement.CONFIRMED -> {
                    // Cleared immediately, so later healthy starts stay quiet.
                    prefs.edit().clear().apply()
                    // Integer seconds: 125,999 ms prints as "after 125s".
                    val when_ = if (elapsedMs == null) "(device rebooted in between)" else "after ${elapsedMs / 1000}s"
                    FileLogger.i(
                        TAG,
                        "OTA_INSTALL_CONFIRMED version=$expectedVersion code=$expectedCode — " +
                            "running $currentVersionCode, the install landed $when_",
                    )
                }
                Announcement.CONFIRMED_LATE -> {
                    // Cleared the same way: the marker's job is done.
                    prefs.edit().clear().apply()
                    val when_ = if (elapsedMs == null) "(device rebooted in between)" else "after ${elapsedMs / 1000}s"
                    FileLogger.i(
                        TAG,
                        "OTA_INSTALL_CONFIRMED_LATE version=$expectedVersion code=$expectedCode — " +
                            "running $currentVersionCode, the install landed $when_, which is AFTER the " +
                            "grace window closed. This RETRACTS the earlier OTA_INSTALL_NOT_APPLIED for " +
                            "this version: the install was slow, not lost — usually the system installer's " +
                            "confirmation left waiting for the operator",
                    )
                }
                Announcement.SUPERSEDED -> {
                    // Cleared immediately: the device is past the marked version,
                    // so the handed-off install will never be observed.
                    prefs.edit().clear().apply()
                    // An earlier "not applied" report stands and is said so plainly.
                    val earlierReport = if (alreadyReported) {
                        "The earlier OTA_INSTALL_NOT_APPLIED for this version STANDS and is NOT " +
                            "retracted — this terminal's OTA path did not deliver and someone updated it another way"
                    } else {
                        "No failure had been reported for it"
                    }
                    val memo =
                        "OTA_INSTALL_SUPERSEDED version=$expectedVersion code=$expectedCode — " +
                            "running $currentVersionCode, which is PAST it. The handed-off install was " +
                            "never observed to land; the device reached this version by another route " +
                            "(a sideload, a hand install, or a later update). Tracking stops. $earlierReport"
                    // WARN when an earlier failure stands unretracted, INFO otherwise.
                    if (alreadyReported) {
                        FileLogger.w(TAG, memo)
                    } else {
                        FileLogger.i(TAG, memo)
                    }
                }
                Announcement.NOT_APPLIED -> {
                    // Marked before logging and reporting, so this branch runs once per marker.
                    prefs.edit().putBoolean(KEY_REPORTED, true).apply()
                    // Free space at both ends of the wait.
                    val freeNow = try {
                        // An unreadable free space becomes -1, the same unknown marker as at
                        // hand-off.
                        StatFs(context.filesDir.absolutePath).availableBytes
                    } catch (e: Exception) {
                        -1L
                    }
                    val when_ = if (elapsedMs == null) "before a reboot" else "${elapsedMs / 1000}s ago"
                    val memo =
                        "version=$expectedVersion code=$expectedCode still running $currentVersionCode — " +
                            "the APK was handed to the package installer and has not taken effect $when_; " +
                            "free=${mb(freeAtHandoff)} at handoff, ${mb(freeNow)} now. " +
                            "Still tracked: if it lands later, an OTA_INSTALL_CONFIRMED_LATE line retracts this one"
                    FileLogger.e(TAG, "OTA_INSTALL_NOT_APPLIED $memo")
                    report(expectedVersion, expectedCode, currentVersionCode, freeAtHandoff, freeNow)
                }
                Announcement.SILENT -> Unit
            }
            // Returns the verdict, not the announcement: a repeat NOT_APPLIED is silent but still
            // returned, and a superseded marker returns CONFIRMED.
            return verdict
        } catch (e: Exception) {
            // Non-fatal: logged, and treated as nothing to verify.
            FileLogger.w(TAG, "OTA_INSTALL_WATCH verify failed (non-fatal): ${e.javaClass.simpleName}: ${e.message}")
            // Also reached after a marker was already cleared or flagged; the caller sees NONE
            // either way.
            return Verdict.NONE
        }
    }

    /**
     * Floors to whole MiB: 157,286,400 bytes gives "150MB". Negative means unknown.
     */
    private fun mb(bytes: Long): String = if (bytes < 0) "?" else "${bytes / (1024 * 1024)}MB"

    /** Clears the marker between test cases. */
    internal fun resetForTest(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Whether the current marker has already been reported. */
    internal fun wasReported(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REPORTED, false)

    /**
     * Best-effort: any Throwable is swallowed, since KEY_REPORTED is already set and a retry would
     * never happen.
     */
    private fun report(
        version: String,
        expectedCode: Int,
        currentCode: Int,
        freeAtHandoff: Long,
        freeNow: Long,
    ) {
        try {
            // Returning true from the callback lets the event be sent.
            Bugsnag.notify(RuntimeException("OTA install never took effect: $version ($expectedCode)")) { event ->
                event.addMetadata("otaInstall", "expectedVersion", version)
                event.addMetadata("otaInstall", "expectedVersionCode", expectedCode)
                event.addMetadata("otaInstall", "runningVersionCode", currentCode)
                // Null when the hand-off free space was unknown (-1).
                event.addMetadata(
                    "otaInstall",
                    "freeMbAtHandoff",
                    if (freeAtHandoff < 0) null else freeAtHandoff / (1024 * 1024),
                )
                event.addMetadata("otaInstall", "freeMbNow", if (freeNow < 0) null else freeNow / (1024 * 1024))
                true
            }
        } catch (e: Throwable) {
            // Reporting is best-effort; the flag is already written.
        }
    }
}
