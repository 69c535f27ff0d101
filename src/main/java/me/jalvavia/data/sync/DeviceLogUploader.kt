/*
 * Zips log files and posts them as a multipart "file" upload on the IO dispatcher, reporting every
 * outcome through Result rather than throwing. Zipped bytes and an API key must both exist before
 * any network call. Either missing returns a failure at once. Success needs both an HTTP success
 * code and a non-null data payload.
 */
package me.jalvavia.data.sync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

object DeviceLogUploader {

    private const val TAG = "DeviceLogUploader"

    /**
     * Failures fill only success and error; successes fill every field except error.
     */
    data class Result(
        val success: Boolean,
        val publicUrl: String? = null,
        val sizeBytes: Int = 0,
        val filename: String? = null,
        val filesIncluded: List<String>? = null,
        val error: String? = null
    )

    suspend fun upload(
        files: List<String>?,
        requestId: String? = null
    ): Result = withContext(Dispatchers.IO) {
        try {
            val zipBytes = FileLogger.zipLogFiles(files)
                ?: return@withContext Result(success = false, error = "No log files found to upload")

            val app = JalvaViaApplication.instance
            val apiKey = app.secureKeyStore.getApiKey()
                ?: return@withContext Result(success = false, error = "No API key available")

            // Locale.US keeps the name's digits Western whatever the device locale.
            val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val filename = "logs-$ts.zip"
            val body = zipBytes.toRequestBody("application/zip".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", filename, body)

            val api = app.apiClient.terminalService
            val resp = api.uploadLogs(apiKey, part, requestId)
            val payload = resp.body()?.data

            if (resp.isSuccessful && payload != null) {
                // Size is shown in whole KB by integer division, so 1500 bytes logs as 1 KB.
                FileLogger.i(TAG, "Logs uploaded: ${payload.publicUrl} (${zipBytes.size / 1024} KB)${requestId?.let { " requestId=$it" } ?: ""}")
                Result(
                    success = true,
                    publicUrl = payload.publicUrl,
                    sizeBytes = zipBytes.size,
                    filename = filename,
                    filesIncluded = files ?: FileLogger.listLogFiles().map { it.name }
                )
            } else {
                val err = "HTTP ${resp.code()}: ${resp.message()}"
                FileLogger.e(TAG, "Log upload failed: $err")
                Result(success = false, error = err)
            }
        } catch (e: Exception) {
            // Network and zipping exceptions land here; a null message becomes "unknown".
            FileLogger.e(TAG, "Log upload failed", e)
            Result(success = false, error = e.message ?: "unknown")
        }
    }
}
