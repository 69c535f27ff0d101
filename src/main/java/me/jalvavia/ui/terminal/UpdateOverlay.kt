package me.jalvavia.ui.terminal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.storage.LowStorageNotifier
import me.jalvavia.util.storage.StorageMonitor
import me.jalvavia.util.terminal.TerminalManager
import me.jalvavia.util.update.InstallPermission
import me.jalvavia.util.update.rememberInstallPermissionGranted
import me.jalvavia.util.update.OtaPhase

/**
 * Mounts [UpdateAvailableDialog] driven by [TerminalManager.pendingUpdate].
 * Dismissing a non-mandatory update calls `TerminalManager.dismissUpdate`.
 */
@Composable
fun UpdateCheckDialog() {
    val terminalManager = JalvaViaApplication.instance.terminalManager
    val pending by terminalManager.pendingUpdate.collectAsState()
    val otaState by terminalManager.otaDownload.collectAsState()
    // Local copy so the null check below can smart-cast; a delegated property can't be smart-cast.
    val update = pending
    val ctx = LocalContext.current

    // Withhold the update offer while the disk is critically low; the
    // heartbeat re-offers it once there is room.
    //
    // `lowStorageState` and `checkTick` are observed so the decision is
    // re-evaluated as soon as the storage state changes.
    val lowStorageState by LowStorageNotifier.state.collectAsState()
    val checkTick by StorageMonitor.checkTick.collectAsState()
    // Keyed on checkTick because the disk check is a plain call with no observable state; each
    // tick recomputes it even if the update and the low-storage state are unchanged.
    val update_deferred = remember(update, lowStorageState, checkTick) {
        update != null && StorageMonitor.isDiskCriticallyLow(ctx)
    }
    // While the offer is deferred, let StorageMonitor prompt about the
    // deferred update.
    LaunchedEffect(update_deferred, checkTick) {
        if (update_deferred) {
            StorageMonitor.promptForDeferredUpdate(ctx)
        }
    }
    val deferredUpdateVersion = update?.version
    // Keyed on the version, not checkTick, so each deferred version is logged once rather than on
    // every storage check.
    LaunchedEffect(update_deferred, deferredUpdateVersion) {
        if (update_deferred) {
            FileLogger.w(
                "UpdateCheckDialog",
                "UPDATE_DEFERRED_LOW_STORAGE version=${update?.version} " +
                    "mandatory=${update?.isMandatory} — offer withheld until there is room " +
                    "to install it; heartbeat will re-offer",
            )
        }
    }

    val hasInstallPermission = rememberInstallPermissionGranted()
    if (update != null && !update_deferred) {
        // Auto-install handoff exists only while an undeferred update is shown, so low storage
        // also blocks the automatic install.
        OtaInstallerHandoff()

        UpdateAvailableDialog(
            update = update,
            onInstall = { terminalManager.startUpdate(update) },
            // Mandatory updates can't be dismissed.
            onDismiss = {
                if (!update.isMandatory) terminalManager.dismissUpdate()
            },
            ota = otaState,
            installBlocked = !hasInstallPermission,
            onOpenSettings = { InstallPermission.openSettings(ctx) },
            onRestart = { terminalManager.restartUpdateNow() },
            onCancelDownload = { terminalManager.cancelUpdateDownload() },
            onInstallReady = {
                ctx.findActivity()?.let {
                    // Without a hosting Activity the install tap does nothing.
                    terminalManager.installReadyUpdate(it)
                }
            },
        )
    }
}

/**
 * Headless part of the OTA flow: once a downloaded update is READY for
 * auto-install, hands it to the installer while this app is resumed.
 * Mounts nothing visible.
 */
@Composable
fun OtaInstallerHandoff() {
    val terminalManager = JalvaViaApplication.instance.terminalManager
    val otaState by terminalManager.otaDownload.collectAsState()
    val ctx = LocalContext.current
    val activity = ctx.findActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Runs on every resume; nothing is needed on pause.
    LifecycleResumeEffect(Unit) {
        terminalManager.onUpdateHostResumed()
        onPauseOrDispose { }
    }
    val autoInstallReady = otaState?.let { it.phase == OtaPhase.READY && it.autoInstall } ?: false
    // Keyed on attempt so a new attempt that lands in READY again restarts the handoff.
    LaunchedEffect(autoInstallReady, otaState?.attempt, activity) {
        if (!autoInstallReady || activity == null) return@LaunchedEffect
        // The installer is only launched while the app is resumed; when backgrounded the block is
        // cancelled and re-run on the next resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Runs each time the lifecycle reaches RESUMED and is cancelled
            // when it drops below it.
            terminalManager.installReadyUpdate(activity, autoLaunched = true)
        }
    }
}

// Walks the ContextWrapper chain to the hosting Activity, or null if none.
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
