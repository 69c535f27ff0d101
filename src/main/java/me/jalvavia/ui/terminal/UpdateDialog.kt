/*
 * Shows a pending app update either as a dismissable dialog or as a full-screen gate for mandatory
 * updates, and reflects the progress of an over-the-air download in both. Each entry point takes a
 * PendingUpdate plus an optional OtaDownloadState and ignores download state whose versionCode
 * differs from the update's. From that it picks one body in a fixed priority: progress,
 * install-blocked note, ready note, failure note, then release notes or the plain action. All
 * actions are callbacks, so the caller runs the downloader and feeds its new state back in here.
 * Private helpers draw the notes box, the progress bar and the status notes.
 */
package me.jalvavia.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.jalvavia.R
import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.ui.auth.compose.JalvaViaLogo
import me.jalvavia.ui.auth.compose.PageColouredStatusBar
import me.jalvavia.ui.auth.compose.SignInNote
import me.jalvavia.ui.auth.compose.StatusTile
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.update.OtaDownloadState
import me.jalvavia.util.update.OtaFailure
import me.jalvavia.util.update.OtaPhase

/**
 * In-app update prompt. Version and release notes above, action row below. Drives the
 * downloader through `ota`.
 */
@Composable
fun UpdateAvailableDialog(
    update: PendingUpdate,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    ota: OtaDownloadState? = null,
    installBlocked: Boolean = false,
    onOpenSettings: () -> Unit = {},
    onRestart: () -> Unit = {},
    onCancelDownload: () -> Unit = {},
    onInstallReady: () -> Unit = {},
) {
    // Being mandatory removes every dismiss action and changes the title, message and icon tone
    // below.
    val mandatory = update.isMandatory
    val hasNotes = !update.releaseNotes.isNullOrBlank()
    // Download state for another version counts as absent, so stale state never shows; for
    // example, ota.versionCode 41 against update 42 gives a null live, and the dialog falls back
    // to the idle install prompt.
    val live = ota?.takeIf { it.versionCode == update.versionCode }
    // Comparing to true turns a null live into false, so the three flags are plain booleans.
    val downloading = live?.inFlight == true
    val installing = live?.phase == OtaPhase.INSTALLING
    val ready = live?.phase == OtaPhase.READY
    // Only a failed download shows a failure note; permission failures are left out.
    val failure = live?.failure?.takeIf { live.phase == OtaPhase.FAILED && it != OtaFailure.PERMISSION }
    // Busy covers both downloading and installing; either one hides the message and the retention
    // note.
    val busy = downloading || installing
    // Order matters: downloading is tested before installBlocked, so an active download shows
    // Retry only when canRestartNow is true and otherwise no confirm button, even if installs are
    // blocked. Both the ready and idle cases are labelled Install but call different callbacks.
    val confirmAction = when {
        downloading -> if (live?.canRestartNow == true) DialogAction(stringResource(R.string.retry), onRestart) else null
        installing -> null
        installBlocked -> DialogAction(stringResource(R.string.update_open_settings), onOpenSettings)
        ready -> DialogAction(stringResource(R.string.update_install), onInstallReady)
        else -> DialogAction(stringResource(R.string.update_install), onInstall)
    }
    // Mandatory is tested first, so a mandatory update never offers Cancel, even mid-download;
    // installing also has no dismiss action.
    val dismissAction = when {
        mandatory -> null
        downloading -> DialogAction(stringResource(R.string.cancel), onCancelDownload)
        installing -> null
        else -> DialogAction(stringResource(R.string.update_later), onDismiss)
    }

    // The dialog's onDismiss is passed through unchanged, while the visible dismiss button follows
    // dismissAction above.
    AtlasDialog(
        title = stringResource(if (mandatory) R.string.update_mandatory else R.string.update_available),
        onDismiss = onDismiss,
        confirmAction = confirmAction,
        dismissAction = dismissAction,
        supporting = stringResource(R.string.update_version, update.version),
        icon = AppIcons.download,
        iconTone = if (mandatory) WebTone.AMBER else null,
        message = if (busy || ready || installBlocked || failure != null) {
            // Whenever the body shows a status note, the message is dropped so the note is the
            // only explanation.
            null
        } else if (mandatory) {
            stringResource(R.string.update_mandatory_message)
        } else {
            stringResource(R.string.update_duration_warning)
        },
        onDismissRequest = null,
        showRetentionNote = !mandatory && !busy,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The live null check lets DownloadStatus take a non-null state, because busy
                // being true already implies live exists but the compiler cannot see that.
                if (busy && live != null) {
                    DownloadStatus(live)
                } else if (installBlocked) {
                    InstallBlockedNote()
                } else if (ready) {
                    UpdateReadyNote()
                } else if (failure != null) {
                    FailureNote(failure)
                } else if (hasNotes) {
                    // The elvis fallback only satisfies the nullable type, since hasNotes already
                    // guarantees non-blank notes; the 180dp cap is lower than the 240dp default to
                    // keep the dialog compact.
                    ReleaseNotesBox(update.releaseNotes ?: "", maxHeight = 180.dp)
                }
            }
        },
    )
}

