package me.jalvavia.util.platform

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.CiontekPrinter
import me.jalvavia.util.printer.IncarPrinter
import me.jalvavia.util.printer.MockPrinter
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.SerialPortPrinter
import me.jalvavia.util.printer.SunmiPrinter
import me.jalvavia.util.printer.ThermalPrinterInterface
import me.jalvavia.util.printer.ZcsPrinter
import pos.paylib.posPayKernel
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Stable, log-friendly name for a [ThermalPrinterInterface] implementation,
 * derived from its concrete class. Falls back to the class's simple name for
 * unknown implementations. Returns `"none"` for a null printer.
 */
fun printerDriverName(printer: ThermalPrinterInterface?): String = when (printer) {
    // Branch order matters: null is checked first. Each `is` also matches subclasses, so a
    // subclass reports its parent's name, not its own.
    null -> "none"
    is MockPrinter -> "mock"
    is ZcsPrinter -> "zcs"
    is SunmiPrinter -> "sunmi"
    is CiontekPrinter -> "ciontek"
    is IncarPrinter -> "incar"
    is SerialPortPrinter -> "serial"
    else -> printer.javaClass.simpleName
}

/**
 * Manages hardware initialization and cleanup across different POS platforms.
 */
class HardwareManager(private val context: Context) {

    private val settingsManager: SettingsManager by lazy { SettingsManager(context) }

    companion object {
        private const val TAG = "HardwareManager"
        private const val RECONNECT_DELAY_MS = 5000L

        /**
         * Delay before each successive init retry. The last value repeats indefinitely.
         */
        private val RETRY_BACKOFF_MS = longArrayOf(
            5_000L, 15_000L, 30_000L, 60_000L, 300_000L
        )
    }

    /**
     * All posted work runs on the main thread, which is what keeps retryAttempt and
     * pendingInitRetry single-threaded.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Backoff state for init retries — only touched on the main (handler) thread.
    private var retryAttempt = 0
    private var pendingInitRetry: Runnable? = null

    /**
     * Bumped on cleanup() and on every re-initialize. Async init callbacks (e.g. the Ciontek
     * SDK's onConnectPaySDK) capture the generation they were starting under and ignore
     * results from superseded cycles, so a callback arriving after a printer-settings change
     * cannot overwrite the new printer with a stale one.
     */
    @Volatile
    private var initGeneration = 0

    /**
     * True while an inline init pass is running. A settings change that lands mid-init is
     * deferred by checkPrinterSettings() instead of tearing down a half-built printer.
     */
    @Volatile
    private var initializing = false

    /**
     * The PrinterSettings that [printer] was built from. Null means no printer has been built
     * yet, which lets reinitializeIfSettingsChanged() distinguish "first build" from
     * "settings changed".
     */
    @Volatile
    private var builtFrom: PrinterSettings? = null

    /** Current settings of the printer family (type, serial port, baud rate). */
    private fun currentPrinterSettings(): PrinterSettings = PrinterSettings.of(
        settingsManager.printerTypeEnum,
        settingsManager.serialPortPath.value,
        settingsManager.serialBaudRate.value
    )

    /** Diagnostic name of [printer]'s driver. */
    val printerDriver: String get() = printerDriverName(printer)

    /** Whether the printer settings differ from those the current printer was built from. */
    fun printerSettingsChanged(): Boolean {
        // Read once so that the null check and the comparison use the same snapshot of the
        // volatile.
        val built = builtFrom
        return built != null && built != currentPrinterSettings()
    }

    /** Currently detected platform */
    val platform: DevicePlatform by lazy { PlatformDetector.detect(context) }

    /** Current active printer instance */
    @Volatile
    var printer: ThermalPrinterInterface? = null
        private set

    /** Whether hardware is connected and ready */
    @Volatile
    var isConnected = false
        private set

    /**
     * Whether the last hardware-init attempt failed. Cleared by notifyConnected() and cleanup().
     */
    @Volatile var initFailed: Boolean = false
        private set

