package me.jalvavia.util.update

/**
 * The classified cause of an OTA failure. A DownloadManager insufficient-space reason maps to [STORAGE]; anything
 * unrecognised falls back to [NETWORK].
 */
enum class OtaFailure {
    /** The device ran out of space to store the package. */
    STORAGE,
    /** The OS refused the download or install for lack of permission. */
    PERMISSION,
    /** Any other transport failure (HTTP, connection, unknown). Anything unrecognised falls back here. */
    NETWORK,
    /** The download reported success but the file can't be found or opened. */
    FILE_MISSING,
}
