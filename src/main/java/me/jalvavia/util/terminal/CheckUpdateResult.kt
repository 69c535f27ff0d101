package me.jalvavia.util.terminal

import me.jalvavia.data.model.terminal.PendingUpdate

/**
 * Outcome of a "check for update" run. Lets the UI distinguish "you're already on
 * the latest version" from "the check itself failed".
 */
sealed class CheckUpdateResult {
    /** A version newer than the running one is available. */
    data class UpdateAvailable(val currentVersion: String, val update: PendingUpdate) :
        CheckUpdateResult()

    /** The running version is already the latest. */
    data class UpToDate(val currentVersion: String) : CheckUpdateResult()

    /** The check itself failed. */
    data class Error(val message: String) : CheckUpdateResult()
}