    // Listeners for hardware connection events
    private val listeners = CopyOnWriteArraySet<OnHardwareConnectedListener>()

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Platform-specific instances
    private var ciontekKernel: posPayKernel? = null
    private var sunmiPrinter: SunmiPrinter? = null
    private var zcsPrinter: ZcsPrinter? = null
    private var incarPrinter: IncarPrinter? = null
    private var serialPortPrinter: SerialPortPrinter? = null

    /** Listener interface for hardware connection events */
    interface OnHardwareConnectedListener {
        fun onHardwareConnected(platform: DevicePlatform)
        fun onHardwareDisconnected() {}
    }

    /**
     * Registers a listener for hardware connection events.
     * If hardware is already connected, listener will be notified immediately.
     */
    fun registerListener(listener: OnHardwareConnectedListener) {
        listeners.add(listener)
        if (isConnected) {
            // Posted so that the listener is called on the main thread, like every other
            // notification.
            handler.post { listener.onHardwareConnected(platform) }
        }
    }

    /**
     * Unregisters a hardware connection listener.
     */
    fun unregisterListener(listener: OnHardwareConnectedListener) {
        listeners.remove(listener)
    }

    /**
     * Initializes hardware for the current platform. While this pass runs, [initializing]
     * is set so settings checks are deferred until it returns.
     */
    fun initialize() {
        // Cleared in finally so that an exception from an init path cannot leave settings checks
        // deferred forever.
        initializing = true
        try {
            initializeNow()
        } finally {
            initializing = false
        }
    }

    private fun initializeNow() {
        Log.i(TAG, "Initializing hardware for platform: $platform")
        // Recorded before any step can fail, so a failed or still-pending init still counts as
        // built from these settings. Retries with unchanged settings never trigger a rebuild,
        // while a settings change does.
        builtFrom = currentPrinterSettings()

        // Logged once per instance, not on every retry of initialize().
        if (!bootDiagnosticsLogged) {
            bootDiagnosticsLogged = true
            logBootDiagnostics()
        }

        // Check for serial port printer first (works on all platforms)
        val printerType = settingsManager.printerTypeEnum
        Log.i(TAG, "Printer type from settings: $printerType")

        // Checked before the platform switch, so a serial setting takes priority over the built-in
        // SDK printer on every platform.
        if (printerType == SettingsManager.PrinterType.SERIAL) {
            initializeSerialPort()
            return
        }

        when (platform) {
            DevicePlatform.CIONTEK -> initializeCiontek()
            DevicePlatform.SUNMI -> initializeSunmi()
            DevicePlatform.ZCS -> initializeZcs()
            DevicePlatform.INCAR -> initializeIncar()
            DevicePlatform.GENERIC -> initializeGeneric()
        }
    }

    private var bootDiagnosticsLogged = false

    /**
     * Re-initializes the printer based on current settings.
     */
    fun reinitializePrinter() {
        // cleanup() runs first so the generation is bumped before the new pass captures it.
        // Results from the old pass are then ignored.
        val printerType = settingsManager.printerTypeEnum
        Log.i(TAG, "=== REINITIALIZING PRINTER ===")
        Log.i(TAG, "  Current printer: ${printer?.printerName} (${printer?.javaClass?.simpleName})")
        Log.i(TAG, "  New printer type from settings: $printerType")

        // Clean up current printer resources
        cleanup()

        // Re-initialize
        initialize()
    }

    /**
     * Settings-change entry point safe to call from any thread — posts to the main-thread
     * handler and rebuilds the printer only if the printer settings (type, serial port,
     * baud rate) differ from those it was built from.
     */
    fun reinitializeIfSettingsChanged(trigger: String) {
        // Serialized on the main thread with the retry timers and the deferral polling, so checks
        // never run concurrently with each other.
        handler.post { checkPrinterSettings(trigger) }
    }

