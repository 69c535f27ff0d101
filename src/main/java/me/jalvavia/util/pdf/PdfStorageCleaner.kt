package me.jalvavia.util.pdf

import android.content.Context
import me.jalvavia.util.log.FileLogger
import java.io.File

/**
 * Startup PDF Storage Cleanup — non-fatal disk reclaim.
 *
 * App-internal storage (`context.filesDir`) holds two classes of PDF artifact with
 * different lifetime rules:
 *
 * - `report_*.pdf`  — always deleted at startup.
 * - `invoice_*.pdf` — kept for a grace window ([INVOICE_RETENTION_MS]), then reclaimed.
 *
 * Single [File.listFiles] pass, name + age gated, every failure swallowed. Never
 * touches the filesystem outside `context.filesDir`.
 */
object PdfStorageCleaner {

    private const val TAG = "PdfStorageCleaner"

    /** Invoice PDFs newer than this are left alone. */
    private const val INVOICE_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L // 7 days

    /**
     * Startup sweep. Deletes every `report_*.pdf` unconditionally and every
     * `invoice_*.pdf` older than the grace window. Non-fatal on all failures.
     */
    fun cleanupOnStartup(context: Context) {
        try {
            // A null directory or listing means there is nothing to scan; this returns without
            // logging.
            val dir = context.filesDir ?: return
            val files = dir.listFiles() ?: return
            // Read once so every file is judged against the same instant. The window is
            // 604,800,000 ms.
            val now = System.currentTimeMillis()
            var freedBytes = 0L
            var deleted = 0
            for (file in files) {
                // Directories are skipped, so files inside subdirectories are never touched.
                if (!file.isFile) continue
                val name = file.name
                val isReport = name.startsWith("report_") && name.endsWith(".pdf")
                val isInvoice = name.startsWith("invoice_") && name.endsWith(".pdf")
                val shouldDelete = when {
                    isReport -> true
                    // The age must strictly exceed the window. A future timestamp gives a negative
                    // age and the file is kept, while lastModified() of 0 makes it look ancient.
                    isInvoice -> now - file.lastModified() > INVOICE_RETENTION_MS
                    else -> false
                }
                if (!shouldDelete) continue
                // Size is read before deleting and counted only when delete() succeeds.
                val size = file.length()
                if (file.delete()) {
                    freedBytes += size
                    deleted++
                }
            }
            if (deleted > 0) {
                // Integer division: 1,500 bytes logs as 1KB.
                val freedKb = freedBytes / 1024
                FileLogger.i(TAG, "Startup PDF cleanup: deleted $deleted file(s), freed ${freedKb}KB")
            }
        } catch (e: Exception) {
            // Non-fatal: stale PDFs must never block or crash startup
            FileLogger.w(TAG, "Startup PDF cleanup failed (non-fatal): ${e.message}")
        }
    }

    /**
     * Best-effort delete of a single file. Swallows every failure.
     */
    fun deleteQuietly(file: File?) {
        try {
            // The delete() result is discarded, so callers learn no outcome.
            if (file != null && file.exists()) file.delete()
        } catch (_: Exception) {
            // Non-fatal
        }
    }
    /**
     * Delete every `report_*` and `invoice_*` PDF in filesDir regardless of age,
     * returning (count, bytes freed). Non-fatal; swallows every failure.
     */
    fun reclaimAllPdfs(context: Context): Pair<Int, Long> {
        return try {
            val dir = context.filesDir ?: return 0 to 0L
            val files = dir.listFiles() ?: return 0 to 0L
            var count = 0
            var freedBytes = 0L
            for (file in files) {
                if (!file.isFile) continue
                val name = file.name
                // There is no age check here, unlike cleanupOnStartup, so recent invoices go too.
                val isPdf = (name.startsWith("report_") || name.startsWith("invoice_")) &&
                    name.endsWith(".pdf")
                if (!isPdf) continue
                val size = file.length()
                if (file.delete()) {
                    count++
                    freedBytes += size
                }
            }
            count to freedBytes
        } catch (e: Exception) {
            FileLogger.w(TAG, "reclaimAllPdfs failed (non-fatal): ${e.message}")
            // Files deleted before the throw are not reflected; the result is (0, 0).
            0 to 0L
        }
    }

}
