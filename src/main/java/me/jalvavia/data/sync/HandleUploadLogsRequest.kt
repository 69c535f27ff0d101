/*
 * Handles an MQTT log-upload request: it records the request, uploads the selected log files and
 * publishes a logsUploaded event with either the upload details or an error.
 */
package me.jalvavia.data.sync

import android.util.Log
import me.jalvavia.util.log.FileLogger

internal suspend fun handleUploadLogsRequest(payload: Map<String, Any?>?, diagnostics: MqttDiagnostics) {
    // Allow optional "files" array in payload to filter log files
    @Suppress("UNCHECKED_CAST")
    val files = (payload?.get("files") as? List<String>)?.takeIf { it.isNotEmpty() }
    // A missing, non-list or empty "files" entry leaves files null, which is logged as ALL.
    val logMsg = "Upload logs requested (MQTT): files=${files ?: "ALL"}"
    Log.i("MqttDiagnostics", logMsg)
    FileLogger.i("MqttDiagnostics", logMsg)
    val result = DeviceLogUploader.upload(files, null)
    if (result.success) {
        // Null URL and filename become empty strings, and a null file list becomes an empty list.
        diagnostics.publishEvent("logsUploaded", mapOf(
            "success" to true,
            "publicUrl" to (result.publicUrl ?: ""),
            "sizeKB" to (result.sizeBytes / 1024),
            "filename" to (result.filename ?: ""),
            "files" to (result.filesIncluded ?: emptyList<String>())
        ))
    } else {
        // With no error message, the event reports "unknown".
        diagnostics.publishEvent("logsUploaded", mapOf(
            "success" to false,
            "error" to (result.error ?: "unknown")
        ))
    }
}
