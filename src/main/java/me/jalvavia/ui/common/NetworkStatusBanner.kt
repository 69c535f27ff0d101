package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.buildAnnotatedString
import androidx.room.InvalidationTracker

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import me.jalvavia.util.pluralMe

private const val TAG = "NetworkStatusBanner"

/**
 * Banner above the content that reports the connection state: hidden while online, amber while the link
 * is unstable or while offline mode keeps sales going, red while this terminal cannot sell.
 */
@Composable
fun NetworkStatusBanner(
    modifier: Modifier = Modifier,
    // `true` when another surface already shows the offline state; see [networkBannerKind].
    deferToOfflineIndicator: Boolean = false,
) {
    val status by NetworkStatusManager.status.collectAsState()
    val serverErrorMessage by NetworkStatusManager.serverErrorMessage.collectAsState()
    // The store is looked up once per composition and reused across recompositions.
    val store = remember { JalvaViaApplication.instance.terminalConfigStore }
    val offlineModeEnabled by store.offlineModeFlow.collectAsState()
    // Only stands down while the device really is offline.
    val deferToAmbientIndicator = deferToOfflineIndicator && useIsOffline()

    // The deferral applies only while useIsOffline() agrees, so a server error alone never stands
    // the banner down when the device is online.
    val kind = networkBannerKind(status, offlineModeEnabled, deferToAmbientIndicator)

    // Log every change of the banner state.
    LaunchedEffect(kind) {
        // The effect is keyed on kind, so each state is logged once per change, not on every
        // recomposition.
        when (kind) {
            NetworkBannerKind.HIDDEN -> Unit

            NetworkBannerKind.OFFLINE_SELLING ->
                FileLogger.i(TAG, "[network-banner] no network, offline mode on — amber „Radite bez interneta“ (sales continue, signed on the device)")

            NetworkBannerKind.SERVER_OFFLINE_SELLING ->
                FileLogger.i(TAG, "[network-banner] server error, offline mode on — amber „Server nije dostupan — radite bez interneta“ (sales go to the outbox)")

            NetworkBannerKind.NO_INTERNET, NetworkBannerKind.NO_NETWORK ->
                FileLogger.i(TAG, "[network-banner] no network, offline mode off — red „${
                    if (kind == NetworkBannerKind.NO_INTERNET) "Nema internet veze" else "Mreža nije dostupna"
                }“ (this terminal cannot sell)")

            else -> FileLogger.d(TAG, "[network-banner] $kind")
        }
    }

    // Only counted while selling offline; otherwise the count is zero.
    val unsentReceipts = rememberUnsentReceipts(
        active = kind == NetworkBannerKind.OFFLINE_SELLING ||
            kind == NetworkBannerKind.SERVER_OFFLINE_SELLING,
    )

    // During the shrink the content recomposes with kind HIDDEN, so the band empties before it
    // collapses.
    AnimatedVisibility(
        visible = kind != NetworkBannerKind.HIDDEN,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        // The two offline-selling states get the amber line with the unsent count; everything else the status row.
        when (kind) {
            NetworkBannerKind.OFFLINE_SELLING,
            NetworkBannerKind.SERVER_OFFLINE_SELLING,
            -> OfflineSellingLine(
                text = offlineSellingText(serverDown = kind == NetworkBannerKind.SERVER_OFFLINE_SELLING),
                waiting = unsentReceiptsLabel(unsentReceipts),
            )
            else -> StatusLine(kind, serverErrorMessage)
        }
    }
}

/**
 * What the banner shows for the current network state.
 *
 * Distinct from OfflineIndicatorKind. The shared constant names do not make values convertible
 * between the two.
 */
enum class NetworkBannerKind {
    /** Nothing to report, or left to another indicator. */
    HIDDEN,

    /** The connection is unstable; amber warning. */
    UNSTABLE,

    /** The network is up but the server is not, and offline mode is off. */
    SERVER_ERROR,

    /** The server is down and offline mode is on, so sales continue; amber. */
    SERVER_OFFLINE_SELLING,

    /** A network link without internet access. */
    NO_INTERNET,

    /** No network at all. */
    NO_NETWORK,

    /** No network and offline mode is on, so sales continue on the device; amber. */
    OFFLINE_SELLING,
}

/**
 * Maps the network status and the offline-mode switch to the banner shown. With [deferNoNetwork] set, the
 * no-network states and a server error under offline mode are hidden, left to another indicator.
 */
fun networkBannerKind(
    status: NetworkStatus,
    offlineModeEnabled: Boolean,
    deferNoNetwork: Boolean = false,
): NetworkBannerKind = when (status) {
    NetworkStatus.AVAILABLE -> NetworkBannerKind.HIDDEN
    NetworkStatus.LOSING -> NetworkBannerKind.UNSTABLE
    // A server error is hidden by deferral only under offline mode; with offline mode off it
    // always shows as SERVER_ERROR.
    NetworkStatus.SERVER_ERROR -> when {
        offlineModeEnabled -> when {
            deferNoNetwork -> NetworkBannerKind.HIDDEN
            else -> NetworkBannerKind.SERVER_OFFLINE_SELLING
        }
        else -> NetworkBannerKind.SERVER_ERROR
    }
    // The deferral check comes before offline mode, so a deferring banner hides LOST and
    // UNAVAILABLE even when offline mode is on.
    NetworkStatus.LOST, NetworkStatus.UNAVAILABLE -> when {
        deferNoNetwork -> NetworkBannerKind.HIDDEN
        offlineModeEnabled -> NetworkBannerKind.OFFLINE_SELLING
        else -> when (status) {
            NetworkStatus.LOST -> NetworkBannerKind.NO_INTERNET
            else -> NetworkBannerKind.NO_NETWORK
        }
    }
}

