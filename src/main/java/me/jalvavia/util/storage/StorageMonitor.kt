package me.jalvavia.util.storage

import android.content.Context
import android.os.StatFs
import com.bugsnag.android.Bugsnag
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.util.log.AppVisibility
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.pdf.PdfStorageCleaner
import me.jalvavia.util.update.OtaUpdateService

/**
 * Monitors app-internal storage, raises the low-storage card and reclaims space
 * automatically when free space runs low.
 */
object StorageMonitor {

    private const val WARN_FREE_BYTES     = 1L * 1024 * 1024 * 1024   // 1 GB  — start cleaning
    private const val CRITICAL_FREE_BYTES = 500L * 1024 * 1024        // 500 MB — aggressive cleanup

    /** Below this free space the low-storage card is raised. */
    private const val PROMPT_FREE_BYTES = 300L * 1024 * 1024

    private const val TAG = "StorageMonitor"

    /** Advanced on every [check] that could read the disk. */
    private val _checkTick = MutableStateFlow(0L)
    val checkTick: StateFlow<Long> = _checkTick

    private enum class Tier { OK, WARN, CRITICAL }
    /**
     * Starts at OK, so the first check after process start that finds less than 1 GB free runs the
     * cleanup for that tier.
     */
    @Volatile
    private var lastTier = Tier.OK

    /** Whether the suppressed prompt has already been logged for the current low period. */
    @Volatile
    private var loggedSuppression = false

    /** Whether the held, support-raised card has already been logged. */
    private var loggedRemoteHold = false

    /**
     * When the still-armed line was last written to the log; throttles it to once per
     * [STILL_ARMED_LOG_INTERVAL_NANOS].
     */
    @Volatile
    private var lastStillArmedNanos = 0L

    /** 30 min. */
    private const val STILL_ARMED_LOG_INTERVAL_NANOS = 30L * 60 * 1e9.toLong()

    /**
     * This device's storage footprint: what the app's own roots hold compared with what
     * is used on the disk.
     */
    fun appFootprint(context: Context): Map<String, Any> = try {
        val fp = footprintOf(context)
        mapOf(
            "ourMB" to fp.ourBytes / (1024 * 1024),
            "usedMB" to fp.usedBytes / (1024 * 1024),
            "ourPct" to if (fp.usedBytes > 0) (fp.ourBytes * 1000 / fp.usedBytes) / 10.0 else 0.0,
            "apkMB" to fp.apkBytes / (1024 * 1024),
            "truncated" to fp.truncated,
            // Per-root KB.
            "roots" to fp.entries.associate { it.name to it.bytes / 1024 },
        )
    } catch (e: Exception) {
        FileLogger.w(TAG, "appFootprint failed (non-fatal): ${e.message}")
        // Falls back to the class name when the exception has no message.
        mapOf("error" to (e.message ?: e.javaClass.simpleName))
    }

    private data class Footprint(
        val ourBytes: Long,
        val usedBytes: Long,
        val apkBytes: Long,
        val truncated: Boolean,
        val entries: List<StorageHealth.FootprintEntry>,
    )

    private fun footprintOf(context: Context): Footprint {
        val stat = StatFs(context.filesDir.absolutePath)
        /**
         * availableBytes excludes blocks reserved from apps, so those reserved blocks count as
         * used here.
         */
        val used = stat.totalBytes - stat.availableBytes
        val appInfo = context.applicationInfo
        // EVERY private root, not filesDir alone.
        val roots = listOf(
            "files" to context.filesDir,
            "db" to context.getDatabasePath("probe").parentFile,
            "prefs" to java.io.File(appInfo.dataDir, "shared_prefs"),
            "cache" to context.cacheDir,
            "code_cache" to context.codeCacheDir,
            "no_backup" to context.noBackupFilesDir,
            // On external storage; null when it is not available.
            "ext_files" to context.getExternalFilesDir(null),
            // Native libraries unpacked from the APK.
            "native" to appInfo.nativeLibraryDir?.let { java.io.File(it) },
        )
        val fp = me.jalvavia.util.storage.StorageHealth.footprint(roots)
        /**
         * An unreadable APK counts as 0 bytes, so ourBytes is then a floor.
         */
        val apk = try { java.io.File(appInfo.sourceDir).length() } catch (_: Exception) { 0L }
        return Footprint(
            ourBytes = fp.totalBytes + apk, usedBytes = used, apkBytes = apk,
            truncated = fp.truncated, entries = fp.entries,
        )
    }

