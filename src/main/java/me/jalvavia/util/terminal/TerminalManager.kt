package me.jalvavia.util.terminal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import com.google.gson.Gson
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.BuildConfig
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.model.invoice.FullInvoice
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.model.terminal.DeviceInfo
import me.jalvavia.data.model.terminal.HeartbeatRequest
import me.jalvavia.data.model.terminal.HeartbeatResponse
import me.jalvavia.data.model.terminal.MqttCommand
import me.jalvavia.data.model.terminal.MqttPrintJob
import me.jalvavia.data.model.terminal.PendingLogUpload
import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.data.model.terminal.ProvisionRequest
import me.jalvavia.data.model.terminal.SyncHealthData
import me.jalvavia.data.model.terminal.TerminalConfig
import me.jalvavia.data.model.terminal.TerminalFeatures
import me.jalvavia.data.model.terminal.TerminalStatus
import me.jalvavia.data.remote.TerminalService
import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.data.sales.RoutedReceiptPrinter
import me.jalvavia.data.sales.toRoutedSourcePrintReceipt
import me.jalvavia.data.sync.HydrationService
import me.jalvavia.data.sync.MqttDiagnostics
import me.jalvavia.data.sync.RoutingAckBus
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.data.sync.certificateRefetchAckEvent
import me.jalvavia.data.sync.readForcedHydrationRequest
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.mqtt.MqttForegroundService
import me.jalvavia.util.mqtt.MqttManager
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.remote.RemoteControlService
import me.jalvavia.util.storage.StorageMonitor
import me.jalvavia.util.update.InstallPermission
import me.jalvavia.util.update.OtaDownloadCoordinator
import me.jalvavia.util.update.OtaDownloadState
import me.jalvavia.util.update.OtaFailure
import me.jalvavia.util.update.OtaInstallWatch
import me.jalvavia.util.update.OtaUpdateService

/** Short display label for a [TerminalState], for logs. */
internal val TerminalState.label: String
    get() = when (this) {
        is TerminalState.Initializing -> "Initializing"
        is TerminalState.Provisioning -> "Provisioning"
        is TerminalState.WaitingForApproval -> "WaitingForApproval"
        is TerminalState.Active -> "Active"
        is TerminalState.Revoked -> "Revoked"
        is TerminalState.Inactive -> "Inactive($reason)"
        is TerminalState.KeyMissed -> "KeyMissed"
        is TerminalState.Error -> "Error($message)"
    }

/** Records the offline/online mode the terminal runs in from now on. */
internal fun applyOfflineMode(offline: Boolean, manager: TerminalManager) {
    manager.configStore.setOfflineMode(offline)
}

/**
 * The hardware terminal's life with the backend: provisioning and approval (the API key lands in
 * [SecureKeyStore]), the heartbeat (remote config, offered updates, key rotation, log requests,
 * POS-terminal activity), the MQTT link with its config, command and print topics, OTA downloads
 * and remote view. [state] drives the blockers that Početna shows.
 */
