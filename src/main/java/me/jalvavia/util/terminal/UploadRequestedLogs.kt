package me.jalvavia.util.terminal

import android.content.SharedPreferences
import me.jalvavia.data.model.terminal.PendingLogUpload
import me.jalvavia.data.sync.DeviceLogUploader
import me.jalvavia.util.log.FileLogger

/**
 * Uploads the log files listed in a log request received via heartbeat. On success the request
 * is marked done in [prefs]; on failure it stays pending. Either way the active request id is
 * cleared afterwards.
 */
internal suspend fun uploadRequestedLogs(
    pending: PendingLogUpload,
    reqId: String,
    prefs: SharedPreferences,
    nextAttempts: Int,
    manager: TerminalManager,
) {
    val result = DeviceLogUploader.upload(pending.files, reqId)
    if (result.success) {
        // Only a successful upload sets "done"; a failure leaves the flag as it was.
        prefs.edit().putBoolean("done", true).apply()
        // Integer division truncates, so 1535 bytes log as 1 KB.
        FileLogger.i(
            "TerminalManager",
            "LOG_UPLOAD via heartbeat: requestId=$reqId action=success " +
                "(${result.sizeBytes / 1024} KB)",
        )
    } else {
        FileLogger.w(
            "TerminalManager",
            "LOG_UPLOAD via heartbeat: requestId=$reqId attempt=$nextAttempts " +
                "action=fail err=${result.error}",
        )
    }
    // Cleared on success and on failure; if upload throws, the id stays set.
    manager.activeLogUploadRequestId = null
}
