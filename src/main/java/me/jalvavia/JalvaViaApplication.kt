package me.jalvavia

import android.app.Activity
import android.app.Application
import com.bugsnag.android.Bugsnag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.RoutedPrintMarkersStore
import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.remote.ApiClient
import me.jalvavia.data.repository.LogoRepository
import me.jalvavia.data.sales.InvoiceRequestBuilder
import me.jalvavia.data.sales.ReceiptSynthesizer
import me.jalvavia.data.sync.AuthFlowService
import me.jalvavia.data.sync.CashDepositCheckService
import me.jalvavia.data.sync.CertificateExpiryService
import me.jalvavia.data.sync.CompanyTaxStatusService
import me.jalvavia.data.sync.ConnectivityProbe
import me.jalvavia.data.sync.CustomerSearchService
import me.jalvavia.data.sync.HydrationService
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.data.sync.KitchenReadyWatcher
import me.jalvavia.data.sync.OfflineDepositService
import me.jalvavia.data.sync.OutboxProcessor
import me.jalvavia.data.sync.RoutingAckBus
import me.jalvavia.data.sync.RoutingPoller
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.data.sync.TablesEventBus
import me.jalvavia.data.sync.VatStatusSignerCheck
import me.jalvavia.data.sync.fiscal.PreSignService
import me.jalvavia.util.audio.KitchenAlertPlayer
import me.jalvavia.util.log.BuildBanner
import me.jalvavia.util.log.DeviceStateLogger
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.network.NetworkMonitor
import me.jalvavia.util.pdf.PdfStorageCleaner
import me.jalvavia.util.platform.DevicePlatform
import me.jalvavia.util.platform.HardwareManager
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.ThermalPrinterService
import me.jalvavia.util.terminal.TerminalManager

/**
 * The application object: builds the app-wide services once, on first use, and does the start-up
 * work that no screen owns (logging, crash reporting, device state, printer, print queue, kitchen
 * watcher). Screens reach it through [instance] / [getInstance].
 */
class JalvaViaApplication : Application() {

    companion object {
        private const val TAG = "JalvaViaApplication"
        private var app: JalvaViaApplication? = null

        @get:JvmName("instanceRef")
        val instance: JalvaViaApplication get() = app!!

        fun getInstance(): JalvaViaApplication = instance
    }

    /** Lives as long as the process; the offline services and watchers run on it. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @get:JvmName("sessionManagerRef")
    val sessionManager by lazy { SessionManager(this) }
    val settingsManager by lazy { SettingsManager(this).also { it.schemaProvider = { sessionManager.getSchemaName() ?: "" } } }
    val secureKeyStore by lazy { SecureKeyStore(this) }
    @get:JvmName("terminalConfigStoreRef")
    val terminalConfigStore by lazy { TerminalConfigStore(this) }
    @get:JvmName("offlineDataStoreRef")
    val offlineDataStore by lazy { OfflineDataStore(this) }
    @get:JvmName("offlineDatabaseRef")
    val offlineDatabase by lazy { OfflineDatabase.getInstance(this) }
    @get:JvmName("apiClientRef")
    val apiClient by lazy { ApiClient(this, sessionManager) }
    @get:JvmName("routedPrintMarkersRef")
    val routedPrintMarkers by lazy { RoutedPrintMarkersStore(this) }
    val tablesEventBus by lazy { TablesEventBus() }
    /** Routing acknowledgements from MQTT, read by the routing poller. */
    val routingAckBus by lazy { RoutingAckBus() }

    val terminalManager by lazy { TerminalManager(this) }

    val connectivityProbe: ConnectivityProbe by lazy {
        ConnectivityProbe(this, apiClient.syncService, appScope, onOnline = { outboxProcessor.triggerDrain() })
    }
    val outboxProcessor: OutboxProcessor by lazy {
        OutboxProcessor(
            apiClient.syncService, offlineDatabase, offlineDataStore, sessionManager, appScope,
            isOffline = { connectivityProbe.isOffline.value },
        )
    }
    private val vatStatusFlag by lazy { VatStatusFlagStore(this) { terminalConfigStore.isOfflineModeEnabled } }
    val hydrationService by lazy {
        HydrationService(apiClient.syncService, offlineDataStore, offlineDatabase, appScope, vatStatusFlag)
    }
    val authFlowService by lazy { AuthFlowService(apiClient.authService, sessionManager, apiClient.cookieJar) }

