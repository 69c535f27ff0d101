/*
 * Chooses what the main screen shows from login, terminal and update state. The top-level
 * composable collects the terminal state and any pending update from TerminalManager, and reruns a
 * state-check effect whenever either changes. It then builds the class and calls it inside
 * SavedLookTheme. The class's invoke first checks login, then branches on the terminal state. In
 * the Active state it shows either a mandatory update screen or the dashboard, with overlays and
 * an optional update dialog on top, and it holds back any update while disk space is critically
 * low.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.ui.terminal.MandatoryUpdateScreen
import me.jalvavia.ui.terminal.ProvisioningScreen
import me.jalvavia.util.storage.LowStorageNotifier
import me.jalvavia.util.terminal.TerminalManager
import me.jalvavia.util.terminal.TerminalState
import me.jalvavia.util.update.OtaDownloadState
import me.jalvavia.util.update.rememberInstallPermissionGranted

/**
 * Početna's content as MainComposeActivity sets it: the terminal, update and storage states collected
 * here, in the app theme.
 */
@Composable
internal fun MainComposeContent(
    settingsManager: SettingsManager,
    terminalManager: TerminalManager,
    activity: MainComposeActivity,
    sessionManager: SessionManager,
    secureKeyStore: SecureKeyStore,
) {
    // Each collectAsState subscribes to its flow and recomposes this function when a new value
    // arrives, so the effect keys below always see the latest state.
    val terminalState = terminalManager.state.collectAsState()
    val pendingUpdate = terminalManager.pendingUpdate.collectAsState()
    // Keyed on both values, so the effect is cancelled and relaunched with the new values whenever
    // the terminal state or the pending update changes, but not on other recompositions.
    LaunchedEffect(terminalState.value, pendingUpdate.value) {
        logStateCheck(activity, sessionManager, terminalManager, terminalState, pendingUpdate)
    }
    SavedLookTheme(settingsManager) {
        // A new instance is built and invoked on every recomposition of the theme content.
        // Remembered things stay at this call site: the install permission, the collected State
        // objects and the coroutine scope. The class receives State holders rather than values, so
        // the reads happen inside invoke.
        MainComposeContent(
            sessionManager, activity, secureKeyStore, rememberInstallPermissionGranted(), terminalState,
            terminalManager, pendingUpdate, LowStorageNotifier.state.collectAsState(),
            terminalManager.otaDownload.collectAsState(), rememberCoroutineScope(), settingsManager,
        )()
    }
}

/**
 * Carries the collected states and dependencies needed to pick a screen. It keeps no state of its
 * own beyond these constructor values, so it can be rebuilt on every recomposition.
 */