/**
 * Full-screen gate for a mandatory update: centered logo, tile, title, changelog and action.
 * No dialog chrome and no dismiss.
 */
@Composable
fun MandatoryUpdateScreen(
    update: PendingUpdate,
    onInstall: () -> Unit,
    ota: OtaDownloadState? = null,
    installBlocked: Boolean = false,
    onOpenSettings: () -> Unit = {},
    onRestart: () -> Unit = {},
    onInstallReady: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // This is the same version filter as the dialog uses, so state from another update is ignored
    // here too.
    val live = ota?.takeIf { it.versionCode == update.versionCode }
    // Busy is true only when live exists and is either in flight or installing.
    val busy = live?.let { it.inFlight || it.phase == OtaPhase.INSTALLING } == true
    val failure = live?.failure?.takeIf { live.phase == OtaPhase.FAILED && it != OtaFailure.PERMISSION }

    PageColouredStatusBar()
    // BoxWithConstraints supplies maxHeight, and heightIn(min = maxHeight) after verticalScroll
    // makes the column at least as tall as the screen. Short content is therefore centred by
    // Arrangement.Center, while long content scrolls.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The inner column caps the content at 480dp, so the gate stays narrow on wide
            // screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                JalvaViaLogo(size = 64.dp)
                Spacer(Modifier.height(18.dp))
                StatusTile(symbol = AppIcons.download, tone = WebTone.AMBER)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.update_mandatory),
                    modifier = Modifier.semantics { heading() },
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.update_version, update.version),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.update_mandatory_text),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // The changelog uses the 240dp default cap and scrolls inside its own box,
                // separately from the page scroll.
                if (!update.releaseNotes.isNullOrBlank()) {
                    Spacer(Modifier.height(20.dp))
                    ReleaseNotesBox(update.releaseNotes ?: "", title = stringResource(R.string.update_changelog))
                }
                Spacer(Modifier.height(20.dp))
                // The precedence matches the dialog body, but there is no cancel action here: a
                // download can only be restarted when canRestartNow allows it.
                if (busy && live != null) {
                    DownloadStatus(live)
                    live.takeIf { it.canRestartNow }?.let {
                        Spacer(Modifier.height(16.dp))
                        PrimaryActionButton(
                            text = stringResource(R.string.retry),
                            onClick = onRestart,
                            icon = AppIcons.refresh,
                        )
                    }
                } else if (installBlocked) {
                    InstallBlockedNote()
                    Spacer(Modifier.height(16.dp))
                    PrimaryActionButton(
                        text = stringResource(R.string.update_open_settings),
                        onClick = onOpenSettings,
                        icon = AppIcons.settings,
                    )
                } else if (live?.phase == OtaPhase.READY) {
                    UpdateReadyNote()
                    Spacer(Modifier.height(16.dp))
                    PrimaryActionButton(
                        text = stringResource(R.string.update_install),
                        onClick = onInstallReady,
                        icon = AppIcons.download,
                    )
                } else if (failure != null) {
                    FailureNote(failure)
                    Spacer(Modifier.height(16.dp))
                    PrimaryActionButton(
                        text = if (failure == OtaFailure.STORAGE) {
                            stringResource(R.string.update_download_and_install)
                        } else {
                            stringResource(R.string.retry)
                        },
                        onClick = onInstall,
                        icon = if (failure == OtaFailure.STORAGE) AppIcons.download else AppIcons.refresh,
                    )
                } else {
                    // Idle state, with no matching download, a blocked install or a failure: the
                    // only way forward is starting the download.
                    PrimaryActionButton(
                        text = stringResource(R.string.update_download_and_install),
                        onClick = onInstall,
                        icon = AppIcons.download,
                    )
                }
            }
        }
    }
}

