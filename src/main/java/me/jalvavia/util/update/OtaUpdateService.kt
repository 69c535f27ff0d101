package me.jalvavia.util.update

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import me.jalvavia.util.log.FileLogger

/**
 * Downloads OTA update APKs and hands them to the package installer.
 */
class OtaUpdateService(private val context: Context) {

    companion object {
        private const val TAG = "OtaUpdateService"
        private const val APK_FILE_PREFIX = "jalvavia_update_"

        /**
         * Give up on a download that has made no byte progress for this long.
         *
         * An inactivity window, not a total-time limit: a slow download that keeps
         * moving is never cancelled, only one that has gone silent.
         */
        const val DOWNLOAD_STALL_TIMEOUT_MS: Long = 10 * 60 * 1000L

        /**
         * How long an APK in the update dir is considered still in use.
         *
         * A file younger than this is spared by the reclaim: the package installer
         * may still be reading it.
         */
        private const val STALE_APK_AGE_MS: Long = 30 * 60 * 1000L

        // SharedPreferences file used to persist the active download id across app
        // restarts.
        private const val DOWNLOAD_PREFS = "ota_download"
        private const val KEY_DOWNLOAD_ID = "download_id"

        /**
         * Human-readable form of a DownloadManager status/reason pair.
         */
        internal fun describeDownloadFailure(status: Int, reason: Int): String = when (status) {
            DownloadManager.STATUS_PAUSED -> when (reason) {
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "paused: waiting to retry"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "paused: waiting for network"
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "paused: queued for WiFi"
                else -> "paused: unknown (reason=$reason)"
            }
            DownloadManager.STATUS_FAILED -> when {
                reason in 100 until 600 -> "HTTP $reason from the update host"
                reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                    "no room to download the APK (ERROR_INSUFFICIENT_SPACE) \u2014 the device filled up mid-download"
                reason == DownloadManager.ERROR_DEVICE_NOT_FOUND -> "external storage not found"
                reason == DownloadManager.ERROR_FILE_ERROR -> "file error writing the APK"
                reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "destination file already exists"
                reason == DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP data error (connection dropped mid-transfer)"
                reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too many redirects"
                reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "unhandled HTTP code from the update host"
                reason == DownloadManager.ERROR_CANNOT_RESUME -> "cannot resume the partial download"
                // 1010 has no public constant in the SDK
                reason == 1010 -> "blocked by the platform"
                reason == DownloadManager.ERROR_UNKNOWN -> "unknown DownloadManager error"
                else -> "unmapped DownloadManager reason=$reason"
            }
            else -> "status=$status reason=$reason"
        }

        /**
         * Bytes and files parked in the update directory right now.
         *
         * Reports the app-specific downloads directory itself, where [downloadApk]
         * writes its APKs.
         */
        fun parkedApks(context: Context): ParkedApks {
            return try {
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: return ParkedApks(dirState = ApkDirState.MISSING)
                val files = dir.listFiles()
                    ?: return ParkedApks(dirState = ApkDirState.UNREADABLE)
                val apks = files.filter { it.isFile && it.name.endsWith(".apk") }
                ParkedApks(
                    count = apks.size,
                    bytes = apks.sumOf { it.length() },
                    dirState = ApkDirState.OK
                )
            } catch (e: Exception) {
                FileLogger.w(TAG, "parkedApks read failed (non-fatal): ${e.message}")
                ParkedApks(dirState = ApkDirState.UNREADABLE)
            }
        }

        /**
         * Delete OTA APKs that look abandoned, reclaiming storage.
         *
         * APKs younger than [STALE_APK_AGE_MS] (or stamped in the future) are kept,
         * since an install may still be reading them. Every outcome is counted
         * ([ApkReclaim]) and logged.
         */
        fun reclaimStaleApks(
            context: Context,
            nowMs: Long = System.currentTimeMillis()
        ): ApkReclaim {
            val result = try {
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                if (dir == null) {
                    FileLogger.w(
                        TAG,
                        "APK_RECLAIM_NO_DIR: getExternalFilesDir(DOWNLOADS) returned null " +
                            "\u2014 no parked APK can be found or freed here"
                    )
                    ApkReclaim(dirState = ApkDirState.MISSING)
                } else {
                    val files = dir.listFiles()
                    if (files == null) {
                        FileLogger.w(
                            TAG,
                            "APK_RECLAIM_UNREADABLE: cannot list ${dir.absolutePath} " +
                                "\u2014 parked APKs may exist and cannot be reclaimed"
                        )
                        ApkReclaim(dirState = ApkDirState.UNREADABLE)
                    } else {
                        deleteStale(files.toList(), nowMs = nowMs)
                    }
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "reclaimStaleApks failed (non-fatal): ${e.message}")
                ApkReclaim(dirState = ApkDirState.UNREADABLE)
            }

            // Spared APKs are held back on purpose; say so rather than skip silently.
            if (result.sparedFresh > 0) {
                FileLogger.i(
                    TAG,
                    "APK_RECLAIM_SPARED ${result.sparedFresh} APK(s) " +
                        "(${result.sparedBytes / 1024}KB) younger than " +
                        "${STALE_APK_AGE_MS / 60000}min or stamped in the future " +
                        "\u2014 an install may still be reading them, and a future mtime " +
                        "means the clock is wrong, not the file old"
                )
            }
            if (result.dirState == ApkDirState.OK && result.candidates == 0) {
                FileLogger.i(TAG, "APK_RECLAIM_EMPTY: the update directory holds no APK " +
                    "\u2014 nothing parked here to reclaim")
            }
            if (result.failed > 0) {
                FileLogger.w(
                    TAG,
                    "APK_RECLAIM_FAILED ${result.failed} stale APK(s) could not be deleted" +
                        " \u2014 space reported as reclaimable was not actually recovered"
                )
            }
            return result
        }

        /**
         * The deletion core, split from [reclaimStaleApks] so it can be tested without
         * standing up a [Context]. Touches nothing but `*.apk` files in [files].
         */
        internal fun deleteStale(files: List<File>, nowMs: Long): ApkReclaim {
            var deleted = 0
            var sparedFresh = 0
            var failed = 0
            var candidates = 0
            var bytes = 0L
            var sparedBytes = 0L
            for (file in files) {
                if (!file.isFile || !file.name.endsWith(".apk")) continue
                candidates++
                // A future mtime gives a negative age, so such a file is spared too.
                val age = nowMs - file.lastModified()
                val size = file.length()
                if (age < STALE_APK_AGE_MS) {
                    sparedFresh++
                    sparedBytes += size
                    continue
                }
                if (file.delete()) {
                    deleted++
                    bytes += size
                } else {
                    failed++
                }
            }
            return ApkReclaim(
                deleted = deleted,
                bytes = bytes,
                sparedFresh = sparedFresh,
                sparedBytes = sparedBytes,
                failed = failed,
                candidates = candidates,
                dirState = ApkDirState.OK
            )
        }
    }

