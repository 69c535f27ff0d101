package me.jalvavia.util.log

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File-based logger that persists logs to internal storage.
 * Writes to rotating log files.
 * 
 * Usage:
 * ```
 * FileLogger.init(context)
 * FileLogger.d("TAG", "debug message")
 * FileLogger.i("TAG", "info message")
 * FileLogger.w("TAG", "warning")
 * FileLogger.e("TAG", "error message")
 * ```
 */
object FileLogger {
    private const val TAG = "FileLogger"
    /**
     * Rotation is checked before each append and fires only once the file is larger than 2,097,152
     * bytes, so app.log can end one line past this limit.
     */
    private const val MAX_FILE_SIZE = 2L * 1024 * 1024 // 2MB per file
    /**
     * Names are app.log plus app.log.1 through app.log.4. At roughly 2 MiB each, the directory
     * holds about 10 MiB at most.
     */
    private const val MAX_FILES = 5 // Current file plus 4 rotated files
    private const val LOG_FILENAME = "app.log"
    
    private var logDir: File? = null
    /**
     * SimpleDateFormat is not thread-safe. It is only used from log and from rotate, which log
     * calls while holding the object lock.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // Build-context banner line, re-emitted after every rotation so any
    // window of retained logs remains self-identifying.
    @Volatile
    private var buildBanner: String? = null

    /**
     * Record the one-line build-context banner. Rotation re-writes it.
     */
    fun setBuildBanner(line: String) {
        buildBanner = line
    }

    // --- Write-health bookkeeping ---------------------------------------
    //
    // Write failures are counted and surfaced through [health].
    @Volatile private var consecutiveFailures = 0
    @Volatile private var totalFailures = 0L
    @Volatile private var lastErrorClass: String? = null
    @Volatile private var lastWriteOkNanos = 0L

    /**
     * Initialize the file logger. Call once at application startup.
     */
    fun init(context: Context) {
        val dir = File(context.filesDir, "logs")
        dir.mkdirs()
        logDir = dir
        Log.i(TAG, "File logger initialized: ${dir.absolutePath}")
    }

    /** Test-only: retarget at a temp dir and clear health counters. */
    internal fun setLogDirForTest(dir: File) {
        logDir = dir
        lastWriteOkNanos = 0L
        consecutiveFailures = 0
        totalFailures = 0L
        lastErrorClass = null
    }
    
    /**
     * Serializes rotation with appends. It shares its lock with trimRotatedLogs, so a trim can't
     * run mid-rotation.
     */
    @Synchronized
    fun log(level: Char, tag: String, message: String) {
        // Fail-soft but CAUGHT: a throw inside logging must not propagate
        // into the caller, but it must never be silent either.
        val dir = logDir
        // Before init or setLogDirForTest, messages are dropped and not counted as failures.
        if (dir == null) return
        try {
            val file = File(dir, LOG_FILENAME)

            // Rotate if needed
            if (file.exists() && file.length() > MAX_FILE_SIZE) {
                // Rotating first means this line lands in the fresh file, after the build banner.
                rotate(dir)
            }

            val timestamp = dateFormat.format(Date())
            val line = "$timestamp [$level/$tag] $message\n"

            file.appendText(line)
            // Uses a monotonic clock, so secondsSinceLastWrite ignores wall-clock changes. 0 is
            // reserved to mean no successful write yet.
            lastWriteOkNanos = System.nanoTime()
            consecutiveFailures = 0
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log file: ${e.message}")
            // Reset only by a successful append, so one good write turns writable back to true.
            consecutiveFailures++
            totalFailures++
            lastErrorClass = e.javaClass.simpleName
            // Self-heal: re-create a deleted logs/ dir so the next write has
            // a chance.
            runCatching { dir.mkdirs() }
        }
    }

    /**
     * Write-health snapshot.
     * `writable=false` with a non-zero `consecutiveFailures` means the most
     * recent file writes failed.
     */
    fun health(): Map<String, Any> = try {
        // writable is true before any write as long as a directory is set; it reflects only
        // failures seen so far.
        val dir = logDir
        // sizeKB truncates, so 1,536 bytes gives 1. A missing app.log gives 0 because length()
        // returns 0; -1 only means no directory or an exception.
        val lastOk = lastWriteOkNanos
        mapOf(
            "writable" to (dir != null && consecutiveFailures == 0),
            "dirPresent" to (dir?.exists() ?: false),
            "consecutiveFailures" to consecutiveFailures,
            "totalFailures" to totalFailures,
            "lastErrorClass" to (lastErrorClass ?: ""),
            "secondsSinceLastWrite" to
                if (lastOk == 0L) -1L
                else (System.nanoTime() - lastOk) / 1_000_000_000L,
            "sizeKB" to
                (dir?.let { runCatching { File(it, LOG_FILENAME).length() / 1024 }.getOrDefault(-1L) }
                    ?: -1L)
        )
    } catch (t: Throwable) {
        // Never let the health read throw into the caller.
        mapOf("writable" to false, "lastErrorClass" to "health-probe-failed")
    }

    /** Rotate log files: app.log -> app.log.1 -> app.log.2 -> ... */
    private fun rotate(dir: File) {
        // Delete oldest
        File(dir, "$LOG_FILENAME.${MAX_FILES - 1}").delete()

        // Shift existing
        for (i in MAX_FILES - 2 downTo 1) {
            // Runs from the highest index down (.3→.4, .2→.3, .1→.2), so each rename target has
            // already been vacated. renameTo failures are ignored.
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists()) {
                f.renameTo(File(dir, "$LOG_FILENAME.${i + 1}"))
            }
        }