class TerminalManager(
    val context: Context,
    val terminalService: TerminalService = JalvaViaApplication.instance.apiClient.terminalService,
    val keyStore: SecureKeyStore = JalvaViaApplication.instance.secureKeyStore,
    internal val configStore: TerminalConfigStore = JalvaViaApplication.instance.terminalConfigStore,
) {
    companion object {
        private const val TAG = "TerminalManager"
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val PROVISION_POLL_INTERVAL_MS = 5_000L
        private const val STUCK_AFTER_MS = 2 * 60_000L
        private const val LOG_UPLOAD_MAX_ATTEMPTS = 3

        /** The broker the terminal connects to; a system property points it elsewhere (tests, the local run). */
        val brokerUrl: String get() = System.getProperty("jalvavia.mqtt.url") ?: BuildConfig.MQTT_BROKER_URL
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + TerminalExceptionHandler(CoroutineExceptionHandler))
    private val gson = Gson()
    private val app: JalvaViaApplication get() = JalvaViaApplication.instance

    internal val _state = MutableStateFlow<TerminalState>(TerminalState.Initializing)
    val state: StateFlow<TerminalState> = _state.asStateFlow()

    private val _pendingUpdate = MutableStateFlow<PendingUpdate?>(null)
    val pendingUpdate: StateFlow<PendingUpdate?> = _pendingUpdate.asStateFlow()

    val mqttManager = MqttManager(context, keyStore, configStore)
    private val otaUpdateService = OtaUpdateService(context)
    private val ota = OtaDownloadCoordinator(
        scope = scope,
        downloader = { url, onSnapshot, cancelCause ->
            otaUpdateService.download(url, onSnapshot) { cancelCause() ?: "superseded" }
        },
        gate = { if (StorageMonitor.isDiskCriticallyLow(context)) OtaFailure.STORAGE else null },
        tillOnline = OtaNetworkReady,
        isAppVisible = OtaForegroundCheck,
        nowMs = OtaElapsedRealtime,
    )
    val otaDownload: StateFlow<OtaDownloadState?> = ota.state
    private val remoteControl = RemoteControlService(terminalService, keyStore)
    private val diagnostics by lazy {
        MqttDiagnostics(context, mqttManager, app.offlineDatabase, app.offlineDataStore, app.sessionManager, app.hydrationService, scope)
    }

    private val heartbeatGate = FailureEpisodeGate()
    private var heartbeatJob: Job? = null
    private var pollJob: Job? = null
    private var stuckJob: Job? = null
    /** The update the operator put off with „Kasnije“; offered again only after a restart. */
    @Volatile private var dismissedVersionCode: Int? = null

    /** The log request whose upload is running, so a second heartbeat does not start it again. */
    @Volatile internal var activeLogUploadRequestId: String? = null

    init {
        mqttManager.onConfigReceived = { applyConfig(it, "mqtt") }
        mqttManager.onCommandReceived = { handleCommand(it) }
        mqttManager.onPrintJobReceived = { handlePrintJob(it) }
        scope.launch { _state.collect(TerminalStateLogger(Ref.ObjectRef(), this, this@TerminalManager)) }
        OtaInstallWatch.verify(context, BuildConfig.VERSION_CODE)
        scope.launch { resume() }
    }

    /** A stored key means the terminal was approved: go on with it; else provision once signed in. */
    private suspend fun resume() {
        if (keyStore.hasApiKey()) {
            val key = keyStore.getApiKey("resume")
            if (key == null) {
                _state.value = TerminalState.Error("API ključ terminala nije čitljiv", cause = "keystore read")
                return
            }
            _state.value = TerminalState.Active
            startHeartbeat(key)
            connectMqtt(key)
        } else if (app.sessionManager.isLoggedIn()) {
            provision(app.sessionManager.getCompanyTaxNumber(), "resume")
        }
    }

    // ─── Provisioning ────────────────────────────────────────────────────────────────────────

    fun needsProvisioning(): Boolean = !keyStore.hasApiKey()

    fun provisionWithTaxId(taxId: String) {
        scope.launch { provision(taxId, "post-login") }
    }

    /** Drops the key this device holds and asks for a new one. */
    fun reprovision(reason: String) {
        FileLogger.i(TAG, "REPROVISION reason=$reason")
        stop()
        keyStore.clearApiKey()
        scope.launch { provision(app.sessionManager.getCompanyTaxNumber(), reason) }
    }

    internal suspend fun provision(taxId: String?, reason: String) {
        pollJob?.cancel()
        _state.value = TerminalState.Provisioning
        val deviceId = keyStore.getDeviceId()
        val resp = try {
            terminalService.provision(
                ProvisionRequest(deviceId, Build.MANUFACTURER ?: "unknown", Build.MODEL ?: "unknown", BuildConfig.VERSION_NAME, taxId),
            )
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            FileLogger.w(TAG, "PROVISION_FAILED reason=$reason: ${e.javaClass.simpleName}: ${e.message}")
            _state.value = TerminalState.Error("Nema veze sa serverom", cause = "provision: ${e.javaClass.simpleName}")
            return
        }
        val body = resp.body()?.data
        if (!resp.isSuccessful || body == null) {
            _state.value = TerminalState.Error("Prijava terminala nije uspjela", cause = "provision HTTP ${resp.code()}")
            return
        }
        FileLogger.i(TAG, "PROVISIONED reason=$reason status=${body.status} (deviceId=$deviceId)")
        when {
            body.status == TerminalStatus.REVOKED -> _state.value = TerminalState.Revoked
            body.apiKey != null -> activate(body.apiKey)
            else -> {
                _state.value = TerminalState.WaitingForApproval
                pollJob = scope.launch {
                    while (isActive) {
                        delay(PROVISION_POLL_INTERVAL_MS)
                        if (_state.value != TerminalState.WaitingForApproval) break
                        pollOnce(deviceId)
                    }
                }
            }
        }
    }

    /** „Provjeri status“ while waiting for the approval. */
    fun pollPending() {
        scope.launch { pollOnce(keyStore.getDeviceId()) }
    }

    private suspend fun pollOnce(deviceId: String) {
        val activated = Ref.BooleanRef()
        val poll = try {
            pollProvisionStatus(this, deviceId, activated)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            FileLogger.w(TAG, "PROVISION_POLL_FAILED: ${e.javaClass.simpleName}: ${e.message}")
            return
        }
        if (!activated.element && poll.body()?.data?.status == TerminalStatus.REVOKED) _state.value = TerminalState.Revoked
    }

    private fun activate(key: String) {
        keyStore.saveApiKey(key)
        _state.value = TerminalState.Active
        startHeartbeat(key)
        connectMqtt(key)
    }

    // ─── Re-checks and blockers ──────────────────────────────────────────────────────────────

    fun recheckNow(reason: String) {
        FileLogger.i(TAG, "RECHECK reason=$reason state=${_state.value.label}")
        scope.launch {
            val key = keyStore.getApiKey("recheck")
            if (key != null) {
                sendHeartbeat(key)
                // Back from a refused key or revocation: the heartbeat and MQTT were stopped.
                if (_state.value == TerminalState.Active && heartbeatJob?.isActive != true) {
                    startHeartbeat(key)
                    connectMqtt(key)
                }
            } else if (!keyStore.hasApiKey()) {
                provision(app.sessionManager.getCompanyTaxNumber(), reason)
            }
        }
    }

    fun invalidate() = recheckNow("invalidate")

    fun fetchAndApplyActiveConfig() = recheckNow("fetch-config")

    /** The backend refused this POS terminal's licence: block until a heartbeat says it is active again. */
    fun markInactive(reason: String) {
        _state.value = TerminalState.Inactive(reason)
    }

    internal fun armStuckWatch(state: TerminalState) {
        stuckJob?.cancel()
        if (state is TerminalState.Active || state is TerminalState.Inactive) return
        stuckJob = scope.launch {
            delay(STUCK_AFTER_MS)
            if (_state.value == state) FileLogger.w(TAG, "STUCK in ${state.label} for ${STUCK_AFTER_MS / 60_000}min")
        }
    }

    // ─── Heartbeat ───────────────────────────────────────────────────────────────────────────

    fun startHeartbeat(apiKey: String) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                sendHeartbeat(keyStore.getApiKey("heartbeat") ?: apiKey)
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    internal suspend fun sendHeartbeat(apiKey: String) {
        val session = app.sessionManager
        // Taken before the call, so a VAT-status flag written while it is in flight outranks its answer.
        val vatGeneration = app.vatStatusSignerCheck.generation
        val schemaName = session.getSchemaName()
        val resp = try {
            terminalService.heartbeat(
                apiKey,
                HeartbeatRequest(
                    appVersion = BuildConfig.VERSION_NAME,
                    deviceInfo = deviceInfo(),
                    config = configStore.getCurrentConfig().copy(
                        features = TerminalFeatures(offlineMode = configStore.isOfflineModeEnabled),
                        appSettings = app.settingsManager.exportAsAppSettings(),
                        appSettingsVersion = configStore.appSettingsVersion,
                    ),
                    taxId = session.getCompanyTaxNumber(),
                    schemaName = session.getSchemaName(),
                    posTerminalId = session.getTerminalId().takeIf { it > 0 },
                    syncHealth = syncHealth(session.getSchemaName()),
                ),
            )
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            if (heartbeatGate.shouldReport(e.javaClass.simpleName)) {
                FileLogger.w(TAG, "HEARTBEAT failing for ${heartbeatGate.episodeDurationMs / 1000}s: ${e.javaClass.simpleName}: ${e.message}")
            }
            return
        }
        val body = resp.body()?.data
        when {
            resp.code() == 401 -> lostKey(TerminalState.KeyMissed, "the server does not know this key")
            resp.code() == 403 -> lostKey(TerminalState.Revoked, "the terminal was revoked")
            !resp.isSuccessful || body == null -> {
                if (heartbeatGate.shouldReport("HTTP ${resp.code()}")) FileLogger.w(TAG, "HEARTBEAT failing: HTTP ${resp.code()}")
            }
            else -> {
                heartbeatGate.onSuccess()?.let { FileLogger.i(TAG, "HEARTBEAT recovered after ${it.failures} failure(s)") }
                applyHeartbeat(body, vatGeneration, schemaName)
            }
        }
    }

    private fun lostKey(next: TerminalState, why: String) {
        FileLogger.w(TAG, "HEARTBEAT refused: $why — ${next.label}")
        _state.value = next
        stop()
    }

    private fun applyHeartbeat(hb: HeartbeatResponse, vatGeneration: Long, schemaName: String?) {
        when (hb.status) {
            TerminalStatus.REVOKED -> return lostKey(TerminalState.Revoked, "status revoked")
            TerminalStatus.PENDING -> _state.value = TerminalState.WaitingForApproval
            else -> when {
                hb.posTerminalActive == false -> _state.value = TerminalState.Inactive(hb.posTerminalInactiveReason ?: "inactive")
                hb.posTerminalActive == true || _state.value !is TerminalState.Inactive -> _state.value = TerminalState.Active
            }
        }
        hb.newApiKey?.let { key ->
            FileLogger.i(TAG, "KEY_ROTATED via heartbeat — saving and reconnecting")
            keyStore.saveApiKey(key)
            mqttManager.reconnect()
        }
        hb.modules?.let { modules ->
            modules["TBL"]?.let { configStore.isTblModuleEnabled = it }
            modules["LEZALJKE"]?.let { configStore.isLezaljkeModuleEnabled = it }
        }
        hb.config?.let { applyConfig(it, "heartbeat") }
        app.vatStatusSignerCheck.onHeartbeat(hb.vatStatusBlocked, vatGeneration, schemaName)
        offerUpdate(hb.update)
        hb.pendingLogUpload?.let { startLogUpload(it) }
    }

    private fun deviceInfo(): DeviceInfo {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val stat = runCatching { StatFs(context.filesDir.absolutePath) }.getOrNull()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        return DeviceInfo(
            batteryLevel = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            isCharging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            networkType = when {
                caps == null -> "NONE"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETH"
                else -> "OTHER"
            },
            signalStrength = caps?.signalStrength ?: 0,
            freeStorage = stat?.availableBytes ?: -1L,
            totalStorage = stat?.totalBytes ?: -1L,
            androidVersion = Build.VERSION.RELEASE ?: "?",
            sdkVersion = Build.VERSION.SDK_INT,
        )
    }

    private suspend fun syncHealth(schema: String?): SyncHealthData = SyncHealthData(
        outbox = schema?.let { s ->
            runCatching { app.offlineDatabase.syncOutboxDao().getStatusCounts(s).associate { it.status to it.count } }.getOrNull()
        } ?: emptyMap(),
        offlineEnabled = configStore.isOfflineModeEnabled,
        mqttConnected = mqttManager.isConnected,
        mqttLastConnectedAt = mqttManager.lastConnectedAt,
        mqttReconnectCount = mqttManager.drainReconnectCount(),
        plugged = mqttManager.isPluggedIn,
        mqttWakelockHeld = mqttManager.isWakeLockHeld,
        mqttSessionUptimeMs = mqttManager.currentSessionUptimeMs,
        ota = ota.health(),
        reportedAt = Instant.now().toString(),
    )

    // ─── Remote config ───────────────────────────────────────────────────────────────────────

    /**
     * Stores the pushed config and applies its app settings once per settings version. A change of the
     * offline mode on a terminal that already had a config restarts the app in the new mode.
     */
    @Synchronized
    internal fun applyConfig(config: TerminalConfig, source: String) {
        val hadConfig = configStore.getLastKnown() != null
        val wasOffline = configStore.isOfflineModeEnabled
        val newOffline = config.features?.offlineMode
        val restart = hadConfig && newOffline != null && newOffline != wasOffline
        configStore.save(if (restart) config.copy(features = config.features?.copy(offlineMode = null)) else config)
        config.appSettings?.let { settings ->
            val version = config.appSettingsVersion
            if (version == null || version > configStore.appSettingsVersion) {
                FileLogger.i(TAG, "CONFIG ($source) app settings v$version")
                app.settingsManager.applyRemoteSettings(settings)
                if (version != null) configStore.appSettingsVersion = version
            }
        }
        if (restart) {
            FileLogger.i(TAG, "CONFIG ($source) offline mode $wasOffline -> $newOffline — restarting")
            scope.launch {
                withContext(Dispatchers.Main) { showOfflineModeRestartToast(newOffline!!, this@TerminalManager) }
                performOfflineModeRestart(wasOffline, this@TerminalManager, newOffline!!)
            }
        }
    }

    // ─── MQTT ────────────────────────────────────────────────────────────────────────────────

    fun connectMqtt(apiKey: String) {
        mqttManager.connect(brokerUrl, apiKey)
        runCatching { MqttForegroundService.start(context) }
            .onFailure { FileLogger.w(TAG, "MQTT foreground service not started: ${it.message}") }
    }

    /** Heartbeat, approval polling, MQTT and remote view all stop; the key stays. */
    fun stop() {
        heartbeatJob?.cancel()
        pollJob?.cancel()
        mqttManager.disconnect()
        remoteControl.stop()
        runCatching { MqttForegroundService.stop(context) }
    }

    private fun handleCommand(command: MqttCommand) {
        val p = command.payload
        fun f(key: String) = (p?.get(key) as? Number)?.toFloat() ?: 0f
        when (command.type) {
            "testPrinter" -> scope.launch {
                val event = try {
                    RemoteTestPrint.event(app.thermalPrinter.printText("JalvaVia — test štampača\n${Instant.now()}\n\n"))
                } catch (e: Exception) {
                    RemoteTestPrint.EXCEPTION
                }
                mqttManager.publishEvent(event)
            }
            "forceHydration" -> {
                val request = readForcedHydrationRequest(p)
                scope.launch { runForcedHydration(request, request.batchId?.let { ", batchId=$it" } ?: "", this@TerminalManager) }
            }
            "refetchCertificate" -> scope.launch {
                val result = try {
                    app.hydrationService.hydrateForced("certificate-refetch")
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    HydrationService.HydrationResult.Failed(e.message ?: e.javaClass.simpleName)
                }
                mqttManager.publishEvent(certificateRefetchAckEvent(result))
            }
            "startRemoteView" -> remoteControl.start()
            "stopRemoteView" -> remoteControl.stop()
            "remoteTap" -> remoteControl.dispatchTap(f("x"), f("y"))
            "remoteSwipe" -> remoteControl.dispatchSwipe(f("startX"), f("startY"), f("endX"), f("endY"), (p?.get("durationMs") as? Number)?.toLong() ?: 300L)
            "remoteText" -> (p?.get("text") as? String)?.let { remoteControl.dispatchText(it) }
            "remoteBack" -> remoteControl.dispatchBack()
            "routingAck" -> p?.let { app.routingAckBus.tryEmit(gson.fromJson(gson.toJsonTree(it), RoutingAckBus.Ack::class.java)) }
            "tablesChanged" -> app.tablesEventBus.tryEmit(
                TablesEvent.StatusChanged(
                    sectionId = (p?.get("sectionId") as? Number)?.toInt(),
                    tableIds = (p?.get("tableIds") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
                ),
            )
            else -> if (!diagnostics.handleCommand(command.type, p)) FileLogger.w(TAG, "Unknown MQTT command: ${command.type}")
        }
    }

    /** A sale routed from a waiter's terminal, printed here on the main terminal. */
    private fun handlePrintJob(job: MqttPrintJob) {
        val data = job.data ?: return
        val invoice = data["invoice"]?.let { gson.fromJson(gson.toJsonTree(it), FullInvoice::class.java) } ?: run {
            FileLogger.w(TAG, "Print job ${job.type} without an invoice — ignored")
            return
        }
        val correlationId = data["correlationId"] as? String ?: ""
        scope.launch {
            val receipt = invoice.toRoutedSourcePrintReceipt(
                RoutingStatusResponse(correlationId = correlationId, status = "success", ikof = data["ikof"] as? String),
            )
            val outcome = RoutedReceiptPrinter.printReceiptDirect(receipt)
            mqttManager.publishEvent(
                if (outcome is RoutedPrintOutcome.Printed) "print:done" else "print:error",
                mapOf("correlationId" to correlationId, "type" to job.type),
            )
        }
    }

    // ─── Log requests ────────────────────────────────────────────────────────────────────────

    private fun startLogUpload(pending: PendingLogUpload) {
        val reqId = pending.requestId
        val prefs = context.getSharedPreferences("terminal_log_request", Context.MODE_PRIVATE)
        if (prefs.getString("requestId", null) != reqId) {
            prefs.edit().clear().putString("requestId", reqId).apply()
        }
        if (prefs.getBoolean("done", false) || activeLogUploadRequestId == reqId) return
        val attempts = prefs.getInt("attempts", 0)
        if (attempts >= LOG_UPLOAD_MAX_ATTEMPTS) return
        prefs.edit().putInt("attempts", attempts + 1).apply()
        activeLogUploadRequestId = reqId
        scope.launch { uploadRequestedLogs(pending, reqId, prefs, attempts + 1, this@TerminalManager) }
    }

    // ─── Updates ─────────────────────────────────────────────────────────────────────────────

    private fun offerUpdate(update: PendingUpdate?) {
        if (update == null) {
            _pendingUpdate.value = null
            return
        }
        ota.onOffered(update)
        if (update.isMandatory || update.versionCode != dismissedVersionCode) _pendingUpdate.value = update
    }

    fun startUpdate(update: PendingUpdate) = ota.start(update)

    fun dismissUpdate() {
        dismissedVersionCode = _pendingUpdate.value?.versionCode
        _pendingUpdate.value = null
        ota.onDismissed()
    }

    fun cancelUpdateDownload() {
        ota.cancel(mandatoryNow = _pendingUpdate.value?.isMandatory == true)
    }

    fun restartUpdateNow() = ota.restartNow(_pendingUpdate.value)

    fun installReadyUpdate(activity: Activity, autoLaunched: Boolean = false) {
        ota.handOff(
            auto = autoLaunched,
            origin = activity.javaClass.simpleName,
            recheck = { if (InstallPermission.isGranted(context)) null else OtaFailure.PERMISSION },
            fileExists = InstallReadyUpdateFilter,
            launch = { file, update -> otaUpdateService.handOffToInstaller(activity, file, update.version, update.versionCode) },
        )
    }

    fun onUpdateHostResumed() = ota.onHostResumed()
}
