package me.jalvavia.util.storage

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import me.jalvavia.util.log.FileLogger
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * On-demand, capped sampler of where storage space has gone: top-level external-storage entries
 * sized via java.io.File, and the installed-package inventory.
 *
 *  • Other apps' sizes come from PackageManager.getPackageSizeInfo, reached via reflection and
 *    only on API ≤ 25; above that the sizes stay null.
 *  • Each size request waits at most [PACKAGE_SIZE_TIMEOUT_MS]; the whole package sweep is bounded
 *    by [PROBE_BUDGET_MS]. Packages left unmeasured are counted, not silently dropped.
 */
object DeviceStorageProbe {

    private const val TAG = "StorageProbe"
    private const val MAX_ENTRIES = 40_000   // object cap for the external-storage walk
    private const val MAX_DEPTH = 6
    private const val PACKAGE_SIZE_TIMEOUT_MS = 1_500L   // per-package size callback timeout
    private const val PROBE_BUDGET_MS = 45_000L          // hard wall-clock for the whole package sweep

    /** A top-level external-storage entry with its recursive size. */
    data class Entry(val name: String, val bytes: Long)

    /** Measured tree + whether the object cap cut the walk short. */
    data class WalkResult(val entries: List<Entry>, val totalBytes: Long, val truncated: Boolean)

    /** @return the largest top-level external entries plus the aggregate walk result. */
    fun externalTopLevel(limit: Int = 12): WalkResult {
        val root = try { Environment.getExternalStorageDirectory() } catch (e: Throwable) { null }
            ?: return WalkResult(emptyList(), 0L, false)
        val children = root.listFiles() ?: return WalkResult(emptyList(), 0L, true)   // null ⇒ unreadable dir
        /**
         * A one-slot array lets every recursive call spend from the same shared object budget, so
         * the cap covers the whole tree rather than each child separately.
         */
        val budget = intArrayOf(MAX_ENTRIES)
        val all = children.map { Entry(it.name, walk(it, 0, budget)) }
        /**
         * Using up the last slot also sets this flag, even if nothing was left to visit.
         */
        val truncated = budget[0] <= 0   // hit the object cap ⇒ the total is a lower bound
        return WalkResult(
            all.sortedByDescending { it.bytes }.take(limit),
            all.sumOf { it.bytes },
            truncated,
        )
    }