        // Rename current to .1
        File(dir, LOG_FILENAME).renameTo(File(dir, "$LOG_FILENAME.1"))

        // The fresh file starts with the build banner so every retained window
        // is self-identifying.
        buildBanner?.let { banner ->
            try {
                // A failure here is swallowed and not counted in health.
                File(dir, LOG_FILENAME).appendText(
                    "${dateFormat.format(Date())} [I/FileLogger] $banner (repeated after log rotation)\n"
                )
            } catch (_: Exception) { /* best effort */ }
        }
    }
    
    fun d(tag: String, msg: String) = log('D', tag, msg)
    fun i(tag: String, msg: String) = log('I', tag, msg)
    fun w(tag: String, msg: String) = log('W', tag, msg)
    fun e(tag: String, msg: String) = log('E', tag, msg)
    /**
     * The stack trace spans several lines, and readLastLines counts each of them separately.
     */
    fun e(tag: String, msg: String, t: Throwable) = log('E', tag, "$msg: ${t.stackTraceToString()}")
    
    /**
     * Read the last N lines from the log file(s).
     * @return List of log lines, newest last.
     */
    fun readLastLines(count: Int = 200): List<String> {
        // count must be non-negative, because takeLast throws IllegalArgumentException for a
        // negative value.
        val dir = logDir ?: return emptyList()
        val result = mutableListOf<String>()

        // Start with the current log file
        val current = File(dir, LOG_FILENAME)
        if (current.exists()) {
            result.addAll(current.readLines())
        }

        // Prepend rotated files, newest first, until enough lines are collected
        var i = 1
        // Older files go in front, so lines stay oldest-first. With count=200, 50 lines in app.log
        // and 1,000 in app.log.1, the loop stops after .1 and keeps the last 150 lines of .1 plus
        // all 50 current ones.
        while (result.size < count && i < MAX_FILES) {
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists()) {
                result.addAll(0, f.readLines())
            }
            i++
        }

        // Return last N lines
        return result.takeLast(count)
    }

    /**
     * Get the number of log files currently stored.
     */
    fun getLogFileCount(): Int {
        val dir = logDir ?: return 0
        var count = 0
        if (File(dir, LOG_FILENAME).exists()) count++
        for (i in 1 until MAX_FILES) {
            if (File(dir, "$LOG_FILENAME.$i").exists()) count++
        }
        return count
    }

    /** Information about a log file. */
    data class LogFileInfo(
        val name: String,
        val sizeBytes: Long,
        val lastModifiedMs: Long
    )

    /**
     * List all log files with their sizes.
     */
    fun listLogFiles(): List<LogFileInfo> {
        val dir = logDir ?: return emptyList()
        val result = mutableListOf<LogFileInfo>()

        val current = File(dir, LOG_FILENAME)
        if (current.exists()) {
            result.add(LogFileInfo(current.name, current.length(), current.lastModified()))
        }

        for (i in 1 until MAX_FILES) {
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists()) {
                result.add(LogFileInfo(f.name, f.length(), f.lastModified()))
            }
        }

        return result
    }

    /**
     * Zip all log files and return as byte array.
     * @param filenames Optional list of specific files to include. If null, includes all.
     * @return Zip file contents as byte array, or null if no files.
     */
    fun zipLogFiles(filenames: List<String>? = null): ByteArray? {
        val dir = logDir ?: return null
        val filesToZip = mutableListOf<File>()

        // Names are matched exactly against app.log and app.log.1 to .4, and anything else is
        // ignored. An empty list selects nothing and yields null.
        val filterSet = filenames?.toSet()

        val current = File(dir, LOG_FILENAME)
        if (current.exists() && (filterSet == null || LOG_FILENAME in filterSet)) {
            filesToZip.add(current)
        }

        for (i in 1 until MAX_FILES) {
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists() && (filterSet == null || f.name in filterSet)) {
                filesToZip.add(f)
            }
        }

        if (filesToZip.isEmpty()) return null

        return try {
            // The whole archive is built in memory.
            val baos = ByteArrayOutputStream()
            ZipOutputStream(baos).use { zos ->
                for (file in filesToZip) {
                    val entry = ZipEntry(file.name)
                    zos.putNextEntry(entry)
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
            // Read only after use has closed the stream, which writes the zip's central directory.
            // Bytes taken earlier would not form a readable archive.
            baos.toByteArray()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to zip log files: ${e.message}")
            null
        }
    }

    /**
     * Get total size of all log files in bytes.
     */
    fun getTotalSizeBytes(): Long {
        val dir = logDir ?: return 0
        var total = 0L

        val current = File(dir, LOG_FILENAME)
        if (current.exists()) total += current.length()

        for (i in 1 until MAX_FILES) {
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists()) total += f.length()
        }

        return total
    }

    /**
     * Deletes the ROTATED logs only; the current `app.log` stays put.
     * Returns (filesDeleted, bytesFreed).
     */
    @Synchronized
    fun trimRotatedLogs(): Pair<Int, Long> {
        val dir = logDir ?: return 0 to 0L
        var files = 0
        var bytes = 0L
        for (i in 1 until MAX_FILES) {
            val f = File(dir, "$LOG_FILENAME.$i")
            if (f.exists()) {
                // Size is taken before deleting, because length() of a deleted file reads 0. Bytes
                // count only when delete succeeds.
                val size = f.length()
                if (f.delete()) {
                    files++
                    bytes += size
                }
            }
        }
        return files to bytes
    }
}
