package me.jalvavia.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager

/**
 * True when the device is offline right now.
 *
 * Uses the merged view — a failing connectivity probe OR a network loss
 * (airplane mode etc.) flips it offline:
 *
 *   JalvaViaApplication.connectivityProbe.isOffline || NetworkStatusManager.status in (LOST, UNAVAILABLE)
 */
@Composable
fun useIsOffline(): Boolean {
    // Remembered so the application's probe is looked up once, not on every recomposition.
    val probe = remember { JalvaViaApplication.instance.connectivityProbe }
    val probeOffline by probe.isOffline.collectAsState()
    val netStatus by NetworkStatusManager.status.collectAsState()
    // Only LOST and UNAVAILABLE count as offline here; any other status leaves the result to the
    // probe.
    val networkLost = netStatus == NetworkStatus.LOST ||
            netStatus == NetworkStatus.UNAVAILABLE
    return probeOffline || networkLost
}

/** Same logic as `useIsOffline` but for non-Compose call sites. */
fun isOfflineNow(): Boolean {
    // Reads current values once; unlike useIsOffline, nothing re-runs on change, so call again for
    // fresh state.
    val status = NetworkStatusManager.status.value
    val networkLost = status == NetworkStatus.LOST ||
            status == NetworkStatus.UNAVAILABLE
    return JalvaViaApplication.instance.connectivityProbe.isOffline.value || networkLost
}

/**
 * True while the device itself has no network (LOST or UNAVAILABLE), as opposed to a network that
 * is up while the server is unreachable.
 */
@Composable
fun rememberDeviceOffline(): Boolean {
    val netStatus by NetworkStatusManager.status.collectAsState()
    return netStatus == NetworkStatus.LOST || netStatus == NetworkStatus.UNAVAILABLE
}
