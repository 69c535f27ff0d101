package me.jalvavia.util.storage

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings

import com.bugsnag.android.Bugsnag

import me.jalvavia.util.log.FileLogger

/**
 * Storage relief in two independent tiers:
 *
 * 1. **Automatic, in-process** ([requestSystemCacheTrim]): `StorageManager.allocateBytes`
 *    asks the system to reclaim cached data. The before/after free-space delta measures
 *    what actually came back.
 * 2. **Operator-driven** ([openSystemStorageManager]): opens a system storage screen so the
 *    operator can free space by hand, escalating to a different screen when the previous
 *    attempt freed too little.
 *
 * Every attempt and fallback is logged; failures are reported and never thrown, so the
 * worst case is that relief does nothing.
 */
object StorageRelief {

    /** One attempted trim's measurable outcome. */
    data class Result(val freedBytes: Long, val available: Boolean, val detail: String)

    // ~300 MB requested from the system cache trim. The system may grant less (it reclaims
    // whatever it can), never more.
    private const val TARGET_FREE_BYTES = 300L * 1024 * 1024

    // Free space must have grown by more than this since the previous manual attempt;
    // otherwise the next attempt escalates.
    private const val MEANINGFUL_GAIN_BYTES = 50L * 1024 * 1024

    /** Free-bytes reading from the previous manual-relief attempt — the escalation
     *  signal. Process-lifetime state. */
    @Volatile
    private var lastAttemptFreeBytes: Long? = null

