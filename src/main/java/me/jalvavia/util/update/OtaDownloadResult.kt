package me.jalvavia.util.update

import java.io.File

/**
 * How one download ended: the parked APK ([file], null when nothing was parked), a readable [detail],
 * the number of pauses seen on the way, and the DownloadManager failure reason when it reported one.
 */
data class OtaDownloadResult(
    val file: File?,
    val detail: String,
    val pauses: Int = 0,
    val failReason: Int? = null,
)