    /**
     * What state the update directory was in when inspected.
     */
    enum class ApkDirState {
        /** Directory readable — the byte/count fields are real. */
        OK,
        /** `getExternalFilesDir(DIRECTORY_DOWNLOADS)` returned null — nowhere to look. */
        MISSING,
        /** Directory exists but could not be opened or listed. */
        UNREADABLE
    }

    /**
     * Outcome of one reclaim pass, telling a pass that freed space apart from one
     * that had no dir, saw no APK, or found files it could not delete.
     */
    data class ApkReclaim(
        val deleted: Int = 0,
        val bytes: Long = 0,
        val sparedFresh: Int = 0,
        val sparedBytes: Long = 0,
        val failed: Int = 0,
        /** APK files seen, spared ones included. */
        val candidates: Int = 0,
        val dirState: ApkDirState = ApkDirState.OK
    ) {
        /**
         * Compact form. An empty reclaim renders as `0/0 (0KB)`, which shows the
         * scan ran and saw nothing.
         */
        fun describe(): String = when (dirState) {
            ApkDirState.MISSING -> "no update dir"
            ApkDirState.UNREADABLE -> "dir unreadable"
            ApkDirState.OK -> buildString {
                append("$deleted/$candidates (${bytes / 1024}KB)")
                if (sparedFresh > 0) append(", ${sparedFresh} spared ${sparedBytes / 1024}KB")
                if (failed > 0) append(", $failed FAILED")
            }
        }
    }

    /**
     * What is parked in the update directory right now.
     */
    data class ParkedApks(
        val count: Int = 0,
        val bytes: Long = 0,
        val dirState: ApkDirState = ApkDirState.OK
    ) {
        /** Compact form — says WHY it is unknown, not just that it is. */
        fun describe(): String = when (dirState) {
            ApkDirState.OK -> "${bytes / 1024}KB in $count file(s)"
            ApkDirState.MISSING -> "unknown (no update dir)"
            ApkDirState.UNREADABLE -> "unknown (dir unreadable)"
        }
    }

