package me.jalvavia.util.update

/**
 * What the operator sees of one download attempt. [totalBytes] is -1 while the size is unknown.
 */
data class OtaDownloadState(
    val version: String,
    val versionCode: Int,
    val mandatory: Boolean,
    val attempt: Int,
    val phase: OtaPhase,
    val bytes: Long = 0L,
    val totalBytes: Long = -1L,
    val canRestartNow: Boolean = false,
    /** The download finished while a screen was visible, so the installer may open on its own. */
    val autoInstall: Boolean = false,
    val failure: OtaFailure? = null,
) {
    /** Bytes are still expected: the attempt has neither finished, failed nor been cancelled. */
    val inFlight: Boolean
        get() = phase == OtaPhase.PREPARING || phase == OtaPhase.DOWNLOADING ||
            phase == OtaPhase.WAITING_FOR_NETWORK || phase == OtaPhase.WAITING_TO_RETRY

    /** 0–100, or null while the total size is unknown. */
    val percent: Int?
        get() = if (totalBytes > 0) (bytes * 100 / totalBytes).toInt().coerceIn(0, 100) else null
}
