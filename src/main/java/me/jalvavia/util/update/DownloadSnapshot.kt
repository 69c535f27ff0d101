package me.jalvavia.util.update

/**
 * One reading of a DownloadManager row: its status and reason columns and the bytes received so far.
 * [totalBytes] is -1 while the size is unknown.
 */
data class DownloadSnapshot(val status: Int, val reason: Int, val bytes: Long, val totalBytes: Long)