/** "N čeka slanje" for a positive count, `null` otherwise. */
fun unsentReceiptsLabel(count: Int): String? =
    if (count <= 0) null else "$count ${pluralMe(count, "čeka", "čekaju", "čeka")} slanje"

/** The amber line's text, naming the server when it is the server that is down. */
fun offlineSellingText(serverDown: Boolean): String =
    if (serverDown)
        "Server nije dostupan — radite bez interneta"
    else
        "Radite bez interneta"

/** Tone and text of the status row, or `null` for the states it does not show. */
fun statusLineBand(
    kind: NetworkBannerKind,
    serverErrorMessage: String?,
): Pair<BandTone, String>? = when (kind) {
    NetworkBannerKind.UNSTABLE -> BandTone.AMBER to "Veza je nestabilna"
    NetworkBannerKind.NO_INTERNET -> BandTone.RED to "Nema internet veze"
    NetworkBannerKind.NO_NETWORK -> BandTone.RED to "Mreža nije dostupna"
    NetworkBannerKind.SERVER_ERROR -> BandTone.RED to (
        serverErrorMessage ?: "Greška servera"
    )
    NetworkBannerKind.HIDDEN,
    NetworkBannerKind.SERVER_OFFLINE_SELLING,
    NetworkBannerKind.OFFLINE_SELLING,
    -> null
}

/** One status row for the unstable, no-network and server-error states. */
@Composable
fun StatusLine(kind: NetworkBannerKind, serverErrorMessage: String?) {
    // States that statusLineBand maps to null render nothing. This includes HIDDEN while
    // AnimatedVisibility plays the exit animation with the content still composed.
    val (tone, message) = statusLineBand(kind, serverErrorMessage) ?: return
    val icon = when (kind) {
        NetworkBannerKind.UNSTABLE -> AppIcons.warning
        NetworkBannerKind.SERVER_ERROR -> AppIcons.error
        else -> AppIcons.offline
    }
    StatusBand(tone = tone, text = message, icon = icon)
}

/** A red band with an icon and a message. */
@Composable
fun BannerLine(backgroundColor: Color, icon: ImageVector, message: String) {
    StatusBand(tone = BandTone.RED, text = message, icon = icon)
}

/** The amber offline-selling line, with the unsent count appended when there is one. */
@Composable
fun OfflineSellingLine(text: String, waiting: String?) {
    // The amber ink colour is passed on so the unsent count is drawn in the band's own tone.
    val ink = rememberBandColors(BandTone.AMBER).ink
    StatusBand(
        tone = BandTone.AMBER,
        text = buildAnnotatedString {
            append(text)
            if (waiting != null) {
                append(" · ")
                appendCounted(waiting, ink)
            }
        },
        icon = AppIcons.offline,
    )
}

/**
 * Number of unsent invoices in the sync outbox while [active], recounted whenever the `sync_outbox` table
 * changes; zero otherwise.
 */
@Composable
fun rememberUnsentReceipts(active: Boolean): Int {
    // The state is remembered so the last count survives recomposition; the effect is the only
    // writer.
    val count = remember { mutableIntStateOf(0) }
    LaunchedEffect(active) {
        if (!active) {
            count.intValue = 0
            return@LaunchedEffect
        }
        val app = JalvaViaApplication.instance
        // Without a schema the effect ends at once, and the count stays zero because the inactive
        // branch or the initial state already set it.
        val schema = app.sessionManager.getSchemaName() ?: return@LaunchedEffect
        // Conflated, so invalidations that arrive while a count is running collapse into a single
        // recount.
        val signal = Channel<Unit>(Channel.CONFLATED)
        val observer = object : InvalidationTracker.Observer(arrayOf("sync_outbox")) {
            override fun onInvalidated(tables: Set<String>) {
                // trySend does not suspend, so it can be called from this non-suspending callback.
                signal.trySend(Unit)
            }
        }
        var tracker: androidx.room.InvalidationTracker? = null
        try {
            // The tracker is assigned only after addObserver returns, so finally removes only an
            // observer that was actually added.
            tracker = withContext(Dispatchers.IO) {
                app.offlineDatabase.invalidationTracker.also { it.addObserver(observer) }
            }
            // An initial pass so the count is there before the first table change.
            signal.trySend(Unit)
            // This loop ends only by cancellation or by an exception from the count.
            while (true) {
                signal.receive()
                count.intValue = withContext(Dispatchers.IO) {
                    app.offlineDatabase.syncOutboxDao().countUnsyncedInvoicesUnderTcr(schema, null)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so the loop below stops when [active] changes or the banner leaves
            // composition; the catch-all after it would otherwise swallow the cancellation.
            throw e
        } catch (e: Exception) {
            // Fall back to zero, which shows the line without a count.
            FileLogger.w(TAG, "[network-banner] unsent-receipt count unavailable — showing the line without it: ${e.javaClass.simpleName}")
            // After a failure the effect has ended, so nothing recounts until [active] changes
            // again.
            count.intValue = 0
        } finally {
            // Unregister the observer even when cancelled.
            tracker?.let { t ->
                withContext(NonCancellable + Dispatchers.IO) {
                    t.removeObserver(observer)
                }
            }
        }
    }
    return count.intValue
}