    /**
     * SharedPreferences storing the in-flight DownloadManager id, so an update that
     * was queued just before the app process died can be found and cancelled on the
     * next start (see [removeOrphanedDownload]).
     */
    private val downloadPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(DOWNLOAD_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Download an update APK from [url]. Installing it is a separate step
     * ([handOffToInstaller]).
     */
    suspend fun download(
        url: String,
        onSnapshot: (DownloadSnapshot) -> Unit,
        cancelCause: () -> String
    ): OtaDownloadResult = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Starting update download from: $url")
            FileLogger.i(TAG, "OTA_DOWNLOAD_START: fetching update APK")

            // A download queued on the previous process whose completion receiver
            // died with that process would never finish and would sit in the
            // queue. Cancel it before queueing more work. Non-fatal.
            removeOrphanedDownload()

            // Fresh download starts clean — remove every old APK first so
            // insufficient storage doesn't cascade failures across updates.
            cleanupOldApks()

            val downloadResult = downloadApk(url, onSnapshot, cancelCause)

            val apkFile = downloadResult.file
            if (apkFile != null && apkFile.exists()) {
                Log.i(TAG, "APK downloaded successfully: ${apkFile.absolutePath} (${apkFile.length()} bytes)")
                FileLogger.i(TAG,
                    "OTA_DOWNLOAD_DONE: APK parked, ${apkFile.length() / 1024}KB" +
                        (if (downloadResult.pauses > 0) " after ${downloadResult.pauses} pause(s)" else "") +
                        " \u2014 it stays on disk until an install consumes it or the CRITICAL reclaim ages it out")
                downloadResult
            } else {
                FileLogger.e(TAG,
                    "OTA_DOWNLOAD_FAILED: ${downloadResult.detail}" +
                        (if (downloadResult.pauses > 0) " after ${downloadResult.pauses} pause(s)" else "") +
                        " \u2014 nothing was parked")
                // A file that is not on disk is no result.
                downloadResult.copy(file = null)
            }
        } catch (e: CancellationException) {
            // Let cancellation propagate so the coroutine ends cancelled, not failed.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Update download failed", e)
            FileLogger.e(TAG, "OTA update failed", e)
            OtaDownloadResult(file = null, detail = "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Queue the APK with DownloadManager and suspend until it finishes, fails,
     * stalls, vanishes or the caller cancels.
     */
    private suspend fun downloadApk(
        url: String,
        onSnapshot: (DownloadSnapshot) -> Unit,
        cancelCause: () -> String
    ): OtaDownloadResult = suspendCancellableCoroutine { continuation ->
        val finished = AtomicBoolean(false)
        val pauseCount = AtomicInteger(0)
        val lastBytesSeen = AtomicLong(-1L)
        var receiverRef: BroadcastReceiver? = null
        var queuedId = -1L

        // Completes the download exactly once, whichever path gets there first.
        fun finish(file: File?, detail: String, reason: Int? = null) {
            if (!finished.compareAndSet(false, true)) return
            try {
                val receiver = receiverRef
                if (receiver != null) {
                    context.unregisterReceiver(receiver)
                }
            } catch (e: Exception) {
                // Already unregistered.
            }
            forgetDownloadId(queuedId)
            if (continuation.isActive) {
                continuation.resume(OtaDownloadResult(file, detail, pauseCount.get(), reason))
            }
        }

        try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IllegalStateException("getExternalFilesDir(DOWNLOADS) is null \u2014 no place DownloadManager can write")
            val destinationFile = File(dir, "$APK_FILE_PREFIX${System.currentTimeMillis()}.apk")

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle("Atlas POS \u2014 nova verzija")
                setDescription("Preuzimanje nove verzije\u2026")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                setDestinationUri(Uri.fromFile(destinationFile))
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                if (url.contains("s3") || url.contains("amazonaws")) {
                    addRequestHeader("Accept", "*/*")
                }
            }
            val downloadId = downloadManager.enqueue(request)
            queuedId = downloadId
            rememberDownloadId(downloadId)
            Log.i(TAG, "Download started with ID: $downloadId")

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    if (id != downloadId) return
                    val cursor = try {
                        downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not query finished download: ${e.message}")
                        return
                    }
                    try {
                        if (cursor.moveToFirst()) {
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    Log.i(TAG, "Download completed successfully")
                                    finish(destinationFile, "ok")
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    val why = describeDownloadFailure(status, reason)
                                    Log.e(TAG, "Download failed: $why")
                                    finish(null, why, reason)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not read finished download: ${e.message}")
                    } finally {
                        cursor.close()
                    }
                }
            }
            receiverRef = receiver
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }

