package me.jalvavia.util.storage

import java.io.File

/**
 * Read-only filesystem probes for disk usage: our generated PDF outputs, direct-child
 * directory sizes, and bounded recursive footprint walks.
 *
 * Every probe absorbs exceptions and returns partial or empty results instead of throwing,
 * so callers can keep emitting their other signals.
 */
object StorageHealth {

    /** Aggregate of our generated PDF outputs (report_*.pdf / invoice_*.pdf). */
    data class PdfStats(val count: Int, val bytes: Long, val oldestModifiedMs: Long?)

    /**
     * Totals the report_*.pdf / invoice_*.pdf files directly inside [filesDir]: one
     * directory listing plus a stat per candidate file. Exceptions are absorbed; whatever
     * was counted before a failure is still returned.
     */
    fun pdfStats(filesDir: File?): PdfStats {
        var count = 0
        var bytes = 0L
        var oldest: Long? = null
        try {
            // A null dir or a failed listing (listFiles() returns null) yields empty stats
            // straight from the loop header.
            for (f in filesDir?.listFiles() ?: return PdfStats(0, 0L, null)) {
                if (!f.isFile) continue
                val n = f.name
                if ((n.startsWith("report_") || n.startsWith("invoice_")) && n.endsWith(".pdf")) {
                    count++
                    bytes += f.length()
                    val m = f.lastModified()
                    // A file removed after listing reads lastModified() 0 and length() 0, so it
                    // can become the oldest.
                    if (oldest == null || m < oldest) oldest = m
                }
            }
        } catch (_: Exception) { /* best effort */ }
        return PdfStats(count, bytes, oldest)
    }

    /** Sum of direct-child file sizes (non-recursive). */
    fun dirBytes(dir: File?): Long {
        var sum = 0L
        try {
            // A null or unlistable directory reads 0, the same as an empty one.
            for (f in dir?.listFiles() ?: return 0L) {
                if (f.isFile) sum += f.length()
            }
        } catch (_: Exception) { /* best effort */ }
        return sum
    }

    // ---- What's-eating-the-disk breakdown -----------------------------------------------
    // Recursive walks that measure how many bytes sit under given roots. They are bounded
    // by depth, entry count and wall time, never throw, and return a partial reading
    // rather than none. Read-only; run them off the main thread.

    /** One top-level directory's measured footprint. */
    data class FootprintEntry(
        val name: String,
        val bytes: Long,
        val files: Int,
        val truncated: Boolean,
        val unreadable: Int,
    )

    /** A full footprint pass: one [FootprintEntry] per analyzed root plus a rollup. */
    data class Footprint(val entries: List<FootprintEntry>, val totalBytes: Long, val truncated: Boolean)

    /**
     * Walks [roots] (each already resolved to a [File]; null = nothing to measure) and
     * returns per-root byte totals. Uses [walkBytes] per root so each keeps its own
     * skipped-dir count, and a shared wall-clock [budgetMs] so the whole pass stays within
     * the caller's envelope — once the budget is spent, remaining roots are reported as
     * unmeasured (truncated) rather than dropped.
     */
    fun footprint(
        roots: List<Pair<String, File?>>,
        maxDepth: Int = 6,
        maxEntries: Int = 20_000,
        budgetMs: Long = 2_000,
    ): Footprint {
        val deadline = System.nanoTime() + budgetMs * 1_000_000L
        val entries = ArrayList<FootprintEntry>(roots.size)
        var total = 0L
        var anyTruncated = false
        for ((name, dir) in roots) {
            // Integer division rounds down: 0.9 ms left reads as 0, so that root is reported
            // unmeasured.
            val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
            if (remainingMs <= 0) {
                // Budget spent: keep the root in the report as unmeasured, don't drop it.
                entries.add(FootprintEntry(name, bytes = 0, files = 0, truncated = true, unreadable = 0))
                anyTruncated = true
                continue
            }
            // Each root gets only what earlier roots left. For example, with a 2000 ms budget and
            // a first walk taking 1800 ms, the second root gets about 200 ms.
            val w = walkBytes(dir, maxDepth = maxDepth, maxEntries = maxEntries, budgetMs = remainingMs)
            entries.add(FootprintEntry(name, w.bytes, w.files, w.truncated, w.unreadable))
            total += w.bytes
            if (w.truncated) anyTruncated = true
        }
        return Footprint(entries, total, anyTruncated)
    }

    /** Result of a bounded footprint walk. */
    data class Walk(
        val bytes: Long,
        val files: Int,
        val truncated: Boolean,
        /** Directories we could not descend into (listFiles() returned null: an I/O
         *  error or a permission denial). Non-zero means [bytes] under-counts that subtree,
         *  so the footprint is a floor, not the exact number. */
        val unreadable: Int = 0,
    )

    /**
     * Iterative walk summing every regular file under [dir], bounded by [maxDepth] levels,
     * [maxEntries] total files, and a [budgetMs] wall-clock cap. Exceptions are absorbed;
     * unreadable subdirs are skipped, counted in [Walk.unreadable], and surfaced via
     * [Walk.truncated] so the caller knows the total is a floor. Read-only — call off the
     * main thread.
     */
    fun walkBytes(dir: File?, maxDepth: Int = 4, maxEntries: Int = 5_000, budgetMs: Long = 750): Walk {
        /**
         * Nothing to measure gives an exact zero, not a truncated reading.
         */
        if (dir == null) return Walk(0, 0, false)
        val deadline = System.nanoTime() + budgetMs * 1_000_000L
        var bytes = 0L
        var files = 0
        var skippedUnreadable = 0
        var truncated = false
        try {
            val stack = ArrayDeque<Pair<File, Int>>()
            stack.addLast(dir to 0)
            while (stack.isNotEmpty()) {
                // Subtracting before comparing keeps this right if nanoTime() wraps. It is checked
                // once per directory, so one huge listing can overrun the budget.
                if (System.nanoTime() - deadline > 0) { truncated = true; break }
                // Popping from the end makes the walk depth-first.
                val (d, depth) = stack.removeLast()
                val children = d.listFiles()
                if (children == null) { skippedUnreadable++; truncated = true; continue }
                for (f in children) {
                    // Only regular files count toward maxEntries, and the check comes before
                    // counting, so files never exceeds it.
                    if (files >= maxEntries) { return Walk(bytes, files, true, skippedUnreadable) }
                    if (f.isFile) {
                        bytes += f.length()
                        files++
                    } else if (f.isDirectory && depth < maxDepth) {
                        stack.addLast(f to depth + 1)
                    } else if (f.isDirectory) {
                        truncated = true // a directory we never descended into
                    }
                }
            }
        } catch (_: Exception) {
            // skippedUnreadable keeps the count it had before the failure.
            truncated = true // walk aborted mid-way; `bytes` is only a lower bound
        }
        return Walk(bytes, files, truncated, skippedUnreadable)
    }
}
