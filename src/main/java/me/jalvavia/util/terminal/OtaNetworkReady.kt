/*
 * Reports network readiness: true only when the shared status is AVAILABLE, LOSING or
 * SERVER_ERROR.
 */
package me.jalvavia.util.terminal

import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager

internal object OtaNetworkReady : () -> Boolean {
    override fun invoke(): Boolean =
        NetworkStatusManager.status.value in
            setOf(NetworkStatus.AVAILABLE, NetworkStatus.LOSING, NetworkStatus.SERVER_ERROR)
}