    /** Whether READ_EXTERNAL_STORAGE is granted; false if the check itself fails. */
    fun externalReadable(context: Context): Boolean = try {
        context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") ==
            PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {
        false
    }

    /** Recursive size, self-bounding: stops descending (never throwing) when [budget] object slots
     *  are spent or [MAX_DEPTH] is reached. Failures count as 0. */
    private fun walk(file: File, depth: Int, budget: IntArray): Long {
        if (budget[0] <= 0) return 0L
        // The slot is spent before the try, so directories and unreadable entries each cost one
        // object, just like files.
        budget[0]--
        return try {
            when {
                // Children of the root are at depth 0. A directory at depth 6 is counted as 0
                // bytes, but a file at depth 6 still reports its length.
                file.isDirectory ->
                    if (depth >= MAX_DEPTH) 0L
                    else file.listFiles()?.sumOf { walk(it, depth + 1, budget) } ?: 0L
                else -> file.length()
            }
        } catch (e: Throwable) {
            0L
        }
    }

    /** Per-package inventory row. Sizes are null where they could not be measured. */
    data class PackageInfo(
        val packageName: String,
        val versionName: String?,
        val lastUpdateMs: Long,
        val system: Boolean,
        val enabled: Boolean,
        val codeBytes: Long?,
        val dataBytes: Long?,
        val cacheBytes: Long?,
    ) {
        /**
         * All three sizes come from the same stats result, so they are null together. A null total
         * marks the package as unmeasured.
         */
        val totalBytes: Long?
            get() = if (codeBytes == null) null
                    else codeBytes + (dataBytes ?: 0L) + (cacheBytes ?: 0L)
    }

    /**
     * Installed-package inventory, largest first. Best-effort: getPackageSizeInfo may be absent,
     * then sizes stay null. Hard-bounded in time too: once [PROBE_BUDGET_MS] has passed, no further
     * size calls are issued. Any failure is logged and yields an empty list.
     */
    fun packages(context: Context, limit: Int = 15): List<PackageInfo> {
        return try {
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val method = pmSizeMethod(pm)
            // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or cut short
            // the budget.
            val deadline = SystemClock.elapsedRealtime() + PROBE_BUDGET_MS
            var outOfTime = false
            val infos = pm.getInstalledPackages(0).map { pi ->
                val outcome = if (deadline - SystemClock.elapsedRealtime() <= 0) {
                    outOfTime = true; null   // budget spent: stop calling the platform, keep the list
                } else if (method == null) null else statsFor(pm, method, pi.packageName)
                val ai = pi.applicationInfo
                PackageInfo(
                    packageName = pi.packageName,
                    versionName = pi.versionName,
                    lastUpdateMs = pi.lastUpdateTime,
                    system = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    enabled = ai?.enabled ?: true,
                    codeBytes = outcome?.codeSize,
                    dataBytes = outcome?.dataSize,
                    cacheBytes = outcome?.cacheSize,
                )
            }
            // Without the method, every size is null by design, so those packages are not reported
            // as unmeasured.
            lastUnmeasured = if (method == null) 0 else infos.count { it.totalBytes == null }
            lastBudgetExhausted = outOfTime
            // These are the first ten in install-list order, taken before sorting by size.
            lastUnmeasuredNames = if (method == null) emptyList() else infos.filter { it.totalBytes == null }
                .map { it.packageName }.take(10)
            // Using -1 as the key puts unmeasured packages after every measured one.
            infos.sortedByDescending { it.totalBytes ?: -1L }.take(limit)
        } catch (e: Throwable) {
            FileLogger.w(TAG, "package inventory failed (non-fatal): ${e.message}")
            emptyList()
        }
    }

    /** Reflected getPackageSizeInfo; null above API 25 or when the method is missing. */
    private fun pmSizeMethod(pm: PackageManager): Method? {
        if (Build.VERSION.SDK_INT > 25) return null
        return try {
            PackageManager::class.java.getMethod(
                "getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    /** Invokes getPackageSizeInfo for [pkg]. Returns null if the callback reports failure, does not
     *  arrive within [PACKAGE_SIZE_TIMEOUT_MS], or the invocation throws. */
    private fun statsFor(pm: PackageManager, method: Method, pkg: String): PackageStats? = try {
        val out = AtomicReference<PackageStats?>(null)
        val latch = CountDownLatch(1)
        val observer = object : IPackageStatsObserver.Stub() {
            override fun onGetStatsCompleted(pStats: PackageStats?, succeeded: Boolean) {
                // On failure the result stays null, but the latch is still released so the caller
                // does not wait for the full timeout.
                if (succeeded) out.set(pStats)
                latch.countDown()
            }
        }
        method.invoke(pm, pkg, observer)
        // If the callback arrives after the timeout, it writes into a reference nobody reads any
        // more.
        if (latch.await(PACKAGE_SIZE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) out.get() else null
    } catch (e: Throwable) {
        null   // method invocation failed
    }

    /**
     * These hold the results of the last successful packages() run. A failed run leaves the
     * previous values in place.
     */
    @Volatile private var lastUnmeasured = 0
    @Volatile private var lastBudgetExhausted = false
    @Volatile private var lastUnmeasuredNames: List<String> = emptyList()

    /**
     * One-shot snapshot of external storage and installed packages, sizes in KB. Any failure
     * yields a map with a single "error" entry.
     */
    fun breakdown(context: Context): Map<String, Any> {
        return try {
            val ext = externalTopLevel()
            // This must run before the map below reads the last* fields, or they would describe an
            // earlier sweep.
            val pkgs = packages(context)
            // Integer division truncates, so 1,536 bytes becomes 1 KB and anything under 1,024
            // bytes becomes 0.
            val kb = 1024L
            mapOf<String, Any>(
                "externalTotalKB" to (ext.totalBytes / kb),
                "externalTruncated" to ext.truncated,
                "externalReadable" to externalReadable(context),
                "externalTop" to ext.entries.map { mapOf("name" to it.name, "kb" to it.bytes / kb) },
                "sizesAvailable" to (Build.VERSION.SDK_INT <= 25 && pkgs.any { it.totalBytes != null }),
                "unmeasured" to lastUnmeasured,                      // size lookups that yielded nothing
                "unmeasuredPackages" to lastUnmeasuredNames,         // first ten names
                "budgetExhausted" to lastBudgetExhausted,            // did we hit the 45 s cap?
                // API 30+ filters the installed-package list.
                "packageListFiltered" to (Build.VERSION.SDK_INT >= 30),
                "packages" to pkgs.map {
                    mapOf(
                        "pkg" to it.packageName,
                        "ver" to it.versionName,
                        "system" to it.system,
                        "enabled" to it.enabled,
                        "codeKB" to it.codeBytes?.let { b -> b / kb },
                        "dataKB" to it.dataBytes?.let { b -> b / kb },
                        "cacheKB" to it.cacheBytes?.let { b -> b / kb },
                        "updatedMs" to it.lastUpdateMs,
                    )
                },
            )
        } catch (e: Throwable) {
            // Some exceptions have a null message, so the class name is used instead to keep the
            // value non-null.
            mapOf<String, Any>("error" to (e.message ?: e.javaClass.simpleName))
        }
    }
}