            // Poll progress: report snapshots, count pauses, and cancel on a stall
            // or a vanished row, which the completion broadcast never reports.
            Thread {
                var lastProgressAt = System.nanoTime()
                var lastBytes = -1L
                var lastLoggedPauseReason = Int.MIN_VALUE
                var lastStatus = Int.MIN_VALUE
                while (!finished.get() && continuation.isActive) {
                    try {
                        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                        if (!cursor.moveToFirst()) {
                            cursor.close()
                            if (!finished.get()) {
                                FileLogger.e(TAG,
                                    "OTA_DOWNLOAD_VANISHED: DownloadManager has no row for id=$downloadId" +
                                        " \u2014 cancelling")
                                finish(null, "download row disappeared")
                            }
                        } else {
                            val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            val bytes = if (bytesIdx >= 0) cursor.getLong(bytesIdx) else 0L
                            val total = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L
                            val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else DownloadManager.STATUS_PENDING
                            val reason = if (reasonIdx >= 0) cursor.getInt(reasonIdx) else 0
                            cursor.close()
                            Log.d(TAG, "Download progress: $bytes / $total (status: $status)")

                            if (!finished.get()) {
                                try {
                                    onSnapshot(DownloadSnapshot(status, reason, bytes, total))
                                } catch (e: Exception) {
                                    Log.w(TAG, "Download state listener failed: ${e.message}")
                                }
                            }
                            if (bytes != lastBytes) {
                                lastProgressAt = System.nanoTime()
                                lastBytes = bytes
                            }
                            if (status == DownloadManager.STATUS_PAUSED && lastStatus != DownloadManager.STATUS_PAUSED) {
                                pauseCount.incrementAndGet()
                            }
                            lastStatus = status
                            lastBytesSeen.set(bytes)
                            if (status == DownloadManager.STATUS_PAUSED && reason != lastLoggedPauseReason) {
                                lastLoggedPauseReason = reason
                                FileLogger.w(TAG,
                                    "OTA_DOWNLOAD_PAUSED ${describeDownloadFailure(status, reason)} \u2014 " +
                                        "${bytes / 1024}KB of ${total / 1024}KB so far; " +
                                        "giving up after 10min without progress")
                            }
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> finish(destinationFile, "ok")
                                DownloadManager.STATUS_FAILED ->
                                    finish(null, describeDownloadFailure(status, reason), reason)
                            }
                            val silentMs = (System.nanoTime() - lastProgressAt) / 1_000_000
                            if (!finished.get() && silentMs >= DOWNLOAD_STALL_TIMEOUT_MS) {
                                val detail = "stalled: no bytes for ${silentMs / 60000}min at " +
                                    "${bytes / 1024}KB of ${total / 1024}KB " +
                                    "(${describeDownloadFailure(status, reason)})"
                                FileLogger.e(TAG,
                                    "OTA_DOWNLOAD_STALLED $detail \u2014 cancelling; the heartbeat re-offers the update")
                                try {
                                    downloadManager.remove(downloadId)
                                } catch (e: Exception) {
                                    Log.w(TAG, "Could not remove stalled download: ${e.message}")
                                }
                                finish(null, detail)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error checking download progress", e)
                    }
                    Thread.sleep(300L)
                }
            }.start()

            continuation.invokeOnCancellation {
                finished.set(true)
                val seen = lastBytesSeen.get()
                FileLogger.w(TAG,
                    "OTA_DOWNLOAD_CANCELLED (${cancelCause()}) at " +
                        "${if (seen < 0L) "unknown" else "${seen / 1024}KB"} after ${pauseCount.get()}" +
                        " pause(s) \u2014 the partial is discarded")
                try {
                    downloadManager.remove(downloadId)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not remove cancelled download: ${e.message}")
                }
                forgetDownloadId(downloadId)
                try {
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    // Already unregistered.
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download error", e)
            FileLogger.e(TAG, "OTA download error", e)
            finish(null, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * The install step: starts the package installer on [apkFile].
     *
     * Returns whether the APK actually reached the installer. The handoff is
     * recorded to [OtaInstallWatch] only after the installer was started.
     */
    fun handOffToInstaller(
        host: Context,
        apkFile: File,
        expectedVersion: String,
        expectedVersionCode: Int
    ): Boolean {
        Log.i(TAG, "Installing APK: ${apkFile.absolutePath}")
        return try {
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // FLAG_ACTIVITY_NEW_TASK only when the host is not an Activity.
                flags = (if (host is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK) or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            Log.i(TAG, "Starting install activity with URI: $apkUri")
            FileLogger.i(TAG,
                "OTA_INSTALL_HANDOFF: APK handed to the package installer \u2014 it must not be " +
                    "reclaimed while this is in flight")
            host.startActivity(intent)
            // Only after the handoff actually happened — a recorded attempt that never
            // launched would read as an outstanding update forever.
            OtaInstallWatch.recordHandoff(context, expectedVersion, expectedVersionCode)
            true
        } catch (e: Exception) {
            FileLogger.e(TAG,
                "OTA_INSTALL_HANDOFF_FAILED: the installer could not be started \u2014 " +
                    "${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * Remember the in-flight DownloadManager id (async — written in the background).
     */
    private fun rememberDownloadId(downloadId: Long) {
        try {
            downloadPrefs.edit().putLong(KEY_DOWNLOAD_ID, downloadId).apply()
        } catch (e: Exception) {
            // Non-fatal — a missed id just means there is nothing to recover
            // after a kill.
        }
    }

    /**
     * Forget the in-flight download id, but ONLY if it is still the one on record,
     * so a late finish of an older download cannot erase a newer one's record.
     */
    private fun forgetDownloadId(downloadId: Long) {
        try {
            if (downloadId < 0) return
            if (downloadPrefs.getLong(KEY_DOWNLOAD_ID, -1L) != downloadId) return
            downloadPrefs.edit().remove(KEY_DOWNLOAD_ID).apply()
        } catch (e: Exception) {
            // Non-fatal.
        }
    }

    /**
     * Cancel a download that survived a process kill and is still known to
     * DownloadManager. After a restart no completion receiver is registered, so
     * such a download would never be reconciled and would accumulate.
     */
    private fun removeOrphanedDownload() {
        val downloadId = try {
            downloadPrefs.getLong(KEY_DOWNLOAD_ID, -1L)
        } catch (e: Exception) {
            -1L
        }
        if (downloadId < 0L) return
        // The id is forgotten whatever happens, so a failing check is not retried
        // on every launch.
        try {
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val status = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                .use { cursor ->
                    if (cursor.moveToFirst())
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    else null
                }
            if (status == null) return

            downloadManager.remove(downloadId)
            FileLogger.w(TAG,
                "OTA_ORPHAN_REMOVED id=$downloadId status=$status \u2014 queued before the app restarted, " +
                    "never read")
        } catch (e: Exception) {
            FileLogger.w(TAG, "OTA_ORPHAN_CHECK failed (non-fatal): ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            forgetDownloadId(downloadId)
        }
    }

    /**
     * Delete every previously downloaded OTA APK from app-specific storage.
     * Each new download starts from a clean slate so in-flight storage problems
     * don't cascade across worker retries. Deletions and failures are counted and
     * logged.
     */
    private fun cleanupOldApks() {
        try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (dir == null) {
                FileLogger.w(TAG,
                    "APK_PREDOWNLOAD_CLEANUP_NO_DIR: getExternalFilesDir(DOWNLOADS) is null" +
                        " \u2014 cannot clear space before downloading")
                return
            }
            val files = dir.listFiles()
            if (files == null) {
                FileLogger.w(TAG,
                    "APK_PREDOWNLOAD_CLEANUP_UNREADABLE: cannot list ${dir.absolutePath}" +
                        " \u2014 a parked APK may survive into this download")
                return
            }

            var deleted = 0
            var failed = 0
            var bytesFreed = 0L
            files.forEach { file ->
                if (file.isFile && file.name.endsWith(".apk")) {
                    val size = file.length()
                    if (file.delete()) {
                        deleted++
                        bytesFreed += size
                        Log.d(TAG, "Deleted old APK: ${file.name}")
                    } else {
                        failed++
                    }
                }
            }
            if (deleted > 0 || failed > 0) {
                FileLogger.i(TAG,
                    "APK_PREDOWNLOAD_CLEANUP: deleted $deleted old APK(s) (${bytesFreed / 1024}KB)" +
                        if (failed > 0) ", $failed could not be deleted" +
                            " \u2014 the new download starts with less room than expected" else "")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error cleaning up old APKs", e)
            FileLogger.w(TAG, "APK_PREDOWNLOAD_CLEANUP_FAILED (non-fatal): ${e.message}")
        }
    }

    /**
     * Get current app version
     */
    fun getCurrentVersion(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Get current version code
     */
    fun getCurrentVersionCode(): Long {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            0L
        }
    }
}