/**
 * Clip comes before background and border so both follow the rounded shape. heightIn comes before
 * verticalScroll, so the box stops growing at maxHeight and scrolls inside, and padding after the
 * scroll keeps the inset within the scrolled content.
 */
@Composable
private fun ReleaseNotesBox(notes: String, title: String? = null, maxHeight: Dp = 240.dp) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, AtlasFormColors.fieldBorder, shape)
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title is drawn only when given; the dialog omits it and the full-screen gate passes
        // the changelog label.
        title?.let {
            Text(it, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        Text(
            text = notes,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Draws a progress bar and a one-line status for the current download phase.
 */
@Composable
private fun DownloadStatus(ota: OtaDownloadState) {
    // Percent is used only while downloading; in any other phase the bar is indeterminate, even if
    // a stale percent remains.
    val progress = ota.percent?.takeIf { ota.phase == OtaPhase.DOWNLOADING }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (progress != null) {
            // The percent is divided by 100f, so a percent of 37 draws the bar at 0.37.
            AtlasLinearProgress(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        } else {
            AtlasLinearProgress(modifier = Modifier.fillMaxWidth())
        }
        Text(
            text = when (ota.phase) {
                // When no percent is known, megabytes are shown instead: bytes divided by
                // 1,048,576 and formatted with one decimal in Locale.ROOT, so the separator is
                // always a dot. For example, 5,242,880 bytes shows "5.0".
                OtaPhase.DOWNLOADING -> progress?.let {
                    stringResource(R.string.update_downloading_progress, it)
                } ?: stringResource(
                    R.string.update_downloaded_mb,
                    String.format(Locale.ROOT, "%.1f", ota.bytes / 1_048_576.0),
                )
                OtaPhase.WAITING_TO_RETRY -> stringResource(R.string.update_waiting_retry)
                OtaPhase.WAITING_FOR_NETWORK -> stringResource(R.string.update_waiting_network)
                OtaPhase.INSTALLING -> stringResource(R.string.update_installing)
                else -> stringResource(R.string.update_preparing)
            },
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * This is the only non-warning note and is used once the download is ready.
 */
@Composable
private fun UpdateReadyNote() = SignInNote(
    text = stringResource(R.string.update_ready),
    icon = AppIcons.download,
    warning = false,
)

/**
 * Only STORAGE and FILE_MISSING get their own text; every other failure is worded as a network
 * failure.
 */
@Composable
private fun FailureNote(failure: OtaFailure) = SignInNote(
    text = when (failure) {
        OtaFailure.STORAGE -> stringResource(R.string.update_failed_storage)
        OtaFailure.FILE_MISSING -> stringResource(R.string.update_failed_file_missing)
        else -> stringResource(R.string.update_failed_network)
    },
    icon = AppIcons.warning,
    warning = true,
)

/**
 * The title and body strings are joined with a newline into a single warning note.
 */
@Composable
private fun InstallBlockedNote() = SignInNote(
    text = stringResource(R.string.update_install_blocked_title) + "\n" +
        stringResource(R.string.update_install_blocked_text),
    icon = AppIcons.warning,
    warning = true,
)
