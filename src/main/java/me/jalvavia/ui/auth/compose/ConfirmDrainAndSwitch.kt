package me.jalvavia.ui.auth.compose

import android.util.Log

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.Terminal
import me.jalvavia.util.log.FileLogger

/**
 * The "drain first" recovery: drain the outbox for [target] and commit the switch ONLY when the
 * drain reports cleared. A not-cleared verdict shows an explicit still-pending block; a thrown
 * drain dismisses the guard. Neither path commits the switch.
 */
internal suspend fun AuthViewModel.drainAndSwitchWork(target: Terminal) {
    val guardTag = "SwitchGuard"
    try {
        FileLogger.i(guardTag, "[SwitchGuard] operator confirmed drain-first for target=${target.id}/${target.fiscalCode}")
        // Set Draining on Main before the drain starts so the UI shows progress for the whole
        // drain; every guard-state write here runs on Main.
        withContext(Dispatchers.Main) { _switchGuard.value = TerminalSwitchGuard.Draining }
        // Throws on failure (caught below → dismiss, no commit).
        val cleared = outboxProcessor.drainToClearForSwitch(target.fiscalCode, target.id)
        // Only a cleared verdict commits; both other outcomes leave the current terminal selected.
        if (cleared) {
            val msg = "[SwitchGuard] cleared — committing switch to ${target.id}/${target.fiscalCode}"
            Log.i(guardTag, msg); FileLogger.i(guardTag, msg)
            withContext(Dispatchers.Main) {
                // Clearing the guard and committing share one Main block, so no state shows the
                // guard gone while the old terminal is still selected.
                _switchGuard.value = null
                commitSelectTerminal(target)
            }
        } else {
            // Drain returned not-cleared: stay on the current terminal and surface an
            // explicit "still pending" block. NOT committed.
            val verdict = outboxProcessor.isSwitchBlocked(target.fiscalCode, target.id)
            val msg = "[SwitchGuard] drain did NOT clear — staying on current terminal; " +
                "blocking=${verdict.blockingCount} awaitingFic=${verdict.awaitingFicCount}"
            Log.w(guardTag, msg); FileLogger.w(guardTag, msg)
            try {
                // fiscalCode may be null; the breadcrumb records it as the text "null".
                Bugsnag.leaveBreadcrumb(
                    "Terminal switch STILL-PENDING after drain",
                    mapOf("targetTerminalId" to target.id.toString(),
                        "targetTcr" to (target.fiscalCode ?: "null"),
                        "blockingCount" to verdict.blockingCount.toString(),
                        "awaitingFic" to verdict.awaitingFicCount.toString()),
                    BreadcrumbType.STATE,
                )
            } catch (_: Exception) { /* reporting must never itself crash the guard */ }
            // StillPending carries the counts and target so the block can show them.
            withContext(Dispatchers.Main) {
                _switchGuard.value = TerminalSwitchGuard.StillPending(
                    blockingCount = verdict.blockingCount,
                    awaitingFicCount = verdict.awaitingFicCount,
                    target = target,
                )
            }
        }
    } catch (ce: CancellationException) {
        FileLogger.i(guardTag, "[SwitchGuard] drain cancelled by operator for target=${target.id}/${target.fiscalCode}")
        // This catch must stay above the Exception catch: coroutine cancellation is a subclass of
        // Exception and would otherwise be swallowed as a drain failure.
        throw ce  // never swallow cancellation — re-throw and do NOT commit
    } catch (e: Exception) {
        // The drain threw → dismiss + surface, NO commit.
        val msg = "[SwitchGuard] drainToClearForSwitch FAILED — NOT committing, dismissing for target=${target.id}/${target.fiscalCode}"
        Log.e(guardTag, msg, e); FileLogger.e(guardTag, msg, e)
        try { Bugsnag.notify(e) } catch (_: Exception) { /* ignore */ }
        // A failed drain dismisses the guard entirely rather than showing StillPending.
        withContext(Dispatchers.Main) { _switchGuard.value = null }
    }
}