    /**
     * Try to reclaim [TARGET_FREE_BYTES] from cached data system-wide. Skips (with
     * telemetry) below API 26; any failure is logged, reported and returned as an
     * unavailable result.
     */
    fun requestSystemCacheTrim(context: Context): Result {
        // allocateBytes and getAllocatableBytes exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            FileLogger.i(TAG, "STORAGE_RELIEF_AUTO skipped: API ${Build.VERSION.SDK_INT} < 26, allocateBytes unavailable on this device")
            return Result(freedBytes = 0L, available = false, detail = "api<26")
        }
        return try {
            // Measured on the volume holding filesDir, the same volume whose UUID is trimmed.
            val before = StatFs(context.filesDir.absolutePath).availableBytes
            val sm = context.getSystemService(StorageManager::class.java)
                ?: return Result(freedBytes = 0L, available = false, detail = "no StorageManager")
            // getUuidForPath throws IOException for a path it cannot map; the catch below turns
            // that into an unavailable result.
            val uuid = sm.getUuidForPath(context.filesDir)
            val reclaimable = sm.getAllocatableBytes(uuid)
            // reclaimable counts free space plus clearable cache; at 0 there is nothing to ask
            // for, so the call is skipped.
            if (reclaimable > 0) {
                // allocateBytes throws if it can't allocate the whole request, so clamp to what
                // the filesystem says it can hand back. The delta below measures what actually
                // came back.
                sm.allocateBytes(uuid, minOf(TARGET_FREE_BYTES, reclaimable))
            }
            // The system clears cache only until the requested bytes are free, so with 300 MB or
            // more already free, freed can be 0.
            val after = StatFs(context.filesDir.absolutePath).availableBytes
            // Other writers can shrink free space during the call. For example, 900 MB before and
            // 880 MB after reads as 0 freed, never negative.
            val freed = (after - before).coerceAtLeast(0L)
            FileLogger.i(TAG, "STORAGE_RELIEF_AUTO allocatable=${reclaimable / 1048576}MB freed=${freed / 1048576}MB (${before / 1048576}MB -> ${after / 1048576}MB free)")
            Result(freedBytes = freed, available = true, detail = "allocatable=${reclaimable / 1048576}MB")
        } catch (e: Exception) {
            // Non-fatal: log, report and return an unavailable result.
            FileLogger.w(TAG, "STORAGE_RELIEF_AUTO failed (non-fatal): ${e.javaClass.simpleName}: ${e.message}")
            report("auto-trim-failed", e)
            Result(freedBytes = 0L, available = false, detail = e.javaClass.simpleName)
        }
    }

    /**
     * True when free space grew over [previousFreeBytes] by no more than
     * [MEANINGFUL_GAIN_BYTES]: the previous attempt bought nothing meaningful. A null
     * previous reading (first attempt) and an unavailable current reading (negative) both
     * read false.
     */
    internal fun shouldEscalate(previousFreeBytes: Long?, currentFreeBytes: Long): Boolean =
        previousFreeBytes != null && currentFreeBytes >= 0 &&
            currentFreeBytes <= previousFreeBytes + MEANINGFUL_GAIN_BYTES

    /**
     * Open a system storage screen so the operator can clear space by hand. Returns the
     * action that opened, or null if none resolved.
     *
     * Normal order: MANAGE_STORAGE, INTERNAL_STORAGE_SETTINGS, SETTINGS. When the previous
     * attempt freed too little, INTERNAL_STORAGE_SETTINGS is tried first and MANAGE_STORAGE
     * second; SETTINGS stays the last fallback.
     */
    fun openSystemStorageManager(context: Context): String? {
        // Measure before opening so the next tap can tell whether this open bought anything.
        // -1 = the measurement failed: we neither escalate on it nor overwrite a good prior
        // reading with it.
        val freeBytes = try {
            StatFs(context.filesDir.absolutePath).availableBytes
        } catch (e: Exception) {
            FileLogger.w(TAG, "STORAGE_RELIEF_MANUAL could not measure free space (non-fatal): ${e.javaClass.simpleName}")
            -1L
        }
        // This is decided against the previous reading before that reading is replaced. For
        // example, 1000 MB then 1030 MB is a 30 MB gain, within 50 MB, so this attempt escalates.
        val escalate = shouldEscalate(lastAttemptFreeBytes, freeBytes)
        if (escalate) {
            // lastAttemptFreeBytes is non-null whenever escalate is true; the 0 fallback only
            // satisfies the nullable type.
            FileLogger.i(TAG, "STORAGE_RELIEF_ESCALATE previous attempt freed nothing (${(lastAttemptFreeBytes ?: 0L) / 1048576}MB -> ${freeBytes / 1048576}MB free) — opening full storage settings instead of the deletion helper")
        }
        // A failed reading (-1) leaves the last good one in place for the next comparison.
        if (freeBytes >= 0) lastAttemptFreeBytes = freeBytes
        // Escalation puts the storage-settings screen first; MANAGE_STORAGE stays in the list.
        val order = if (escalate) {
            listOf(
                Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                StorageManager.ACTION_MANAGE_STORAGE,
                Settings.ACTION_SETTINGS,
            )
        } else {
            listOf(
                StorageManager.ACTION_MANAGE_STORAGE,
                Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                Settings.ACTION_SETTINGS,
            )
        }
        for (action in order) {
            try {
                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application context.
                val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // An unresolved action is skipped without logging; a start that still throws is
                // logged and the next action is tried.
                if (intent.resolveActivity(context.packageManager) == null) continue
                context.startActivity(intent)
                FileLogger.i(TAG, "STORAGE_RELIEF_MANUAL opened=$action escalated=$escalate")
                return action
            } catch (e: Exception) {
                FileLogger.w(TAG, "STORAGE_RELIEF_MANUAL could not open $action: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        FileLogger.e(TAG, "STORAGE_RELIEF_MANUAL no storage screen could be opened — operator has no in-app route to free space")
        // A synthetic exception gives Bugsnag something to group this state under.
        report("no-storage-screen", RuntimeException("No storage settings activity resolved"))
        return null
    }

    /** Clear the escalation memory. */
    internal fun resetForTest() { lastAttemptFreeBytes = null }

    /** Reports [e] to Bugsnag tagged with [stage]; reporting failures are swallowed. */
    private fun report(stage: String, e: Throwable) {
        try {
            Bugsnag.notify(e) { event ->
                event.addMetadata("storageRelief", "stage", stage)
                event.addMetadata("storageRelief", "sdk", Build.VERSION.SDK_INT)
                // Returning true keeps the event; false would discard it.
                true
            }
        } catch (_: Throwable) { }
    }

    private const val TAG = "StorageRelief"
}