    private fun checkPrinterSettings(trigger: String, deferred: Boolean = false) {
        // The flag only covers the synchronous part of initialize(). Async SDK callbacks may still
        // be pending after it clears, and the generation check protects against those.
        if (initializing) {
            if (!deferred) {
                FileLogger.i(TAG, "PRINTER_SETTINGS trigger=$trigger: deferred — the boot printer init is still running")
            }
            // Polls every 500 ms until the running pass returns. The deferred flag keeps the
            // deferral from being logged on every poll.
            handler.postDelayed({ checkPrinterSettings(trigger, deferred = true) }, 500)
            return
        }
        val built = builtFrom
        val fresh = currentPrinterSettings()
        when {
            // Null only before the first initializeNow(). That pass reads the current settings
            // itself, so no rebuild is needed.
            built == null -> FileLogger.i(
                TAG,
                "PRINTER_SETTINGS trigger=$trigger: not rebuilt — the printer is not built yet, its first init reads $fresh"
            )
            // There is no else branch. Equal settings are a no-op, so repeated triggers do not
            // tear down a working printer.
            built != fresh -> {
                FileLogger.i(TAG, "PRINTER_SETTINGS_CHANGED trigger=$trigger: $built -> $fresh — rebuilding the printer")
                reinitializePrinter()
            }
        }
    }

    /**
     * Cleans up hardware resources.
     */
    fun cleanup() {
        Log.i(TAG, "Cleaning up hardware resources")
        // Every async init path captures this value before starting and drops its result if it has
        // moved on. The bump happens here, before any platform cleanup, so callbacks that arrive
        // while the old SDK is being torn down are already stale.
        initGeneration += 1
        // Cycle boundary: a settings-change reinitialize() must not inherit the partial
        // backoff/pending-retry state of a cycle that was failing, and an already-armed retry
        // must not outlive the printer it was armed for — otherwise a stale timer could still
        // fire a fresh initialize() moments later and tear down the new printer.
        handler.post {
            pendingInitRetry?.let { handler.removeCallbacks(it) }
            pendingInitRetry = null
            retryAttempt = 0
        }

        // Cleanup serial port printer first (applies to all platforms)
        cleanupSerialPort()

        when (platform) {
            DevicePlatform.CIONTEK -> cleanupCiontek()
            DevicePlatform.SUNMI -> cleanupSunmi()
            DevicePlatform.ZCS -> cleanupZcs()
            DevicePlatform.INCAR -> cleanupIncar()
            DevicePlatform.GENERIC -> { /* No cleanup needed */ }
        }

        // Cleared only after the platform cleanup, then listeners are told via the main thread.
        isConnected = false
        initFailed = false
        this.printer = null
        notifyDisconnected()
    }

    // ==================== Ciontek Platform ====================

    private fun initializeCiontek() {
        try {
            Log.i(TAG, "Initializing Ciontek PayLib SDK...")

            val gen = initGeneration
            ciontekKernel = posPayKernel.getInstance()
            ciontekKernel?.initPaySDK(context, makeCiontekCallback(gen))

            // Doubles as a connection timeout. If onConnectPaySDK sets isConnected first, both the
            // posted check and the delayed runnable return without re-initializing. The override
            // keeps this 5 s wait from consuming a backoff slot.
            scheduleInitRetry("Ciontek connection timeout", delayOverrideMs = RECONNECT_DELAY_MS)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Ciontek SDK", e)
            handleInitFailure("Ciontek SDK initialization failed")
        }
    }

    private fun cleanupCiontek() {
        try {
            ciontekKernel?.destroyPaySDK()
            ciontekKernel = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up Ciontek SDK", e)
        }
    }

