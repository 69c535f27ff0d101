/*
 * Listens to Android connectivity callbacks for internet-capable networks and turns them into
 * NetworkStatus updates on NetworkStatusManager. Each event writes a FileLogger line that includes
 * the MQTT state from the injected lambda. Construction publishes an initial status from the
 * active network and only then registers the callback, so later events build on that value. A
 * network counts as available only when it has both INTERNET and VALIDATED. A losing or lost
 * network leaves the status unchanged when a different validated default network already carries
 * traffic. The last logged capability signature is the only mutable state shared between
 * callbacks.
 */
package me.jalvavia.util.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import me.jalvavia.util.log.FileLogger

/**
 * Monitors network connectivity and updates NetworkStatusManager.
 *
 * Every network event is logged: INFO for an upgrade or a kept status, WARN for a downgrade.
 */
class NetworkMonitor(
    context: Context,
    private val isMqttConnected: () -> Boolean = { false }
) {

    private companion object {
        const val TAG = "NetworkState"
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Holds the last signature logged by onCapabilitiesChanged, and null means the next change is
    // always logged. onLost resets it, so a network that comes back is logged again.
    private var lastCapsSignature: String? = null

    /** "up"/"down" MQTT state for the log lines. */
    private fun mqttState(): String =
        runCatching { isMqttConnected() }.getOrDefault(false).let { if (it) "up" else "down" }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            val caps = connectivityManager.getNetworkCapabilities(network)
            // onAvailable can fire before validation completes. An unvalidated network is only
            // logged here and is promoted later by onCapabilitiesChanged once VALIDATED appears.
            if (caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "onAvailable")
            }
            FileLogger.i(TAG, "Network AVAILABLE — ${describe(network)} mqtt=${mqttState()}")
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            // Example: Wi-Fi network A is losing while validated cellular network B is already the
            // default. This returns true, and the status stays as it was.
            if (anotherValidatedNetworkCarriesUs(network)) {
                // Being *replaced* is not going down: the default network is a different,
                // validated one, so the status is kept.
                FileLogger.i(
                    TAG,
                    "Network LOSING (${maxMsToLive}ms) — ${describe(network)}, not the default " +
                        "network; the default is validated, status kept mqtt=${mqttState()}"
                )
                return
            }
            NetworkStatusManager.updateNetworkStatus(NetworkStatus.LOSING, "onLosing")
            FileLogger.w(TAG, "Network LOSING (${maxMsToLive}ms) — ${describe(network)} mqtt=${mqttState()}")
        }

        override fun onLost(network: Network) {
            // Cleared before the early return, so capability logging restarts even when the status
            // is kept.
            lastCapsSignature = null
            if (anotherValidatedNetworkCarriesUs(network)) {
                FileLogger.i(
                    TAG,
                    "Network LOST — not the default network; the default is validated, " +
                        "status kept mqtt=${mqttState()}"
                )
                return
            }
            NetworkStatusManager.updateNetworkStatus(NetworkStatus.LOST, "onLost")
            FileLogger.w(TAG, "Network LOST — ${describe(network)} mqtt=${mqttState()}")
        }

        override fun onUnavailable() {
            NetworkStatusManager.updateNetworkStatus(NetworkStatus.UNAVAILABLE, "onUnavailable")
            FileLogger.w(TAG, "Network UNAVAILABLE — mqtt=${mqttState()}")
        }

        // Deduplicated so a change in the signature is logged once.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val signature = signatureOf(networkCapabilities)
            // There is one signature for the whole monitor, not one per network. A network
            // flipping from validated=false to validated=true logs each transition, and identical
            // repeats stay silent. Two networks reporting in turn log every time.
            if (signature != lastCapsSignature) {
                lastCapsSignature = signature
                FileLogger.i(TAG, "Network CHANGED — $signature mqtt=${mqttState()}")
            }

            val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val internet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // This sets AVAILABLE on every validated callback, not only when the signature
            // changes. Losing validation does not downgrade the status here.
            if (validated && internet) {
                NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "network validated")
            }
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            FileLogger.w(TAG, "Network ${if (blocked) "BLOCKED" else "UNBLOCKED"} — ${describe(network)} mqtt=${mqttState()}")
        }
    }

    init {
        // The request asks only for INTERNET, so callbacks also arrive for networks that are not
        // yet validated. That is why each handler checks VALIDATED itself.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If anything in this block throws, any status already published stays set. The monitor
        // then sends no further updates, because no callback is registered.
        try {
            // Set initial status and log it.
            val initialAvailable = isNetworkAvailable()
            // Having no usable network at start is reported as LOST, not UNAVAILABLE.
            val initialState = if (initialAvailable) NetworkStatus.AVAILABLE else NetworkStatus.LOST
            NetworkStatusManager.updateNetworkStatus(initialState, "app start")

            val active = connectivityManager.activeNetwork
            FileLogger.i(
                TAG,
                "Network initial status $initialState — ${active?.let(::describe) ?: "no active network"}"
            )

            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            // Don't crash when the callback can't be registered.
            FileLogger.w(TAG, "Network callback not registered — ${e.message}")
        }
    }

    /** Readable, comparable snapshot of a network's transport + validation state. */
    private fun describe(network: Network): String =
        signatureOf(connectivityManager.getNetworkCapabilities(network))

    private fun signatureOf(caps: NetworkCapabilities?): String {
        // When the system returns no capabilities, the result is a shorter string without the
        // internet field.
        if (caps == null) return "transport=? validated=?"
        // Order matters for networks with several transports: one with both WIFI and CELLULAR
        // reports WIFI, giving for example "transport=WIFI validated=true internet=true".
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETH"
            else -> "OTHER"
        }
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        return "transport=$transport validated=$validated internet=$internet"
    }

    /**
     * True when the default network is a *different* one and it's validated, so the affected
     * network is not the one we depend on.
     *
     * Compares by [Network] handle rather than transport type: two Wi-Fi networks are
     * a real handover too.
     */
    private fun anotherValidatedNetworkCarriesUs(affected: Network): Boolean {
        // Any missing piece counts as no replacement, so the caller downgrades the status. No
        // default network, the affected network being the default itself, or absent capabilities
        // all return false.
        val active = connectivityManager.activeNetwork ?: return false
        if (active == affected) return false
        val activeCaps = connectivityManager.getNetworkCapabilities(active) ?: return false
        return activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // Used for the initial status. It looks only at the current default network and requires both
    // INTERNET and VALIDATED.
    fun isNetworkAvailable(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
