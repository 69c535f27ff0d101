package me.jalvavia.util.terminal

import java.io.File

/**
 * Keeps only staged update files that still exist on disk.
 */
internal object InstallReadyUpdateFilter : (File) -> Boolean {
    /**
     * Checked at call time, so files deleted after staging are dropped.
     */
    override fun invoke(file: File): Boolean = file.exists()
}