    /**
     * Builds the connect/disconnect callback for [gen]. Guards each event with a generation
     * check so callbacks from a superseded init cycle never touch printer/isConnected.
     * A disconnect mid-session clears isConnected, drops the printer and arms a retry;
     * a later reconnect resets the retry backoff via notifyConnected().
     */
    private fun makeCiontekCallback(gen: Int) = object : posPayKernel.ConnectCallback {
        override fun onConnectPaySDK() {
            // Drops connects from a cycle ended by cleanup(), so a late SDK callback cannot
            // install a printer built on a destroyed kernel.
            if (gen != initGeneration) {
                Log.w(TAG, "Stale Ciontek connect callback (gen=$gen) — ignoring")
                return
            }
            try {
                Log.i(TAG, "=== CIONTEK SDK CONNECTED ===")
                val printOpt = ciontekKernel?.mPrintOpt
                if (printOpt != null) {
                    Log.i(TAG, "Creating CiontekPrinter from PrinterOpt")
                    printer = CiontekPrinter(printOpt)
                    isConnected = true
                    notifyConnected()
                } else {
                    isConnected = false
                    handleInitFailure("Ciontek connected but PrinterOpt null")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in Ciontek connection callback", e)
                isConnected = false
                handleInitFailure("Ciontek connection error: ${e.message}")
            }
        }

        override fun onDisconnectPaySDK() {
            // Stale disconnects are ignored too. Otherwise they would clear a printer from a newer
            // cycle.
            if (gen != initGeneration) return
            Log.w(TAG, "=== CIONTEK SDK DISCONNECTED ===")
            FileLogger.w(TAG, "Ciontek SDK disconnected mid-session — printer gone until reconnect")
            isConnected = false
            printer = null
            notifyDisconnected()
            // A short fixed delay that does not advance the backoff. When the SDK reconnects,
            // notifyConnected() resets the backoff anyway.
            scheduleInitRetry("Ciontek SDK disconnected", delayOverrideMs = 1_000)
        }
    }

    // ==================== Sunmi Platform ====================

    private fun initializeSunmi() {
        Log.i(TAG, "Initializing Sunmi SDK...")
        val gen = initGeneration

        try {
            cleanupSunmi()
            sunmiPrinter = SunmiPrinter(context)

            // Connect to the Sunmi service
            val connected = sunmiPrinter?.connectService() == true
            Log.i(TAG, "Sunmi service connect initiated: $connected")
            if (connected) {
                // Wait a moment for connection to establish
                handler.postDelayed({
                    // The generation is checked on each delayed step. Together the two checks wait
                    // about 1 s and then 5 s more before reporting failure.
                    if (gen != initGeneration) return@postDelayed
                    if (sunmiPrinter?.isConnected == true) {
                        Log.i(TAG, "=== SUNMI PRINTER CONNECTED ===")
                        isConnected = true
                        printer = sunmiPrinter
                        notifyConnected()
                    } else {
                        Log.w(TAG, "Sunmi printer not connected after delay, retrying...")
                        // Retry after another delay
                        handler.postDelayed({
                            if (gen != initGeneration) return@postDelayed
                            if (sunmiPrinter?.isConnected == true) {
                                isConnected = true
                                printer = sunmiPrinter
                                notifyConnected()
                            } else {
                                Log.w(TAG, "Sunmi printer still not connected")
                                handleInitFailure("Sunmi service not responding")
                            }
                        }, 5000)
                    }
                }, 1000)
            } else {
                Log.w(TAG, "Could not bind to Sunmi service")
                handleInitFailure("Sunmi service not available")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Sunmi SDK", e)
            handleInitFailure("Sunmi SDK initialization failed")
        }
    }

    private fun cleanupSunmi() {
        try {
            sunmiPrinter?.disconnectService()
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting Sunmi service", e)
        }
        sunmiPrinter = null
    }

    // ==================== ZCS Platform ====================

    private fun initializeZcs() {
        Log.i(TAG, "Initializing ZCS SmartPos SDK...")
        val gen = initGeneration

        try {
            zcsPrinter = ZcsPrinter()
            // Initialize printer in background (includes SDK init)
            scope.launch {
                try {
                    val result = zcsPrinter?.initialize()
                    // Checked after the suspending initialize(), which can outlast a settings
                    // change.
                    if (gen != initGeneration) {
                        Log.w(TAG, "Stale ZCS init result (gen=$gen) — ignoring")
                        return@launch
                    }
                    when (result) {
                        is PrinterResult.Success -> {
                            Log.i(TAG, "=== ZCS PRINTER CONNECTED ===")
                            isConnected = true
                            printer = zcsPrinter
                            notifyConnected()
                        }
                        else -> {
                            Log.w(TAG, "ZCS printer initialization failed: $result")
                            handleInitFailure("ZCS printer initialization failed")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "ZCS initialization error", e)
                    if (gen == initGeneration) {
                        handleInitFailure("ZCS initialization error: ${e.message}")
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ZCS SDK", e)
            handleInitFailure("ZCS SDK initialization failed")
        }
    }

    private fun cleanupZcs() {
        // Only the reference is dropped. A ZCS init still running fails its generation check.
        zcsPrinter = null
        Log.i(TAG, "ZCS cleanup completed")
    }

    // ==================== Incar/NYX Platform ====================

    private fun initializeIncar() {
        Log.i(TAG, "Initializing NYX/Incar printer service...")
        val gen = initGeneration

        // Held in a local so the coroutine publishes this exact instance even if incarPrinter is
        // replaced meanwhile.
        cleanupIncar()
        val incar = IncarPrinter(context)
        incarPrinter = incar

        // Initialize printer in background (includes SDK init)
        scope.launch {
            try {
                val result = incar.initialize()
                if (gen != initGeneration) {
                    Log.w(TAG, "Stale Incar init result (gen=$gen) — ignoring")
                    return@launch
                }
                when (result) {
                    is PrinterResult.Success -> {
                        Log.i(TAG, "=== INCAR PRINTER CONNECTED ===")
                        isConnected = true
                        printer = incar
                        notifyConnected()
                    }
                    else -> {
                        // Any non-Error result is reported as "unknown".
                        val errorMessage = (result as? PrinterResult.Error)?.message ?: "unknown"
                        Log.w(TAG, "Incar printer initialization failed: $errorMessage")
                        handleInitFailure("Incar printer initialization failed: $errorMessage")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Incar initialization error", e)
                if (gen == initGeneration) {
                    handleInitFailure("Incar initialization error: ${e.message}")
                }
            }
        }
    }

    private fun cleanupIncar() {
        incarPrinter?.disconnectService()
        incarPrinter = null
        Log.i(TAG, "Incar cleanup completed")
    }

    // ==================== Serial Port Printer ====================

    private fun initializeSerialPort() {
        Log.i(TAG, "Initializing Serial Port printer...")
        val gen = initGeneration

        val portPath = settingsManager.serialPortPath.value.path
        val baudRate = settingsManager.serialBaudRate.value.rate

        Log.i(TAG, "Serial port config: path=$portPath, baudRate=$baudRate")

        // Check if port exists before trying
        val portFile = java.io.File(portPath)
        Log.i(TAG, "Serial port file exists: ${portFile.exists()}, canRead: ${portFile.canRead()}, canWrite: ${portFile.canWrite()}")

        if (!portFile.exists()) {
            Log.w(TAG, "Serial port $portPath does not exist on this device")
            Log.i(TAG, "Available serial ports:")
            listAvailableSerialPorts()
            handleInitFailure("Serial port $portPath not found")
            return
        }

        // Same idea: the coroutine works on this local, not on the field, which cleanup() may
        // null.
        val created = try {
            SerialPortPrinter(portPath, baudRate)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create SerialPortPrinter", e)
            handleInitFailure("Serial port printer creation failed")
            return
        }
        serialPortPrinter = created

        scope.launch {
            try {
                val result = created.initialize()
                if (gen != initGeneration) {
                    // Superseded: release the port we just opened — nothing else holds a
                    // reference to this stale instance, so without this the fd leaks.
                    Log.w(TAG, "Stale serial-port init result (gen=$gen) — closing it")
                    created.close()
                    return@launch
                }
                when (result) {
                    is PrinterResult.Success -> {
                        Log.i(TAG, "=== SERIAL PORT PRINTER CONNECTED ===")
                        isConnected = true
                        printer = created
                        notifyConnected()
                    }
                    else -> {
                        val errorMsg = (result as? PrinterResult.Error)?.message ?: "Unknown error"
                        Log.w(TAG, "Serial port printer initialization failed: $errorMsg")
                        // Close the failed printer to release resources and file lock
                        created.close()
                        handleInitFailure("Serial port initialization failed: $errorMsg")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Serial port initialization error", e)
                // Ensure resources are released
                if (printer != created) {
                    created.close()
                }
                // Only the current cycle reports failure. A superseded cycle must not arm retries
                // or fall back to the mock over the new printer.
                if (gen == initGeneration) {
                    handleInitFailure("Serial port error: ${e.message}")
                }
            }
        }
    }

    /**
     * Logs device identity, which serial device nodes are present, and the /dev tty* listing
     * for printer troubleshooting.
     */
    private fun logBootDiagnostics() {
        try {
            FileLogger.i(TAG, "Printer boot diagnostics ----------------------------------")
            FileLogger.i(
                TAG,
                "device: manufacturer=${Build.MANUFACTURER} brand=${Build.BRAND} model=${Build.MODEL} " +
                    "product=${Build.PRODUCT} device=${Build.DEVICE} android=${Build.VERSION.RELEASE}"
            )
            FileLogger.i(TAG, "detected platform=$platform; printerType=${settingsManager.printerTypeEnum}")
            val candidates = listOf(
                "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
                "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2", "/dev/ttyMT3",
                "/dev/ttyHSL0", "/dev/ttyHSL1", "/dev/ttyHSL2", "/dev/ttyHS0", "/dev/ttyHS1",
                "/dev/ttyGS0",
                "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyACM0", "/dev/ttyACM1"
            ).mapNotNull { path ->
                val f = File(path)
                if (f.exists()) "$path(r=${f.canRead()},w=${f.canWrite()})" else null
            }
            FileLogger.i(
                TAG,
                "serial node candidates present: ${candidates.ifEmpty { listOf("none") }.joinToString(" ")}"
            )
            try {
                val names = File("/dev").listFiles()?.map { it.name }
                    ?.filter { it.startsWith("tty") && it != "tty" && !it.startsWith("tty0") }
                    ?.sorted()
                    ?: emptyList()
                FileLogger.i(TAG, "/dev tty* entries: ${names.ifEmpty { listOf("unlistable or none") }.joinToString(" ")}")
            } catch (e: Exception) {
                FileLogger.w(TAG, "/dev listing failed: ${e.message}")
            }
            FileLogger.i(TAG, "Printer boot diagnostics ----------------------------------")
        } catch (e: Exception) {
            Log.w(TAG, "logBootDiagnostics failed: ${e.message}")
        }
    }

    /**
     * Lists common serial ports that exist on the device for diagnostic purposes
     */
    private fun listAvailableSerialPorts() {
        val commonPorts = listOf(
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
            "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyACM0", "/dev/ttyACM1"
        )

        for (port in commonPorts) {
            val file = java.io.File(port)
            if (file.exists()) {
                Log.i(TAG, "  Found: $port (canRead=${file.canRead()}, canWrite=${file.canWrite()})")
            }
        }

        // Also try listing /dev directory
        try {
            val devDir = java.io.File("/dev")
            // Capped at 20 entries to keep the failure log short.
            val ttyFiles = devDir.listFiles()?.filter { it.name.startsWith("tty") && !it.name.startsWith("tty0") }?.take(20)
            ttyFiles?.forEach { Log.i(TAG, "  /dev/${it.name}") }
        } catch (e: Exception) {
            Log.w(TAG, "Could not list /dev directory: ${e.message}")
        }
    }

    private fun cleanupSerialPort() {
        try {
            serialPortPrinter?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing serial port", e)
        }
        serialPortPrinter = null
        Log.i(TAG, "Serial port cleanup completed")
    }

    // ==================== Generic Platform ====================

    private fun initializeGeneric() {
        Log.i(TAG, "Using generic/mock hardware implementation")
        printer = MockPrinter()
        isConnected = true
        notifyConnected()
    }

    /**
     * Init failed. Positive-matched devices and the serial printer retry with backoff;
     * other devices fall back to MockPrinter instead of entering the retry loop.
     */
    private fun handleInitFailure(reason: String) {
        // Set before choosing retry or fallback. It stays set until notifyConnected() or cleanup()
        // clears it.
        initFailed = true
        // The serial printer retries on any platform, because a configured port may appear later.
        // Unmatched devices go straight to the mock.
        if (PlatformDetector.isPositiveMatch(context) ||
            settingsManager.printerTypeEnum == SettingsManager.PrinterType.SERIAL
        ) {
            scheduleInitRetry(reason)
        } else {
            fallbackToMock(reason)
        }
    }

    /**
     * Arms the next backoff retry of [initialize]. All backoff state lives on the main thread.
     * No-ops when already connected or on a superseded cycle.
     *
     * [delayOverrideMs] pins the delay without consuming a backoff slot — for bounded
     * transient retries (Ciontek init timeout) that must not lengthen the backoff.
     */
    private fun scheduleInitRetry(reason: String, delayOverrideMs: Long? = null) {
        val gen = initGeneration
        handler.post {
            // Checked when the post runs, not when it was queued. A cleanup or successful connect
            // in between cancels the retry before it is armed.
            if (gen != initGeneration || isConnected) return@post
            // At most one retry is armed at a time. A newer failure replaces the earlier timer
            // instead of stacking a second initialize().
            pendingInitRetry?.let { handler.removeCallbacks(it) }
            // Worked backoff: retryAttempt 0 gives 5 s and becomes 1, and 1 gives 15 s. From 4 on,
            // minOf clamps the index to 4, so attempt 7 also waits 300 s. An override delay leaves
            // retryAttempt unchanged.
            val delay = delayOverrideMs
                ?: RETRY_BACKOFF_MS[minOf(retryAttempt, RETRY_BACKOFF_MS.lastIndex)]
                    .also { retryAttempt++ }
            val attempt = retryAttempt
            // Integer division, so a 1 000 ms override logs as 1s and a 500 ms value would log as
            // 0s.
            Log.w(TAG, "Printer init failed (platform=$platform, attempt=$attempt): $reason — retrying in ${delay / 1000}s")
            FileLogger.w(TAG, "PRINTER INIT FAILED (platform=$platform, attempt=$retryAttempt): $reason — retrying in ${delay / 1000}s")

            val retry = Runnable {
                // Cleared before running so that a failure inside initialize() can arm a new
                // retry, with nothing left to cancel.
                pendingInitRetry = null
                // Recheck gen right before re-init
                if (gen != initGeneration || isConnected) return@Runnable
                // Re-initializes without cleanup(), so the generation is unchanged and callbacks
                // from the previous attempt of this cycle still count.
                initialize()
            }
            pendingInitRetry = retry
            handler.postDelayed(retry, delay)
        }
    }

    private fun fallbackToMock(reason: String) {
        Log.w(TAG, "Falling back to MockPrinter: $reason")
        FileLogger.w(
            TAG,
            "FALLBACK TO MOCK PRINTER: $reason — prints will report Success without printing until the app restarts or the printer settings change"
        )
        // Because isConnected is true, any armed retries become no-ops. The mock stays until a
        // rebuild.
        this.printer = MockPrinter()
        isConnected = true
        notifyConnected()
    }

    private fun notifyConnected() {
        FileLogger.i(TAG, "Hardware connected: platform=$platform printer=${printer?.printerName ?: "none"}")
        // Reset here, off the main thread, so readers see success immediately. The backoff reset
        // itself is posted.
        initFailed = false
        handler.post {
            // A successful connect cancels any armed retry and restarts the backoff at 5 s for the
            // next failure.
            pendingInitRetry?.let { handler.removeCallbacks(it) }
            pendingInitRetry = null
            retryAttempt = 0
            listeners.forEach { listener ->
                try {
                    listener.onHardwareConnected(platform)
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying listener", e)
                }
            }
        }
    }

    private fun notifyDisconnected() {
        FileLogger.i(TAG, "Hardware disconnected: platform=$platform")
        handler.post {
            listeners.forEach { listener ->
                try {
                    listener.onHardwareDisconnected()
                } catch (e: Exception) {
                    Log.e(TAG, "Error notifying listener of disconnect", e)
                }
            }
        }
    }
}
