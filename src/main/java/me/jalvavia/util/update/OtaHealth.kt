package me.jalvavia.util.update

import com.google.gson.annotations.SerializedName

/**
 * The OTA machine's state as one JSON object.
 */
data class OtaHealth(
    /** Readable version name. */
    @SerializedName("version") val version: String,
    /** Integer version code, the comparable number behind [version]. */
    @SerializedName("versionCode") val versionCode: Int,
    /** One of [OtaPhase]. */
    @SerializedName("phase") val phase: String,
    @SerializedName("attempt") val attempt: Int,
    /** The classified cause's name, when there is one. */
    @SerializedName("failure") val failure: String? = null,
    @SerializedName("downloadedKb") val downloadedKb: Long = 0L,
    /** Null when the total size is unknown. */
    @SerializedName("totalKb") val totalKb: Long? = null,
    /** Seconds spent in the current [phase]. */
    @SerializedName("inPhaseS") val inPhaseS: Long? = null,
    /** Whether "Restart & Install now" may be offered. */
    @SerializedName("canRestartNow") val canRestartNow: Boolean = false,
    /** The last restart's outcome. */
    @SerializedName("lastOutcome") val lastOutcome: String? = null,
    /** Seconds since the last attempt. */
    @SerializedName("lastAttemptS") val lastAttemptS: Long? = null,
)