    val invoiceRequestBuilder by lazy { InvoiceRequestBuilder(sessionManager, terminalConfigStore) }
    val receiptSynthesizer by lazy { ReceiptSynthesizer(sessionManager, offlineDataStore) }
    val salesCatalogService by lazy {
        SalesCatalogService(apiClient.invoiceService, apiClient.articlesService, terminalConfigStore, offlineDataStore)
    }
    val cashDepositCheckService by lazy {
        CashDepositCheckService(
            apiClient.cashDepositService, sessionManager, settingsManager, terminalConfigStore, offlineDataStore,
            OfflineDepositService(offlineDatabase, offlineDataStore, sessionManager), connectivityProbe,
        )
    }
    val customerSearchService by lazy {
        CustomerSearchService(apiClient.invoiceService, terminalConfigStore, offlineDataStore)
    }
    val certificateExpiryService by lazy {
        CertificateExpiryService(offlineDataStore, terminalConfigStore, settingsManager)
    }
    val companyTaxStatusService by lazy {
        CompanyTaxStatusService(
            apiClient.companyService, apiClient.articlesService, sessionManager, terminalConfigStore,
            offlineDataStore, vatStatusSignerCheck,
        )
    }
    val vatStatusSignerCheck by lazy {
        VatStatusSignerCheck(
            vatStatusFlag,
            signerTaxEnabledRaw = { offlineDataStore.getSessionMe()?.company?.taxEnabled },
            offlineModuleEnabled = { terminalConfigStore.isOfflineModeEnabled },
            fetchServerTaxEnabled = {
                withContext(Dispatchers.IO) {
                    runCatching {
                        apiClient.companyService.getMyCompany().execute().body()?.data?.company?.taxEnabled
                    }.getOrNull()
                }
            },
            forceSignerHydration = { reason -> appScope.launch { hydrationService.hydrateForced(reason) } },
            scope = appScope,
        )
    }
    val invoiceSubmissionService by lazy {
        InvoiceSubmissionService(
            apiClient.invoiceService, sessionManager, terminalConfigStore, offlineDataStore, offlineDatabase,
            PreSignService(offlineDataStore, offlineDatabase), routingPoller, connectivityProbe,
            vatStatusFlag, vatStatusSignerCheck,
        )
    }
    val routingPoller by lazy { RoutingPoller(apiClient.invoiceService, routingAckBus) }
    val kitchenReadyWatcher by lazy {
        KitchenReadyWatcher(
            apiClient.tableService, sessionManager, settingsManager, terminalConfigStore, tablesEventBus,
            KitchenAlertPlayer(this), appScope,
        )
    }

    @get:JvmName("thermalPrinterRef")
    val thermalPrinter by lazy { ThermalPrinterService.getInstance(this) }
    val hardwareManager by lazy { HardwareManager(this) }
    @get:JvmName("printQueueServiceRef")
    val printQueueService by lazy {
        PrintQueueService(this, offlineDatabase, thermalPrinter, sessionManager, appScope)
    }
    val logoRepository by lazy { LogoRepository(apiClient.companyService, this) }

    /** A printer driver is connected, so a retried receipt can print now. */
    val isPrinterConfigured: Boolean get() = thermalPrinter.isAvailable()

    fun getSessionManager() = sessionManager
    fun getTerminalConfigStore() = terminalConfigStore
    fun getOfflineDataStore() = offlineDataStore
    fun getOfflineDatabase() = offlineDatabase
    fun getApiClient() = apiClient
    fun getRoutedPrintMarkers() = routedPrintMarkers
    fun getThermalPrinter() = thermalPrinter
    fun getPrintQueueService() = printQueueService

    override fun onCreate() {
        super.onCreate()
        app = this
        FileLogger.init(this)
        BuildBanner.log(this)
        Bugsnag.start(this)
        DeviceStateLogger(this) { terminalManager.mqttManager.isConnected }.start()
        NetworkMonitor(this) { terminalManager.mqttManager.isConnected }
        PdfStorageCleaner.cleanupOnStartup(this)
        // The printer that the hardware layer connects is the one receipts print on.
        hardwareManager.registerListener(object : HardwareManager.OnHardwareConnectedListener {
            override fun onHardwareConnected(platform: DevicePlatform) {
                hardwareManager.printer?.let { thermalPrinter.setPrinterImplementation(it) }
                printQueueService.onPrinterAvailable()
            }

            override fun onHardwareDisconnected() = thermalPrinter.clearPrinterImplementation()
        })
        hardwareManager.initialize()
        printQueueService.start()
        kitchenReadyWatcher.start()
    }

    /**
     * The start-up part of the offline services, bound to the activity that starts them: the
     * company's VAT status that offline signing reads.
     */
    suspend fun startOfflineServicesTask(activity: Activity) {
        FileLogger.i(TAG, "Offline services starting from ${activity.javaClass.simpleName}")
        companyTaxStatusService.refresh()
    }
}
