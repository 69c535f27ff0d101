package me.jalvavia.util.mqtt

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish

import java.net.URI
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.model.terminal.MqttCommand
import me.jalvavia.data.model.terminal.MqttConnectionState
import me.jalvavia.data.model.terminal.MqttPrintJob
import me.jalvavia.data.model.terminal.MqttTerminalEvent
import me.jalvavia.data.model.terminal.MqttTerminalStatus
import me.jalvavia.data.model.terminal.TerminalConfig
import me.jalvavia.util.log.FileLogger

class MqttManager(
    private val appContext: Context,
    private val keyStore: SecureKeyStore,
    private val configStore: TerminalConfigStore
) {
    companion object {
        private const val TAG = "MqttManager"
        private const val KEEP_ALIVE_SECONDS = 30
        private const val RECONNECT_BASE_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_DELAY_MS = 30_000L
        private const val RECONNECT_BATTERY_IDLE_DELAY_MS = 5 * 60 * 1000L
        // Report to Bugsnag once after this many consecutive NOT_AUTHORIZED rejections.
        private const val AUTH_FAIL_NOTIFY_THRESHOLD = 5
    }

    // Consecutive NOT_AUTHORIZED rejections; reset to 0 on every successful CONNECTED.
    @Volatile private var consecutiveAuthFailures = 0

    private var client: Mqtt5AsyncClient? = null
    private var reconnectJob: Job? = null
    private var keyWaitJob: Job? = null
    private var currentBrokerUrl: String? = null

    // Delays between re-reads of a stored API key that could not be read.
    private val KEY_WAIT_BACKOFF_MS = longArrayOf(100L, 250L, 500L, 1_000L, 2_000L)
    /**
     * SupervisorJob keeps one failed job from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()

    private val _connectionState = MutableStateFlow(MqttConnectionState.DISCONNECTED)
    val connectionState: StateFlow<MqttConnectionState> = _connectionState.asStateFlow()

    var onCommandReceived: ((MqttCommand) -> Unit)? = null
    var onPrintJobReceived: ((MqttPrintJob) -> Unit)? = null
    var onConfigReceived: ((TerminalConfig) -> Unit)? = null

    // Every client carries the connect-attempt generation it was built for. The
    // generation is bumped on every connect() and every disconnect(), and a client's
    // callbacks are ignored unless they belong to the current generation.
    @Volatile private var connectGeneration = 0
    /**
     * This is the backoff exponent, reset by CONNECTED and by kickReconnect().
     */
    @Volatile private var reconnectAttempt = 0

    // How many client builds were discarded as already superseded by a newer connect.
    @Volatile private var supersededClients = 0

    // Session start timestamps for the disconnect epitaph, and the outage-log guards.
    @Volatile private var sessionStartElapsedMs = 0L
    @Volatile private var sessionStartUptimeMs = 0L
    @Volatile private var wasConnected = false
    @Volatile private var outageLogged = false

    // Power/screen receiver state and the keep-alive wakelock.
    @Volatile private var powerReceiverRegistered = false
    @Volatile private var wakeLock: PowerManager.WakeLock? = null

    // Wall-clock time of the last successful connection, 0 if never connected.
    @Volatile private var lastConnectedAtMs = 0L

    // Reconnects scheduled since the last drainReconnectCount().
    private val reconnectsSinceHeartbeat = java.util.concurrent.atomic.AtomicInteger(0)

    val isConnected: Boolean
        get() = _connectionState.value == MqttConnectionState.CONNECTED

    /** ISO-8601 timestamp of the last successful connection, or null if never connected */
    val lastConnectedAt: String?
        get() = lastConnectedAtMs.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).toString() }

    /** Whether the PARTIAL_WAKE_LOCK is currently held (true only while on external power and not disconnected). */
    val isWakeLockHeld: Boolean get() = wakeLock?.isHeld == true

    /** Uptime of the current MQTT session (since last successful CONNECTED), or null if not connected. */
    val currentSessionUptimeMs: Long? get() {
        // This guard returns null before the first CONNECTED, when the start time is still 0.
        if (!isConnected || sessionStartElapsedMs <= 0L) return null
        return SystemClock.elapsedRealtime() - sessionStartElapsedMs
    }

    /** Drain the reconnect-attempt counter. */
    fun drainReconnectCount(): Int = reconnectsSinceHeartbeat.getAndSet(0)

    /**
     * Connect to the MQTT broker with the stored API key.
     * Username = device ID, password = API key without its hwt_ prefix.
     */
    @Synchronized
    fun connect(brokerUrl: String) {
        val apiKey = keyStore.getApiKey("mqtt-connect")
        if (apiKey == null) {
            // A key is stored but couldn't be read: retry with backoff.
            // No key stored at all: nothing to do.
            if (keyStore.hasApiKey()) scheduleKeyWait(brokerUrl)
            else {
                Log.w(TAG, "Cannot connect: no API key")
                FileLogger.w(TAG, "Cannot connect: no API key (none stored)")
            }
            return
        }
        connect(brokerUrl, apiKey)
    }

    /**
     * Backoff re-read of the stored API key for [connect] — only reached
     * when [SecureKeyStore.hasApiKey] confirms a key exists but reading it
     * returned null. Gives up once [KEY_WAIT_BACKOFF_MS] is exhausted, until
     * the next connect trigger.
     */
    @Synchronized
    private fun scheduleKeyWait(brokerUrl: String) {
        // At most one key-wait job runs at a time; a further connect() during the wait reuses the
        // URL of the first call. The full schedule is 5 re-reads over 3850 ms.
        if (keyWaitJob?.isActive == true) return
        keyWaitJob = scope.launch {
            var recoveredAt = 0
            for (delayMs in KEY_WAIT_BACKOFF_MS) {
                delay(delayMs)
                // The count includes only re-reads, not the initial read in connect().
                recoveredAt++
                val key = keyStore.getApiKey("mqtt-key-wait")
                if (key != null) {
                    FileLogger.i(TAG, "MQTT key re-read recovered after $recoveredAt attempt(s) — connecting")
                    connect(brokerUrl, key)
                    return@launch
                }
            }
            FileLogger.w(TAG, "MQTT key unreadable after ${KEY_WAIT_BACKOFF_MS.size} " +
                "attempts (entry present, decrypt failing) — giving up until the next connect trigger")
        }
    }

    @Synchronized
    fun connect(brokerUrl: String, apiKey: String) {
        val deviceId = keyStore.getDeviceId()

        Log.i(TAG, "MQTT connect: broker=$brokerUrl, deviceId=$deviceId")

        // Skip only when already connected to the same broker.
        if (client != null && currentBrokerUrl == brokerUrl &&
            _connectionState.value == MqttConnectionState.CONNECTED
        ) {
            Log.d(TAG, "Already connected to $brokerUrl")
            return
        }

        currentBrokerUrl = brokerUrl
        reconnectJob?.cancel()
        reconnectJob = null

        // Claim a new generation and bring the old client down in one synchronized
        // step: from here on, every callback of any older attempt's client is
        // ignored, and an older attempt still building its client drops it.
        teardownClient()
        // The generation is claimed only after teardownClient() has detached the old client. Its
        // disconnect listener then runs asynchronously against the new value, reads as superseded
        // and can't start a retry.
        val generation = ++connectGeneration

        _connectionState.value = MqttConnectionState.CONNECTING

        // The receiver is registered on the first connect and kept until cleanup().
        ensurePowerAwareness()
        // Runs after the state leaves DISCONNECTED, so the lock is taken at once when plugged in.
        reconcileWakeLock()

        scope.launch {
            try {
                doConnect(brokerUrl, deviceId, apiKey, generation)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to connect to MQTT broker", e)
                // Only the first failure of an outage reaches Bugsnag. Once logOutageOnce() has
                // set outageLogged, repeated failures during the same outage are not reported
                // again.
                if (!outageLogged) Bugsnag.notify(e) {
                    it.addMetadata("mqtt", "action", "connect")
                    it.addMetadata("mqtt", "brokerUrl", brokerUrl)
                    it.addMetadata("mqtt", "generation", generation)
                    true
                }
                // Only the current attempt may drive the outage state. A superseded
                // attempt must not flip state to RECONNECTING (the current attempt
                // owns it) nor schedule a phantom retry with a stale generation.
                if (generation == connectGeneration) {
                    logOutageOnce(generation, "connect threw: ${e.message}")
                    _connectionState.value = MqttConnectionState.RECONNECTING
                    scheduleReconnect(generation)
                }
            }
        }
    }

    /**
     * Runs on the IO scope outside the monitor; shared state is only touched under the generation
     * checks.
     */
    private fun doConnect(brokerUrl: String, deviceId: String, apiKey: String, generation: Int) {
        val uri = URI(brokerUrl)
        val host = uri.host
        // ws/wss use the WebSocket transport; wss, ssl, mqtts and tls use TLS.
        val useWebSocket = uri.scheme?.lowercase() in setOf("wss", "ws")
        val useTls = uri.scheme?.lowercase() in setOf("wss", "ssl", "mqtts", "tls")
        val port = when {
            uri.port > 0 -> uri.port
            // An explicit port always wins (URI reports -1 when absent). Otherwise wss uses 443,
            // ws 80, TLS 8883 and plain 1883.
            useWebSocket -> if (useTls) 443 else 80
            useTls -> 8883
            else -> 1883
        }

        // removePrefix leaves a key without "hwt_" unchanged.
        val password = apiKey.removePrefix("hwt_")
        val statusTopic = "terminals/$deviceId/status"
        val willPayload = gson.toJson(MqttTerminalStatus(status = "offline"))

        // The client identifier is fixed per device. Under MQTT, a second session with the same
        // identifier makes the broker close the older one.
        val txBuilder = MqttClient.builder()
            .identifier("android-$deviceId")
            // Each listener carries its attempt's generation, so callbacks from a
            // superseded client are recognised and ignored.
            .addConnectedListener { _ ->
                if (generation != connectGeneration) {
                    Log.d(TAG, "Ignoring onConnected from superseded client gen=$generation " +
                        "(current=$connectGeneration)")
                    return@addConnectedListener
                }
                // Capture the attempt count before zeroing it.
                val attemptsTaken = reconnectAttempt
                Log.i(TAG, "Connected to MQTT broker")
                // wasConnected is false from the first disconnect until the next
                // CONNECTED, so "MQTT up" is logged once per outage.
                if (!wasConnected) {
                    FileLogger.i(TAG, "MQTT up (gen=$generation, attemptsTaken=$attemptsTaken, " +
                        "priorAuthFailures=$consecutiveAuthFailures, supersededClients=$supersededClients)")
                }
                wasConnected = true
                outageLogged = false
                lastConnectedAtMs = System.currentTimeMillis()
                sessionStartElapsedMs = SystemClock.elapsedRealtime()
                sessionStartUptimeMs = SystemClock.uptimeMillis()
                reconnectAttempt = 0
                // A successful CONNECTED proves credentials are good — clear the
                // auth-failure counter so a subsequent NOT_AUTHORIZED starts a fresh streak.
                consecutiveAuthFailures = 0
                _connectionState.value = MqttConnectionState.CONNECTED

                // Subscribing runs on every CONNECTED, including each reconnect, because every
                // attempt uses a freshly built client.
                subscribeToTopics(deviceId)
                publishOnlineStatus(deviceId)
            }
            .addDisconnectedListener { ctx ->
                val causeMsg = ctx.cause.message ?: ""
                Log.w(TAG, "Disconnected from MQTT broker: $causeMsg")

                // Ignore disconnects from an old attempt — otherwise the old
                // socket we just closed in connect would disturb the live connection.
                if (generation != connectGeneration) {
                    Log.d(TAG, "Ignoring onDisconnected from superseded client gen=$generation " +
                        "(current=$connectGeneration)")
                    return@addDisconnectedListener
                }

                // No-op when teardownClient() initiated this disconnect.
                if (_connectionState.value == MqttConnectionState.DISCONNECTED) {
                    return@addDisconnectedListener
                }

                // NOT_AUTHORIZED is the broker rejecting our credentials. Count
                // consecutive rejections and report once at the threshold.
                if (causeMsg.contains("NOT_AUTHORIZED", ignoreCase = true)) {
                    consecutiveAuthFailures += 1
                    Log.w(TAG, "Auth rejected (consecutiveAuthFailures=$consecutiveAuthFailures) — reconnecting with fresh credentials")
                    logOutageOnce(generation, "NOT_AUTHORIZED")
                    // The test is ==, not >=, so each streak is reported exactly once, at the 5th
                    // rejection. The CONNACK path and the disconnect path share this counter, and
                    // only a CONNECTED resets it.
                    if (consecutiveAuthFailures == AUTH_FAIL_NOTIFY_THRESHOLD) {
                        Bugsnag.notify(MqttAuthRejectedException(consecutiveAuthFailures)) {
                            it.addMetadata("mqtt", "consecutiveAuthFailures", consecutiveAuthFailures)
                            it.addMetadata("mqtt", "cause", causeMsg)
                            it.addMetadata("mqtt", "generation", generation)
                            true
                        }
                    }
                } else {
                    // Log the cause together with the session epitaph: how long the
                    // session lived and the device state at the moment it ended.
                    val cause = causeMsg.ifEmpty { "unknown" }
                    val epitaph = buildSessionEpitaph()
                    logOutageOnce(generation, "$cause [$epitaph]")
                }

                // Reconnect after every disconnect from the current attempt.
                _connectionState.value = MqttConnectionState.RECONNECTING
                scheduleReconnect(generation)
            }

        var mqtt5Builder: Mqtt5ClientBuilder
        if (useWebSocket) {
            mqtt5Builder = txBuilder
                .useMqttVersion5()
                .serverHost(host)
                .serverPort(port)
                .webSocketConfig()
                    // Serve MQTT over the WebSocket root path.
                    .serverPath("/")
                    .applyWebSocketConfig()
            if (useTls) {
                mqtt5Builder = mqtt5Builder.sslWithDefaultConfig()
            }
        } else {
            mqtt5Builder = txBuilder
                .useMqttVersion5()
                .serverHost(host)
                .serverPort(port)
            if (useTls) {
                mqtt5Builder = mqtt5Builder.sslWithDefaultConfig()
            }
        }

        // Building does not open a connection; that happens only at connectWith().send().
        val mqttClient = mqtt5Builder.buildAsync()

        // Install the new client only while its attempt is still current; a
        // superseded one is dropped before it ever connects.
        synchronized(this@MqttManager) {
            if (generation != connectGeneration) {
                supersededClients++
                Log.d(TAG, "Dropping client built by superseded gen=$generation " +
                    "(current=$connectGeneration), total=$supersededClients")
                // The dropped client never connected; errors from disconnecting it are ignored.
                try { mqttClient.disconnect() } catch (_: Exception) {}
                return
            }
            client = mqttClient
        }

        // The handler is installed before connecting, so messages arriving as soon as the
        // subscriptions complete, including retained config, are not missed. It receives only
        // publishes that match a subscription.
        mqttClient.publishes(MqttGlobalPublishFilter.SUBSCRIBED) { msg ->
            handleMessage(msg)
        }

        // Username is the device ID, password the API key without its hwt_ prefix.
        // The retained "offline" status is the last will.
        mqttClient.connectWith()
            .simpleAuth()
                .username(deviceId)
                .password(password.toByteArray(StandardCharsets.UTF_8))
                .applySimpleAuth()
            .keepAlive(KEEP_ALIVE_SECONDS)
            .willPublish()
                .topic(statusTopic)
                .payload(willPayload.toByteArray(StandardCharsets.UTF_8))
                .qos(MqttQos.AT_LEAST_ONCE)
                .retain(true)
                .applyWillPublish()
            .send()
            .whenComplete { connAck, throwable ->
            if (generation != connectGeneration) {
                // Lost the race before CONNACK: dispose of the orphan here so it
                // can't take over from the live client.
                supersededClients++
                Log.d(TAG, "Disposing orphan client at CONNACK, superseded gen=$generation " +
                    "(current=$connectGeneration), total=$supersededClients")
                try { mqttClient.disconnect() } catch (_: Exception) {}
                return@whenComplete
            }
            if (throwable != null) {
                Log.e(TAG, "MQTT connection failed", throwable)
                logOutageOnce(generation, "connect failed: ${throwable.message}")
                _connectionState.value = MqttConnectionState.RECONNECTING
                scheduleReconnect(generation)
            } else if (connAck.reasonCode != Mqtt5ConnAckReasonCode.SUCCESS) {
                Log.e(TAG, "MQTT connection rejected: ${connAck.reasonCode}")
                logOutageOnce(generation, "rejected: ${connAck.reasonCode}")
                if (connAck.reasonCode == Mqtt5ConnAckReasonCode.NOT_AUTHORIZED) {
                    consecutiveAuthFailures += 1
                    if (consecutiveAuthFailures == AUTH_FAIL_NOTIFY_THRESHOLD) {
                        Bugsnag.notify(MqttAuthRejectedException(consecutiveAuthFailures)) {
                            it.addMetadata("mqtt", "consecutiveAuthFailures", consecutiveAuthFailures)
                            it.addMetadata("mqtt", "reasonCode", connAck.reasonCode.toString())
                            it.addMetadata("mqtt", "generation", generation)
                            true
                        }
                    }
                }
                _connectionState.value = MqttConnectionState.RECONNECTING
                scheduleReconnect(generation)
            }
        }
    }

    /**
     * Log the onset of an outage — once per outage, i.e. until the next onConnected.
     * Extra disconnect signals in between are swallowed by this guard.
     *
     * Called per disconnect signal, so it also guarantees wasConnected is false
     * for the "down" period, which makes the "up" log a reliable outage-end signal.
     */
    private fun logOutageOnce(generation: Int, cause: String) {
        if (!outageLogged) {
            FileLogger.w(TAG, "MQTT down (gen=$generation): $cause — reconnecting")
            outageLogged = true
        }
        // This runs on every disconnect signal, not just the first, so "up" is logged after any
        // outage.
        wasConnected = false
    }

    /**
     * One-line session epitaph for the disconnect log: how long the session lived,
     * how much of it the device spent suspended (elapsed time minus awake uptime),
     * and the power/screen/lock/network state at the moment it ended. Durations
     * read "n/a" when no session start was recorded.
     */
    private fun buildSessionEpitaph(): String {
        val sessionMs =
            if (sessionStartElapsedMs > 0) SystemClock.elapsedRealtime() - sessionStartElapsedMs else -1L
        // elapsedRealtime counts deep sleep and uptimeMillis does not, so their difference is time
        // suspended. For example, a 600s session with 450s of awake uptime slept 150s. The result
        // is floored at 0.
        val sleptMs = if (sessionStartElapsedMs > 0)
            (sessionMs - (SystemClock.uptimeMillis() - sessionStartUptimeMs)).coerceAtLeast(0L)
        else -1L

        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val screen = if (pm?.isInteractive == true) "ON" else "OFF"
        val batteryOptExempt = pm?.isIgnoringBatteryOptimizations(appContext.packageName) == true
        val deviceIdle = pm?.isDeviceIdleMode == true
        val powerSave = pm?.isPowerSaveMode == true

        val bm = appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val charging = bm?.isCharging == true
        val pluggedIn = isPluggedIn

        val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val locked = km?.isKeyguardLocked == true

        val activityInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(activityInfo)
        // Smaller importance values mean more important, so <= FOREGROUND covers only foreground
        // processes.
        val foreground = activityInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

        return "session=${formatSeconds(sessionMs)} slept=${formatSeconds(sleptMs)} " +
            "screen=$screen locked=$locked fg=$foreground batteryOpt=$batteryOptExempt " +
            "charging=$charging plugged=$pluggedIn deviceIdle=$deviceIdle " +
            "powerSave=$powerSave net=${currentNetworkType()}"
    }

    private fun formatSeconds(ms: Long): String =
        if (ms >= 0) "%.1fs".format(Locale.US, ms / 1000.0) else "n/a"

    private fun currentNetworkType(): String {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "?"
        // "NONE" means there is no active network, while "?" means the connectivity service was
        // unavailable.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETH"
            else -> "OTHER"
        }
    }

    @Synchronized
    private fun scheduleReconnect(generation: Int) {
        // Only the current generation may drive reconnection, and at most one
        // retry job runs at a time; repeated failures back off exponentially
        // on the shared reconnectAttempt counter.
        if (generation != connectGeneration) return
        // A requested disconnect overrides any failure signal still arriving.
        if (_connectionState.value == MqttConnectionState.DISCONNECTED) return
        if (reconnectJob?.isActive == true) return

        // On battery with the screen off, every retry waits a flat 5 minutes (300000 ms), whatever
        // the attempt count. kickReconnect() cuts this wait short on power or screen events.
        val delayMs = if (!isPluggedIn && !isScreenOn()) {
            RECONNECT_BATTERY_IDLE_DELAY_MS
        } else {
            (RECONNECT_BASE_DELAY_MS * (1 shl reconnectAttempt.coerceAtMost(5)))
                .coerceAtMost(RECONNECT_MAX_DELAY_MS)
        }

        // The counter advances on the idle path too. Power returning then resumes backoff at a
        // high step unless kickReconnect() resets it.
        reconnectAttempt++
        // Counted here rather than on CONNECTED, so successful reconnects are
        // included too; drained by drainReconnectCount().
        reconnectsSinceHeartbeat.incrementAndGet()
        Log.d(TAG, "Scheduling MQTT reconnect (gen=$generation, attempt=$reconnectAttempt, in ${delayMs}ms)")

        reconnectJob = scope.launch {
            delay(delayMs)
            // The URL is read when the delay ends, not when the retry is scheduled, so the latest
            // broker set by connect() is used.
            val url = currentBrokerUrl
            if (url != null) {
                // This calls the one-argument connect(), which re-reads the API key on every
                // retry. A rotated key is therefore picked up without a restart.
                connect(url)
            } else {
                FileLogger.w(TAG, "MQTT reconnect aborted (gen=$generation): no broker URL")
            }
        }
    }

    // =========================
    //  Power awareness
    // =========================

    @Synchronized
    private fun ensurePowerAwareness() {
        if (powerReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ takes an explicit export flag; these are system broadcasts, so
                // NOT_EXPORTED still receives them. ACTION_SCREEN_ON is delivered only to
                // receivers registered from code.
                appContext.registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(powerReceiver, filter)
            }
            powerReceiverRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register MQTT power receiver", e)
        }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    // On external power, hold the CPU awake so the keepalive keeps firing.
                    reconcileWakeLock()
                    // Skip the battery-idle delay by reconnecting now.
                    kickReconnect("power-connected")
                }
                Intent.ACTION_POWER_DISCONNECTED -> reconcileWakeLock()
                Intent.ACTION_SCREEN_ON -> kickReconnect("screen-on")
            }
        }
    }

    /**
     * If we're currently reconnecting, the retry may be sitting in the
     * 5-min battery-idle delay. Power/screen events cancel that wait
     * and reconnect now.
     */
    private fun kickReconnect(reason: String) {
        val url = currentBrokerUrl ?: return
        // The check only acts while RECONNECTING. A connection that is CONNECTING, CONNECTED or
        // deliberately DISCONNECTED is left alone.
        if (_connectionState.value != MqttConnectionState.RECONNECTING) return
        FileLogger.i(TAG, "MQTT wake reconnect ($reason)")
        // The counter is zeroed before connect(), so the next failure backs off from 1s instead of
        // the cap.
        reconnectAttempt = 0  // start fast backoff again
        // connect() cancels the pending reconnectJob, which drops the long idle delay.
        connect(url)
    }

    /**
     * Set the partial wakelock to match reality: held iff we have external power AND
     * the state is not DISCONNECTED. On battery or disconnected it is released, so the
     * battery isn't drained while unplugged.
     */
    @Synchronized
    private fun reconcileWakeLock() {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        // The lock is held while CONNECTING, RECONNECTING or CONNECTED on external power, and
        // released only on battery or after disconnect().
        val wanted = isPluggedIn && _connectionState.value != MqttConnectionState.DISCONNECTED
        if (wanted) {
            val wl = wakeLock ?: powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "JalvaVia:mqtt-keepalive"
            ).apply { setReferenceCounted(false) }.also { wakeLock = it }
            if (!wl.isHeld) {
                // Acquired without a timeout; only reconcileWakeLock() or cleanup() releases it.
                wl.acquire()
                FileLogger.i(TAG, "MQTT wakelock ACQUIRED (on external power) — CPU held awake so keepalive fires")
            }
        } else {
            wakeLock?.let { wl ->
                if (wl.isHeld) {
                    wl.release()
                    FileLogger.i(TAG, "MQTT wakelock RELEASED (on battery / disconnected)")
                }
            }
        }
    }

    val isPluggedIn: Boolean
        get() {
            // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
            // anything. A plugged value of 0 means on battery.
            val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            return plugged != 0
        }

    private fun isScreenOn(): Boolean {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm?.isInteractive == true
    }

    private fun subscribeToTopics(deviceId: String) {
        // Before a client is installed nothing is subscribed; the next CONNECTED subscribes again.
        val mqttClient = client ?: return

        listOf(
            "terminals/$deviceId/config" to MqttQos.AT_LEAST_ONCE,
            "terminals/$deviceId/commands" to MqttQos.AT_LEAST_ONCE,
            "terminals/$deviceId/print" to MqttQos.AT_LEAST_ONCE
        ).forEach { (topic, qos) ->
            mqttClient.subscribeWith()
                .topicFilter(topic)
                .qos(qos)
                .send()
                .whenComplete { _, throwable ->
                    if (throwable != null) {
                        Log.e(TAG, "Failed to subscribe to $topic", throwable)
                        FileLogger.e(TAG, "Failed to subscribe to $topic", throwable)
                    } else {
                        Log.i(TAG, "Subscribed to $topic")
                    }
                }
        }
    }

    private fun handleMessage(publish: Mqtt5Publish) {
        val topic = publish.topic.toString()
        // A publish without a payload is dropped silently.
        val payload = publish.payloadAsBytes?.let { String(it, StandardCharsets.UTF_8) } ?: return

        // Payloads are cut to 200 characters in the debug log.
        Log.d(TAG, "Message received on $topic: ${payload.take(200)}")

        try {
            // Routing is by topic suffix only, matching the three subscribed topics.
            when {
                topic.endsWith("/config") -> {
                    val config = gson.fromJson(payload, TerminalConfig::class.java)
                    Log.i(TAG, "Config push received, appSettingsVersion=${config.appSettingsVersion}")
                    FileLogger.i(TAG, "Config push received, appSettingsVersion=${config.appSettingsVersion}")
                    onConfigReceived?.invoke(config)
                }
                topic.endsWith("/commands") -> {
                    val command = gson.fromJson(payload, MqttCommand::class.java)
                    Log.i(TAG, "Command received: ${command.type}")
                    FileLogger.i(TAG, "Command received: ${command.type}")
                    onCommandReceived?.invoke(command)
                }
                topic.endsWith("/print") -> {
                    val printJob = gson.fromJson(payload, MqttPrintJob::class.java)
                    Log.i(TAG, "Print job received: ${printJob.type}")
                    FileLogger.i(TAG, "Print job received: ${printJob.type}")
                    onPrintJobReceived?.invoke(printJob)
                }
                else -> {
                    Log.w(TAG, "Unknown topic: $topic")
                    FileLogger.w(TAG, "Unknown topic: $topic")
                }
            }
        } catch (e: Exception) {
            val msg = "Error handling MQTT message on $topic"
            Log.e(TAG, msg, e)
            FileLogger.e(TAG, msg, e)
            Bugsnag.notify(e) {
                it.addMetadata("mqtt", "topic", topic)
                true
            }
        }
    }

    private fun publishOnlineStatus(deviceId: String) {
        val topic = "terminals/$deviceId/status"
        val status = MqttTerminalStatus(
            status = "online",
            appVersion = "3.0.6"
        )
        val payload = gson.toJson(status)
        // Retained, so this overwrites the retained "offline" will left by an earlier ungraceful
        // drop.
        publish(topic, payload, MqttQos.AT_LEAST_ONCE, retain = true)
    }

    fun publishEvent(event: String, data: Map<String, Any?>? = null) {
        val deviceId = keyStore.getDeviceId()
        // Events are not retained; they are lost while client is null.
        val topic = "terminals/$deviceId/events"
        val msg = MqttTerminalEvent(event = event, data = data)
        val payload = gson.toJson(msg)
        publish(topic, payload, MqttQos.AT_LEAST_ONCE, retain = false)
    }

    private fun publish(topic: String, payload: String, qos: MqttQos, retain: Boolean) {
        // With no client the message is dropped without any log.
        client?.publishWith()
            ?.topic(topic)
            ?.payload(payload.toByteArray(StandardCharsets.UTF_8))
            ?.qos(qos)
            ?.retain(retain)
            ?.send()
            ?.whenComplete { _, throwable ->
                if (throwable != null) {
                    Log.e(TAG, "Failed to publish to $topic", throwable)
                    FileLogger.e(TAG, "Failed to publish to $topic", throwable)
                } else {
                    Log.d(TAG, "Published to $topic")
                }
            }
    }

    fun reconnect() {
        val url = currentBrokerUrl ?: return
        // disconnect() leaves the state DISCONNECTED, so connect() can't take its
        // already-connected shortcut and always builds a fresh client.
        disconnect()
        connect(url)
    }

    @Synchronized
    fun disconnect() {
        // The state is set first, so any listener firing during the teardown sees DISCONNECTED and
        // neither logs an outage nor schedules a retry.
        _connectionState.value = MqttConnectionState.DISCONNECTED
        reconnectJob?.cancel()
        reconnectJob = null
        keyWaitJob?.cancel()
        keyWaitJob = null
        // Invalidate in-flight attempts BEFORE the client closes: every live
        // callback of the torn-down client must read as "superseded".
        connectGeneration++
        FileLogger.i(TAG, "MQTT disconnect requested (gen=$connectGeneration)")
        // A requested disconnect is not an outage: reset the outage-log guards, and
        // release the wakelock since nothing needs the CPU awake off the broker.
        wasConnected = false
        outageLogged = false
        reconcileWakeLock()
        teardownClient()
    }

    /** Disconnect whatever client exists — the caller owns generation + reconnectJob. */
    private fun teardownClient() {
        val c = client ?: return
        // client is cleared before the disconnect is sent, so publish() and subscribeToTopics()
        // never use a closing client.
        client = null
        try {
            c.disconnectWith().send()
                .whenComplete { _, _ ->
                    Log.i(TAG, "Disconnected from MQTT broker")
                    FileLogger.i(TAG, "Disconnected from MQTT broker")
                }
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting", e)
            FileLogger.e(TAG, "Error disconnecting", e)
        }
    }

    fun cleanup() {
        disconnect()
        // disconnect() runs first so the wakelock is reconciled while the scope is still live.
        // Once the scope is cancelled, later launches on it never run.
        if (powerReceiverRegistered) {
            try { appContext.unregisterReceiver(powerReceiver) } catch (_: Exception) {}
            powerReceiverRegistered = false
        }
        wakeLock?.let {
            if (it.isHeld) try { it.release() } catch (_: Exception) {}
        }
        scope.cancel()
    }
}
