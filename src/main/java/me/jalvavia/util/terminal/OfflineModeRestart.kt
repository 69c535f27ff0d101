package me.jalvavia.util.terminal

import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.jalvavia.JalvaViaApplication

/**
 * Apply a mode switch and relaunch the app so the new mode takes effect.
 *
 * Restarting tears the process down, so when leaving offline mode we best-effort drain the
 * outbox first (the persistent entries survive a restart regardless — the drain just tries to
 * land them before the relaunch). The drain is timeout-bounded so a hung network can never
 * wedge the switch; whatever doesn't sync stays in the outbox.
 *
 * Ordering: apply the new mode on Main, drain, stop this manager, wait briefly, then relaunch
 * the app fresh in a new process.
 */
internal suspend fun performOfflineModeRestart(
    wasOffline: Boolean,
    manager: TerminalManager,
    newOffline: Boolean,
) {
    // The new mode is applied first, so it is already in place whether the drain below succeeds,
    // fails or times out.
    withContext(Dispatchers.Main) { applyOfflineMode(newOffline, manager) }
    // Only drain when leaving offline mode — the relaunch is online-only.
    if (wasOffline) {
        try {
            val processor = JalvaViaApplication.instance.outboxProcessor
            if (processor.hasUnsyncedEntries()) {
                Log.i("TerminalManager", "Draining outbox before online-only relaunch")
                // After 10 s this returns null and the restart goes on; unsynced entries stay in
                // the outbox.
                withTimeoutOrNull(10000L) { drainOutboxBeforeRestart(processor) }
            }
        } catch (e: Exception) {
            // Non-fatal: pending entries persist in Room.
            Log.w("TerminalManager", "Pre-restart outbox drain failed — proceeding (entries persist in Room)", e)
        }
    }
    manager.stop()
    delay(1500L)
    val launch = manager.context.packageManager.getLaunchIntentForPackage(manager.context.packageName)
    // CLEAR_TASK with NEW_TASK discards the current task, so the launch activity starts fresh.
    launch?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    manager.context.startActivity(launch)
    // Ends this process once the relaunch is requested, so the app comes back in a new process.
    Runtime.getRuntime().exit(0)
}
