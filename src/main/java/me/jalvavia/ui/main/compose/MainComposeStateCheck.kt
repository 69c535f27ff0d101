/*
 * Writes one debug log block, tagged with the activity's TAG, showing the terminal state, login
 * status, provisioning need and pending update, each read from the passed State holders and
 * managers at the moment of the call.
 */
package me.jalvavia.ui.main.compose

import android.util.Log
import androidx.compose.runtime.State
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.util.terminal.TerminalManager
import me.jalvavia.util.terminal.TerminalState

internal fun logStateCheck(
    activity: MainComposeActivity,
    sessionManager: SessionManager,
    terminalManager: TerminalManager,
    terminalState: State<TerminalState>,
    pendingUpdate: State<PendingUpdate?>
) {
    Log.d(activity.TAG, "=== STATE CHECK ===")
    Log.d(activity.TAG, "Terminal state: ${terminalState.value}")
    Log.d(activity.TAG, "Is logged in: ${sessionManager.isLoggedIn()}")
    Log.d(activity.TAG, "Needs provisioning: ${terminalManager.needsProvisioning()}")
    // When no update is pending, the value is null and logs as the text null.
    Log.d(activity.TAG, "Pending update: ${pendingUpdate.value}")
    Log.d(activity.TAG, "===================")
}