internal class MainComposeContent(
    private val sessionManager: SessionManager,
    private val activity: MainComposeActivity,
    private val secureKeyStore: SecureKeyStore,
    private val installGranted: Boolean,
    private val terminalState: State<TerminalState>,
    private val terminalManager: TerminalManager,
    private val pendingUpdate: State<PendingUpdate?>,
    private val lowStorageState: State<LowStorageNotifier.Info?>,
    private val ota: State<OtaDownloadState?>,
    private val scope: CoroutineScope,
    private val settingsManager: SettingsManager,
) {
    /**
     * Login is checked before anything else. A logged-out session never reaches the terminal-state
     * branches, even if the terminal is Active.
     */
    @Composable
    operator fun invoke() {
    // When this is false, nothing is drawn in this branch. Only the redirect effect runs.
    if (!sessionManager.isLoggedIn()) {
                        // Not logged in - hand over to the login flow
                        LaunchedEffect(Unit) {
                            // Keyed on Unit, so the redirect runs once each time the not-logged-in
                            // branch enters composition, not on every recomposition.
                            redirectNotLoggedIn(activity)
                        }
                    } else {
                        // Check terminal state first - show error screens or provisioning flow
                        when (terminalState.value) {
                            is TerminalState.Initializing -> {
                                // Initializing is the only provisioning case that both re-checks
                                // by invalidating the terminal manager and offers a reprovision
                                // action.
                                android.util.Log.d(activity.TAG, "Showing: Initializing terminal")
                                ProvisioningScreen(
                                    state = terminalState.value,
                                    secureKeyStore = secureKeyStore,
                                    onCheckApprovalStatus = { terminalManager.invalidate() },
                                    modifier = Modifier.systemBarsPadding(),
                                    onReprovision = ReprovisionInitializingAction(terminalManager)
                                )
                            }
                            is TerminalState.Provisioning, is TerminalState.WaitingForApproval -> {
                                android.util.Log.d(
                                    activity.TAG,
                                    "Showing Provisioning: ${terminalState.value}"
                                )
                                // Waiting cases re-check by polling the pending request. They pass
                                // neither a reprovision nor a logout action, so the screen offers
                                // only the status check.
                                ProvisioningScreen(
                                    state = terminalState.value,
                                    secureKeyStore = secureKeyStore,
                                    onCheckApprovalStatus = { terminalManager.pollPending() },
                                    modifier = Modifier.systemBarsPadding()
                                )
                            }
                            is TerminalState.Revoked,
                            is TerminalState.KeyMissed,
                            is TerminalState.Error -> {
                                android.util.Log.d(activity.TAG, "Showing Error: ${terminalState.value}")
                                // Revoked, missing-key and error states share one screen. Its
                                // check re-fetches and applies the active config, and its
                                // reprovision action receives the State holder so it can read the
                                // current state when it runs.
                                ProvisioningScreen(
                                    state = terminalState.value,
                                    secureKeyStore = secureKeyStore,
                                    onCheckApprovalStatus = { terminalManager.fetchAndApplyActiveConfig() },
                                    modifier = Modifier.systemBarsPadding(),
                                    onReprovision = ReprovisionFromErrorScreen(terminalManager, terminalState)
                                )
                            }
                            is TerminalState.Inactive -> {
                                // The check button here invalidates the terminal manager, the same
                                // as in Initializing.
                                android.util.Log.d(
                                    activity.TAG,
                                    "Showing Inactive blocker: ${terminalState.value}"
                                )
                                // Inactive is the only blocking state that also offers logout; it
                                // clears every session before Prijava.
                                ProvisioningScreen(
                                    state = terminalState.value,
                                    secureKeyStore = secureKeyStore,
                                    onCheckApprovalStatus = { terminalManager.invalidate() },
                                    modifier = Modifier.systemBarsPadding(),
                                    onLogout = ClearSessionsAndLogoutAction(sessionManager, activity)
                                )
                            }
                            is TerminalState.Active -> {
                                // Show main app directly
                                val update = pendingUpdate.value
                                // This logs the update seen on each recomposition in the Active
                                // state, including null when no update is pending.
                                android.util.Log.d(
                                    activity.TAG,
                                    "Active state - checking update: $update, isMandatory: ${update?.isMandatory}"
                                )

                                // Hold back a pending update while disk space is critically low.
                                // Re-evaluated when the storage check tick or the low-storage
                                // state changes, so the update is offered again once storage
                                // recovers, with no activity recreate needed.
                                val lifeTick by
                                    me.jalvavia.util.storage.StorageMonitor.checkTick
                                        .collectAsState()
                                // Read only so it can serve as a remember key. A change in the
                                // low-storage info forces the disk check to run again.
                                val lowStorage = lowStorageState.value
                                // This is recomputed only when the update, the low-storage info or
                                // the tick changes. Because of the short-circuit, the disk is only
                                // checked when an update is pending. For example, update null
                                // gives false at once, while a pending update on a critically low
                                // disk gives true.
                                val diskBlocksUpdate =
                                    remember(update, lowStorage, lifeTick) {
                                        update != null &&
                                            me.jalvavia.util.storage.StorageMonitor.isDiskCriticallyLow(
                                                activity
                                            )
                                    }

                                // Keep the activity informed whether the update is held back for storage.
                                LaunchedEffect(diskBlocksUpdate, lifeTick) {
                                    // lifeTick is a key, so the free-space prompt is offered again
                                    // on every storage tick even when diskBlocksUpdate has not
                                    // changed.
                                    DeferredUpdatePrompt(diskBlocksUpdate, activity)(this)
                                }

                                // Log when an update is held back because disk space is critically
                                // low, so it is clear why the dashboard is still shown.
                                LaunchedEffect(diskBlocksUpdate, update?.version) {
                                    // Writes the warning only while the update is held back.
                                    // Keying on the version means a newer version arriving while
                                    // the disk is still low is logged again.
                                    if (diskBlocksUpdate) {
                                        me.jalvavia.util.log.FileLogger.w(
                                            activity.TAG,
                                            "UPDATE_DEFERRED_LOW_STORAGE version=${update?.version} mandatory=${update?.isMandatory} — dashboard kept so the free-space prompt is reachable; re-offered once storage recovers"
                                        )
                                    }
                                }

                                // This takes the mandatory update screen in place of the dashboard
                                // only when the disk allows it. For example, a mandatory update on
                                // a critically low disk makes diskBlocksUpdate true, so the else
                                // branch shows the dashboard and storage overlay. No dialog
                                // appears, because the dialog check below also requires
                                // diskBlocksUpdate to be false.
                                if (update != null &&
                                    update.isMandatory &&
                                    !diskBlocksUpdate
                                ) {
                                    // Logged on each recomposition that shows the mandatory
                                    // screen, not just once per version.
                                    android.util.Log.d(
                                        activity.TAG,
                                        "Showing MandatoryUpdateScreen for ${update.version}"
                                    )
                                    // Register the installer handoff for the update screen.
                                    me.jalvavia.ui.terminal.OtaInstallerHandoff()
                                    // There is no dismiss or cancel-download action, so the user
                                    // cannot leave this screen for the dashboard. installBlocked
                                    // is true when the install permission was not granted, and the
                                    // settings action then opens MainComposeOpenSettings.
                                    MandatoryUpdateScreen(
                                        update = update,
                                        onInstall = StartUpdateAction(terminalManager, update),
                                        ota = ota.value,
                                        installBlocked = !installGranted,
                                        onOpenSettings = MainComposeOpenSettings(activity),
                                        onRestart = RestartMandatoryUpdate(terminalManager),
                                        onInstallReady = InstallReadyMandatoryUpdate(terminalManager, activity),
                                        modifier = Modifier.systemBarsPadding()
                                    )
                                } else {
                                    // Show main app
                                    MainScreen(
                                        activity = activity,
                                        sessionManager = sessionManager,
                                        settingsManager = settingsManager,
                                        onLogout = LaunchLogout(scope, activity)
                                    )
                                    // Drawn over the tiles: the free-space prompt and the clock-skew card.
                                    me.jalvavia.ui.common.LowStorageOverlay()
                                    // Both overlays are emitted after MainScreen in the same
                                    // branch, so they appear only with the dashboard, never with
                                    // the mandatory update screen.
                                    me.jalvavia.ui.common.ClockSkewOverlay()
                                    // If an update is available but not mandatory, show dialog on top
                                    if (update != null &&
                                        !update.isMandatory &&
                                        !diskBlocksUpdate
                                    ) {
                                        // The installer handoff is registered only while the
                                        // optional dialog is in composition, the same as for the
                                        // mandatory screen above.
                                        me.jalvavia.ui.terminal.OtaInstallerHandoff()
                                        // Unlike the mandatory screen, this dialog takes dismiss
                                        // and cancel-download actions, and it uses
                                        // OpenInstallSettingsAction for the settings button. It
                                        // sits on top of the dashboard, which stays composed
                                        // underneath.
                                        me.jalvavia.ui.terminal.UpdateAvailableDialog(
                                            update = update,
                                            onInstall = StartUpdateAction(terminalManager, update),
                                            ota = ota.value,
                                            installBlocked = !installGranted,
                                            onOpenSettings = OpenInstallSettingsAction(activity),
                                            onDismiss = DismissUpdateAction(terminalManager),
                                            onRestart = RestartOfferedUpdate(terminalManager),
                                            onCancelDownload = CancelUpdateDownloadAction(terminalManager),
                                            onInstallReady = InstallReadyOfferedUpdate(terminalManager, activity)
                                        )
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
    }
}
