package me.jalvavia.util.update

import android.app.DownloadManager

/**
 * How the OTA machine turns "here is what the system actually did" into "here is what the operator should see and be offered." All functions are **pure** — no Context, no Handler, no DownloadManager queries.
 */
object OtaStates {

    /**
     * The [zeroProgressMs] threshold above which an immediate restart is permitted.
     */
    internal const val EARLY_RESTART_AFTER_MS = 60_000L

    /**
     * Map a download snapshot to the phase the operator sees.
     *
     * [tillOnline] tells a pause waiting for the network apart from one waiting for the automatic retry.
     */
    fun phaseOf(snapshot: DownloadSnapshot, tillOnline: Boolean): OtaPhase = when (snapshot.status) {
        // A queued download that already has bytes counts as DOWNLOADING.
        DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING ->
            if (snapshot.bytes > 0) OtaPhase.DOWNLOADING else OtaPhase.PREPARING

        DownloadManager.STATUS_PAUSED -> when (snapshot.reason) {
            // With tillOnline set, a network pause is shown as waiting to retry.
            DownloadManager.PAUSED_WAITING_FOR_NETWORK ->
                if (tillOnline) OtaPhase.WAITING_TO_RETRY else OtaPhase.WAITING_FOR_NETWORK
            // Any other pause is the platform backing off.
            else -> OtaPhase.WAITING_TO_RETRY
        }

        else -> if (snapshot.bytes > 0) OtaPhase.DOWNLOADING else OtaPhase.PREPARING
    }

    /**
     * Whether "Restart & Install now" may be offered.
     *
     * Conservative on every axis: it needs the right phase, **no bytes at all**, and a download that has been stalled for at least [EARLY_RESTART_AFTER_MS].
     */
    fun canRestartNow(phase: OtaPhase, bytes: Long, zeroProgressMs: Long): Boolean {
        // Even a single received byte rules out the early restart.
        if (bytes != 0L) return false
        if (phase != OtaPhase.PREPARING && phase != OtaPhase.WAITING_TO_RETRY) return false
        // Inclusive: exactly 60,000 ms already allows it.
        return zeroProgressMs >= EARLY_RESTART_AFTER_MS
    }

    /**
     * Classify a DownloadManager failure reason: insufficient space is [OtaFailure.STORAGE]; anything else,
     * including no reason, is [OtaFailure.NETWORK].
     */
    fun failureOf(reason: Int?): OtaFailure = when (reason) {
        // Null and every other code, known or unknown, become NETWORK. PERMISSION and FILE_MISSING
        // are never produced here.
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> OtaFailure.STORAGE
        else -> OtaFailure.NETWORK
    }
}