    /** Log the app's storage footprint as a readable line. */
    fun logFootprint(context: Context) {
        try {
            val fp = footprintOf(context)
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            val pct = if (fp.usedBytes > 0) fp.ourBytes * 100.0 / fp.usedBytes else 0.0
            // `(N!)` marks unreadable dirs, `*` a capped root: for those the KB is a FLOOR.
            val roots = fp.entries.joinToString(" ") { e ->
                "${e.name}=${e.bytes / 1024}KB" +
                    (if (e.unreadable > 0) "(${e.unreadable}!)" else "") +
                    (if (e.truncated) "*" else "")
            }
            FileLogger.i(
                TAG,
                "APP FOOTPRINT: ours=${fp.ourBytes / (1024 * 1024)}MB of " +
                    "${fp.usedBytes / (1024 * 1024)}MB used (${"%.1f".format(Locale.US, pct)}%) | " +
                    roots + " apk=${fp.apkBytes / (1024 * 1024)}MB" +
                    (if (fp.truncated) " | INCOMPLETE — ours is a FLOOR (* = capped, (N!) = unreadable dirs)" else "")
            )
        } catch (e: Exception) {
            FileLogger.w(TAG, "logFootprint failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Result of [reclaimCache]. The counts must be read together — a reclaim that found
     * a cache and freed nothing, because every delete failed, looks identical in isolation
     * to one that found nothing.
     */
    data class CacheReclaim(
        /** Files proven GONE. */
        val deleted: Int = 0,
        /** Sum of the sizes of deleted files ONLY. */
        val bytes: Long = 0L,
        /** Delete attempts that returned false. */
        val failed: Int = 0,
        /** Files that were attempted. Always `deleted + failed`. */
        val candidates: Int = 0,
        /** Directories that could not be listed: everything under them went unexamined. */
        val unreadableDirs: Int = 0,
        /** [Context.getCacheDir] was null — nothing was even attempted. */
        val missing: Boolean = false,
    ) {
        /**
         * For example 3 deleted of 5 attempted, 2048 bytes freed gives "3/5 (2KB), 2 FAILED".
         */
        fun describe(): String = if (missing) "no cacheDir"
        else "${deleted}/$candidates (${bytes / 1024}KB)" +
            (if (failed > 0) ", $failed FAILED" else "") +
            (if (unreadableDirs > 0) ", $unreadableDirs unreadable dir(s)" else "")
    }

    /**
     * Serialises checks, so the tier latch and log flags change under one lock. loggedRemoteHold
     * is touched only in here.
     */
    fun check(context: Context): Boolean = synchronized(this) {
        val (free, total) = try {
            val stat = StatFs(context.filesDir.absolutePath)
            stat.availableBytes to stat.totalBytes
        } catch (e: Exception) {
            FileLogger.w(TAG, "StatFs read failed (non-fatal): ${e.message}")
            return false
        }

        // Advanced only after StatFs has succeeded; a failed read returns above without a tick.
        _checkTick.value = _checkTick.value + 1

        val tier = when {
            free < CRITICAL_FREE_BYTES -> Tier.CRITICAL
            free < WARN_FREE_BYTES -> Tier.WARN
            else -> Tier.OK
        }
        // Compared before lastTier is overwritten. Cleanup below runs only on entering a tier: a
        // device that stays CRITICAL is not reclaimed again until it rises to WARN or OK and falls
        // back.
        val tierChanged = tier != lastTier
        lastTier = tier

        // The card is raised below 300 MB but taken down only at 500 MB or more (the branch
        // below), so PROMPT_FREE_BYTES must stay under CRITICAL_FREE_BYTES. Between 300 and 500 MB
        // neither branch runs and the card keeps whatever state it had.
        if (free < PROMPT_FREE_BYTES) {
            when (LowStorageNotifier.raiseDetailed(
                free, total, LowStorageNotifier.Source.DEVICE_CHECK
            )) {
                LowStorageNotifier.RaiseOutcome.ARMED -> {
                    loggedSuppression = false
                    loggedRemoteHold = false
                    // Starting the throttle at arming time means the first STILL_ARMED line comes
                    // at least 30 minutes after ARMED.
                    lastStillArmedNanos = System.nanoTime()
                    // Armed, not shown: the card paints only when a screen that mounts
                    // LowStorageOverlay resumes.
                    FileLogger.w(TAG, "LOW_STORAGE_PROMPT_ARMED: ${free / (1024 * 1024)}MB " +
                        "of ${total / (1024 * 1024)}MB free — card armed while app=${AppVisibility.label()}; " +
                        "it reaches the operator when a screen that mounts LowStorageOverlay next resumes " +
                        "(LOW_STORAGE_PROMPT_SHOWN)")
                }
                LowStorageNotifier.RaiseOutcome.REFRESHED -> {
                    // Re-log the same outage at most once per STILL_ARMED_LOG_INTERVAL_NANOS.
                    val ep = LowStorageNotifier.episode()
                    // nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the
                    // 30-minute throttle.
                    if (ep != null && System.nanoTime() - lastStillArmedNanos >= STILL_ARMED_LOG_INTERVAL_NANOS) {
                        lastStillArmedNanos = System.nanoTime()
                        FileLogger.w(TAG, "LOW_STORAGE_PROMPT_STILL_ARMED: " +
                            "${free / (1024 * 1024)}MB free — ${ep.describe()}, " +
                            "app=${AppVisibility.label()} on_screen_now=${ep.visible}")
                    }
                }
                LowStorageNotifier.RaiseOutcome.SUPPRESSED -> {
                    // The operator dismissed the card; the device is still low, so say so
                    // once in the log.
                    if (!loggedSuppression) {
                        loggedSuppression = true
                        FileLogger.w(
                            TAG,
                            "LOW_STORAGE_PROMPT_SUPPRESSED: ${free / (1024 * 1024)}MB free " +
                                "— operator dismissed it ${LowStorageNotifier.dismissals()} time(s); " +
                                "withheld for another ${LowStorageNotifier.currentCooldownMs() / 60000}min. " +
                                "The device is still low; nobody is being told."
                        )
                    }
                }
                LowStorageNotifier.RaiseOutcome.INVALID -> FileLogger.w(
                    TAG,
                    "LOW_STORAGE_PROMPT_INVALID: StatFs returned free=$free total=$total " +
                        "— cannot judge the disk"
                )
            }
        } else if (free >= CRITICAL_FREE_BYTES) {
            val ep = LowStorageNotifier.episode()
            // A card raised by support that no operator has seen is held rather than taken
            // down; logged only on entry.
            if (LowStorageNotifier.remoteHoldActive()) {
                // Logged once per hold; the flag is reset when the hold ends or the card is next
                // armed.
                if (!loggedRemoteHold) { loggedRemoteHold = true
                    FileLogger.w(TAG, "LOW_STORAGE_PROMPT_HELD_REMOTE: ${free / (1024 * 1024)}MB free " +
                        "is above the recovery line, but this card was raised by support and no " +
                        "operator has seen it yet — holding it rather than taking it down " +
                        "(${ep?.describe() ?: "no episode recorded"})") }
            } else {
                loggedRemoteHold = false

                // Was this one of support's? Read before the clear, which discards the fact.
                val info = LowStorageNotifier.state.value
                // A card with no state is treated as not raised by support.
                val wasRemote = info?.source == LowStorageNotifier.Source.REMOTE_COMMAND
                val servedNobody = wasRemote && ep != null && !ep.everSeen

                if (LowStorageNotifier.clear()) {
                    loggedRemoteHold = false
                    FileLogger.i(TAG, "LOW_STORAGE_RECOVERED: ${free / (1024 * 1024)}MB of " +
                        "${total / (1024 * 1024)}MB free — prompt taken down automatically " +
                        "(${ep?.describe() ?: "no episode recorded"})" +
                        if (servedNobody) " — this was a support request that aged out without " +
                            "ever reaching the operator" else "")
                }
            }
            // Cleared only on recovery to 500 MB or more, so a dismissed card is logged as
            // suppressed once per low period, not once per check in the 300–500 MB band.
            loggedSuppression = false
        }

        // Only act when the tier changed to WARN or CRITICAL.
        if (tier != Tier.OK && tierChanged) {
            val freeMb  = free / (1024 * 1024)
            val totalMb = total / (1024 * 1024)

            when (tier) {
                Tier.WARN -> {
                    logHealth(context)
                    PdfStorageCleaner.cleanupOnStartup(context)
                    FileLogger.w(TAG, "Low storage WARNING: ${freeMb}MB / ${totalMb}MB free — ran gentle PDF sweep")
                    report("low-storage-warning", freeMb, totalMb, null)
                }
                Tier.CRITICAL -> {
                    // This branch deletes files, so its log line must say what was actually
                    // found and freed, not just what StatFs reports afterwards.
                    logHealth(context)
                    val (pdfsDeleted, pdfBytes) = PdfStorageCleaner.reclaimAllPdfs(context)
                    val (logsDeleted, logBytes) = me.jalvavia.util.log.FileLogger.trimRotatedLogs()
                    val apkReclaim = OtaUpdateService.reclaimStaleApks(context)
                    val cacheReclaim = reclaimCache(context)
                    // Counts only bytes from deletes that succeeded, never the size of files that
                    // were merely found.
                    val freedBytes = pdfBytes + logBytes + apkReclaim.bytes + cacheReclaim.bytes
                    val freedMb = freedBytes / (1024 * 1024)
                    // If the re-read throws, the pre-reclaim figure is shown, so the line then
                    // reports no change in free space.
                    val nowFreeMb = try { StatFs(context.filesDir.absolutePath).availableBytes / (1024 * 1024) } catch (_: Exception) { freeMb }
                    val filesDeleted = pdfsDeleted + logsDeleted + apkReclaim.deleted + cacheReclaim.deleted
                    // Explain a zero: unreadable, failed, rounded away, spared or truly nothing.
                    val why = when {
                        // Integer MB, so 900 KB freed gives 0 here and falls through to the
                        // explanations below; the filesDeleted branch reports such sub-MB frees in
                        // KB.
                        freedMb > 0 -> ""
                        apkReclaim.dirState != OtaUpdateService.ApkDirState.OK ||
                            cacheReclaim.unreadableDirs > 0 ->
                            " — INCONCLUSIVE: part of what the app holds could not be read, " +
                            "so this zero is not a measurement"
                        apkReclaim.failed > 0 || cacheReclaim.failed > 0 ->
                            " — FAILED: files were found and could not be deleted; the space is " +
                            "still ours and still gone"
                        filesDeleted > 0 ->
                            " — deleted $filesDeleted " +
                            "file(s) totalling ${freedBytes / 1024}KB, under the 1MB this line rounds to"
                        apkReclaim.sparedFresh > 0 ->
                            " — everything reclaimable was deliberately spared (a fresh APK an " +
                            "install may still be reading)"
                        else ->
                            " — NOTHING RECLAIMED AND NOTHING FOUND: no parked APK, no cache " +
                            "file, and no PDF or rotated log was deleted. Cross-check the " +
                            "pdfs= field on the STORAGE HEALTH line above — if that is also " +
                            "0, the app is not what filled this disk (see APP FOOTPRINT)"
                    }
                    FileLogger.w(TAG, "Low storage CRITICAL: ${freeMb}MB free → reclaim deleted " +
                        "$pdfsDeleted PDF(s) (${pdfBytes / 1024}KB) + $logsDeleted rotated " +
                        "log(s) (${logBytes / 1024}KB) + parked APK ${apkReclaim.describe()} + " +
                        "cache ${cacheReclaim.describe()} = " +
                        "${freedMb}MB freed; now ${nowFreeMb}MB free$why")
                    // Reports free space after the reclaim, whereas the WARN report carries the
                    // figure from before its sweep.
                    report("low-storage-critical-reclaim", nowFreeMb, totalMb,
                        "freedMB=$freedMb pdfsDeleted=$pdfsDeleted logsDeleted=$logsDeleted " +
                        "apksDeleted=${apkReclaim.deleted} apksSpared=${apkReclaim.sparedFresh} " +
                        "apkCandidates=${apkReclaim.candidates} apkDir=${apkReclaim.dirState} " +
                        "cacheFilesDeleted=${cacheReclaim.deleted} cacheCandidates=${cacheReclaim.candidates} " +
                        "cacheUnreadableDirs=${cacheReclaim.unreadableDirs}")
                }
                Tier.OK -> {}
            }
            // True only when this call entered WARN or CRITICAL. It is false for OK, for an
            // unchanged tier and for a failed StatFs read.
            return true
        }
        false
    }

    /**
     * CRITICAL-tier cache reclaim: deletes every file in cacheDir, descending at most
     * [maxDepth] directory levels. Every delete attempt is observed and counted; on an
     * error the counts gathered so far are returned.
     */
    private fun reclaimCache(
        context: Context,
        maxDepth: Int = CACHE_RECLAIM_MAX_DEPTH,
    ): CacheReclaim {
        var deleted = 0
        var bytes = 0L
        var failed = 0
        var unreadableDirs = 0
        var candidates = 0
        try {
            val stack = ArrayDeque<Pair<File, Int>>()
            // Inside the try, so the early return happens before any counter is touched.
            val root = context.cacheDir ?: return CacheReclaim(missing = true)
            stack.addLast(root to 0)
            while (stack.isNotEmpty()) {
                val (dir, depth) = stack.removeLast()
                val children = dir.listFiles()
                // The root itself counts here too if it cannot be listed.
                if (children == null) {
                    unreadableDirs++
                    continue
                }
                for (child in children) {
                    // Only files are deleted; directories, even emptied ones, are left in place.
                    if (child.isFile) {
                        candidates++
                        val size = child.length()
                        if (child.delete()) { deleted++; bytes += size } else failed++
                    } else if (child.isDirectory) {
                        // Descend into subdirectories up to maxDepth.
                        if (depth < maxDepth) stack.addLast(child to depth + 1)
                    }
                }
            }
        } catch (e: Exception) {
            // Counts gathered before the exception are kept, so candidates still equals deleted +
            // failed.
            FileLogger.w(TAG, "reclaimCache failed (non-fatal): ${e.message}")
        }
        if (failed > 0) FileLogger.w(TAG,
            "CACHE_RECLAIM_FAILED $failed cache file(s) could not be deleted — space reported as reclaimable was not actually recovered")
        if (unreadableDirs > 0) FileLogger.w(TAG,
            "CACHE_RECLAIM_UNREADABLE $unreadableDirs cache dir(s) could not be listed — the cache may hold more than this reclaim could see or free")
        return CacheReclaim(deleted, bytes, failed, candidates, unreadableDirs)
    }

    private const val CACHE_RECLAIM_MAX_DEPTH = 4

    /**
     * True when app-internal free space is below the CRITICAL threshold (500MB).
     * Unlike [check], it does not advance the tier latch (`lastTier`) and runs no cleanup.
     *
     * If StatFs throws, the failure is logged and the disk is treated as healthy.
     */
    fun isDiskCriticallyLow(context: Context): Boolean {
        return try {
            // Does not touch lastTier or the log flags, so it can be called at any time without
            // changing what check does next.
            StatFs(context.filesDir.absolutePath).availableBytes < CRITICAL_FREE_BYTES
        } catch (e: Exception) {
            FileLogger.w(TAG, "isDiskCriticallyLow check failed (non-fatal, assuming healthy): ${e.message}")
            // A failed read reports "not critical", so callers gated on this go ahead.
            false
        }
    }

    /** Logs a one-line summary of free space and of what the app's main directories hold. */
    fun logHealth(context: Context) {
        try {
            val stat = StatFs(context.filesDir.absolutePath)
            val pdfs = StorageHealth.pdfStats(context.filesDir)
            val dbBytes = StorageHealth.dirBytes(context.getDatabasePath("probe").parentFile)
            val logBytes = StorageHealth.dirBytes(File(context.filesDir, "logs"))
            val filesBytes = StorageHealth.dirBytes(context.filesDir)
            val cacheWalk = StorageHealth.walkBytes(context.cacheDir)
            val apks = OtaUpdateService.parkedApks(context)
            val oldest = pdfs.oldestModifiedMs?.let {
                // A fresh formatter per call; SimpleDateFormat is not thread-safe.
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it))
            } ?: "-"
            FileLogger.i(TAG, "STORAGE HEALTH: free=${stat.availableBytes / (1024 * 1024)}MB " +
                "total=${stat.totalBytes / (1024 * 1024)}MB | filesDir(top)=${filesBytes / (1024 * 1024)}MB " +
                "db=${dbBytes / (1024 * 1024)}MB logs=${logBytes / 1024}KB " +
                "cache=${cacheWalk.bytes / 1024}KB in ${cacheWalk.files} file(s)" +
                (if (cacheWalk.unreadable > 0) " ${cacheWalk.unreadable} unreadable dir(s)" else "") +
                (if (cacheWalk.truncated) " (FLOOR — incomplete)" else "") +
                " apk=${apks.describe()} | pdfs=${pdfs.count} (${pdfs.bytes / 1024}KB, oldest=$oldest)")
        } catch (e: Exception) {
            FileLogger.w(TAG, "logHealth failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Re-raise the low-storage card for an update that was deferred for lack of space.
     *
     * @return true if the card was armed or refreshed, false otherwise.
     */
    fun promptForDeferredUpdate(context: Context): Boolean = try {
        val stat = StatFs(context.filesDir.absolutePath)
        val free = stat.availableBytes
        val outcome = LowStorageNotifier.raiseDetailed(
            free, stat.totalBytes, LowStorageNotifier.Source.UPDATE_DEFERRED
        )
        when (outcome) {
            LowStorageNotifier.RaiseOutcome.ARMED -> FileLogger.w(
                TAG,
                "LOW_STORAGE_PROMPT_ARMED (update deferred): ${free / (1024 * 1024)}MB of " +
                    "${stat.totalBytes / (1024 * 1024)}MB free — card armed while " +
                    "app=${AppVisibility.label()}; the update stays withheld until there is room"
            )
            // Logged once until the card is next armed.
            LowStorageNotifier.RaiseOutcome.SUPPRESSED -> {
                // Reset only by an ARMED outcome below, so this line appears once per armed period
                // however often deferred updates retry.
                if (!loggedDeferralSuppression) { loggedDeferralSuppression = true
                    FileLogger.w(TAG, "LOW_STORAGE_PROMPT_SUPPRESSED (update deferred): ${free / (1024 * 1024)}MB free " +
                        "— update withheld for lack of disk, but the card is inside a dismissal cooldown " +
                        "(${LowStorageNotifier.currentCooldownMs() / 60000}min), so the operator is not being told why") }
            }
            LowStorageNotifier.RaiseOutcome.REFRESHED,
            LowStorageNotifier.RaiseOutcome.INVALID -> {}
        }
        if (outcome == LowStorageNotifier.RaiseOutcome.ARMED) loggedDeferralSuppression = false
        // Only ARMED and REFRESHED count as the card being up; SUPPRESSED and INVALID return
        // false.
        outcome == LowStorageNotifier.RaiseOutcome.ARMED ||
            outcome == LowStorageNotifier.RaiseOutcome.REFRESHED
    } catch (e: Exception) {
        FileLogger.w(TAG, "StatFs read failed while prompting for a deferred update (non-fatal): ${e.message}")
        false
    }

    /** Whether a suppressed deferred-update prompt has been logged since the card was last armed. */
    @Volatile
    private var loggedDeferralSuppression = false

    private fun report(context: String, freeMb: Long, totalMb: Long, reclaim: String?) {
        // Never thrown; it only carries the message into the Bugsnag event.
        val ex = RuntimeException("Storage $context: ${freeMb}MB/${totalMb}MB free")
        try {
            Bugsnag.notify(ex) { event ->
                event.addMetadata("storage", "freeMB", freeMb)
                event.addMetadata("storage", "totalMB", totalMb)
                if (reclaim != null) event.addMetadata("storage", "reclaim", reclaim)
                // Returning true sends the event; false would discard it.
                true
            }
        } catch (_: Exception) {
            // Reporting is best-effort; Bugsnag may not be started yet.
        }
    }
}
