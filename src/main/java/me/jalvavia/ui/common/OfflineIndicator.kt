package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger

/** Offline limit; past it the indicator is hidden. */
private const val EXPIRED_HOURS = 24.0

/** Warning fires at hour 20 of offline operation (4 h before the limit). */
private const val WARNING_THRESHOLD_HOURS = 20.0

/** Tick frequency for the offline-hours readout. Once a minute is plenty. */
private const val POLL_INTERVAL_MS = 60_000L

private val Red700 = Color(0xFFD32F2F)

/**
 * Pick the banner kind. Pure — easy to unit test.
 *
 *   !isOffline || hours >= 24 → HIDDEN
 *   !offlineModeEnabled       → NO_INTERNET (device offline) / SERVER_DOWN
 *   hours >= 20               → OFFLINE_WARNING
 *   otherwise                 → OFFLINE_SELLING (device offline) / SERVER_OFFLINE_SELLING
 */
fun offlineIndicatorKind(
    isOffline: Boolean,
    hours: Double,
    offlineModeEnabled: Boolean,
    deviceOffline: Boolean,
): OfflineIndicatorKind = when {
    // This check comes first, so from hour 24 on nothing shows, even when offline mode is off or
    // the device has no network.
    !isOffline || hours >= EXPIRED_HOURS -> OfflineIndicatorKind.HIDDEN
    !offlineModeEnabled -> if (deviceOffline) OfflineIndicatorKind.NO_INTERNET else OfflineIndicatorKind.SERVER_DOWN
    // This is only reached with offline mode on, and it covers both device-offline and server-down
    // before they split below.
    hours >= WARNING_THRESHOLD_HOURS -> OfflineIndicatorKind.OFFLINE_WARNING
    deviceOffline -> OfflineIndicatorKind.OFFLINE_SELLING
    // Offline-enabled terminal with a reachable network but an unreachable
    // server: still an offline-selling indicator, not a warning.
    else -> OfflineIndicatorKind.SERVER_OFFLINE_SELLING
}

/** Warning text with the time left until the offline limit, e.g. "Preostalo: 3h 12min". */
fun offlineWarningText(hours: Double, deviceOffline: Boolean): String {
    // The result is clamped at 0 and truncated to whole minutes. For example, 20.8 h leaves 3.2 h,
    // which is 192 min and reads "3h 12min".
    val minutesLeft = ((EXPIRED_HOURS - hours).coerceAtLeast(0.0) * 60).toInt()
    return (if (deviceOffline) "Radite bez interneta" else "Server nije dostupan") +
        " \u00b7 Preostalo: ${minutesLeft / 60}h ${minutesLeft % 60}min"
}

/**
 * Sticky header indicator for the offline states (see [offlineIndicatorKind]).
 * Animates in and out; shows nothing while [OfflineIndicatorKind.HIDDEN].
 */
@Composable
fun OfflineIndicator(modifier: Modifier = Modifier) {
    val isOffline = useIsOffline()
    val hoursOffline = useHoursOffline(isOffline)
    // Device has no network at all, as opposed to network up but server unreachable.
    val deviceOffline = rememberDeviceOffline()
    // Terminal-level offline mode setting.
    val offlineModeEnabled by JalvaViaApplication.instance.terminalConfigStore
        .offlineModeFlow
        .collectAsState()

    val kind = offlineIndicatorKind(isOffline, hoursOffline, offlineModeEnabled, deviceOffline)

    // The unsent-receipts badge is only shown on the offline-selling variants,
    // so only count receipts there.
    val showUnsentBadge = kind == OfflineIndicatorKind.OFFLINE_SELLING ||
        kind == OfflineIndicatorKind.SERVER_OFFLINE_SELLING
    // The flag keeps receipt counting off while no selling banner is shown.
    val unsentCount = rememberUnsentReceipts(showUnsentBadge)

    // The effect is keyed on kind, so it logs once per change of banner kind, not on every
    // recomposition.
    LaunchedEffect(kind) {
        if (kind != OfflineIndicatorKind.HIDDEN) {
            FileLogger.i(
                "OfflineIndicator",
                "[offline-banner] $kind (offline mode ${if (offlineModeEnabled) "on" else "off"}, " +
                    "device ${if (deviceOffline) "without network" else "online, server unreachable"})",
            )
        }
    }

    AnimatedVisibility(
        visible = kind != OfflineIndicatorKind.HIDDEN,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        when (kind) {
            OfflineIndicatorKind.OFFLINE_SELLING,
            OfflineIndicatorKind.SERVER_OFFLINE_SELLING -> OfflineSellingLine(
                text = offlineSellingText(serverDown = kind == OfflineIndicatorKind.SERVER_OFFLINE_SELLING),
                waiting = unsentReceiptsLabel(unsentCount),
            )
            // Red countdown to the offline limit (warning from hour 20).
            OfflineIndicatorKind.OFFLINE_WARNING -> BannerLine(
                backgroundColor = Red700,
                icon = AppIcons.offline,
                message = offlineWarningText(hoursOffline, deviceOffline),
            )
            OfflineIndicatorKind.NO_INTERNET -> StatusLine(NetworkBannerKind.NO_INTERNET, null)
            // Red `Server nije dostupan` (offline mode off, network up).
            OfflineIndicatorKind.SERVER_DOWN -> BannerLine(
                backgroundColor = Red700,
                icon = AppIcons.serverDown,
                message = "Server nije dostupan",
            )
            // During the exit animation the content is recomposed with HIDDEN, so the banner
            // shrinks away with nothing drawn.
            OfflineIndicatorKind.HIDDEN -> Unit
        }
    }
}

/**
 * Tracks the hours offline from the connectivity probe. While online it
 * stays at 0 (no banner). Ticks once a minute while offline so the
 * "Preostalo: Hh Mmin" countdown stays current.
 */
@Composable
private fun useHoursOffline(isOffline: Boolean): Double {
    val probe = remember { JalvaViaApplication.instance.connectivityProbe }
    var hours by remember { mutableStateOf(0.0) }
    // The effect is keyed on isOffline, so going back online cancels the polling loop and resets
    // the value to 0 at once.
    LaunchedEffect(isOffline) {
        if (!isOffline) {
            hours = 0.0
            return@LaunchedEffect
        }
        while (true) {
            // The first read happens immediately and later reads come once per interval, so the
            // countdown can lag the probe by up to a minute.
            hours = probe.hoursOffline
            delay(POLL_INTERVAL_MS)
        }
    }
    return hours
}
