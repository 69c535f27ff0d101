/*
 * Prints receipts through a printer service in another process, reached over a binder.
 * `connectService` starts the bind, the `connection` callbacks store or clear the binder, and
 * every suspend print call runs on `Dispatchers.IO` and first calls `awaitService`, which polls
 * that field until the binder appears or the timeout passes. Numeric binder return codes go
 * through `statusMessage` and `errorFor` to become a `PrinterResult.Error` with a localized
 * message and an error kind. `printerService` and `bindInitiated` are the only mutable state,
 * written by callbacks and by connect or disconnect, and read from coroutines.
 */
package me.jalvavia.util.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.jalvavia.util.log.FileLogger
import net.nyx.printerservice.print.IPrinterService
import net.nyx.printerservice.print.PrintTextFormat

/**
 * Thermal printer backed by the Incar/NYX `com.incar.printerservice` AIDL service
 * (`net.nyx.printerservice.print.IPrinterService`), bound via `bindService` and
 * `IPrinterService.Stub.asInterface(binder)`. Supports bitmap printing, text printing,
 * raw ESC/POS data (`printEscposData`) and `getPrinterStatus` for error reporting.
 */
class IncarPrinter(private val context: Context) : ThermalPrinterInterface {

    @Volatile private var printerService: IPrinterService? = null
    /**
     * Stays true after onServiceDisconnected, because Android keeps that binding and delivers
     * onServiceConnected again on restart; only onBindingDied and disconnectService clear it, so
     * the next awaitService binds anew.
     */
    @Volatile private var bindInitiated = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printerService = IPrinterService.Stub.asInterface(service)
            FileLogger.i(TAG, "Incar printer service connected ($name)")
            crumb("service connected", mapOf("name" to name?.flattenToShortString()))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            printerService = null
            FileLogger.w(TAG, "Incar printer service disconnected ($name)")
            crumb("service disconnected", mapOf("name" to name?.flattenToShortString()))
        }

        override fun onBindingDied(name: ComponentName?) {
            printerService = null
            bindInitiated = false
            FileLogger.w(TAG, "Incar printer service binding died ($name)")
            crumb("binding died", mapOf("name" to name?.flattenToShortString()))
        }
    }

    /** Start the async bind. The connection arrives later; calls wait for it in awaitService. */
    fun connectService(): Boolean {
        return try {
            // Android rejects implicit service intents, so the package is set to target the
            // printer service directly.
            val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
            // Binding through the application context keeps the connection from being tied to the
            // lifetime of an activity passed in as context.
            val result = context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            bindInitiated = result
            FileLogger.i(TAG, "bindService($SERVICE_PACKAGE) initiated=$result")
            // Android expects unbindService even when bindService returns false; any failure of
            // that cleanup is ignored.
            if (!result) {
                try { context.applicationContext.unbindService(connection) } catch (_: Throwable) {}
            }
            result
        } catch (e: Exception) {
            FileLogger.e(TAG, "bindService failed: ${e.message}")
            false
        }
    }

    /**
     * Calling this when nothing is bound only logs the unbind exception; both fields are still
     * cleared.
     */
    fun disconnectService() {
        try {
            context.applicationContext.unbindService(connection)
        } catch (e: Throwable) {
            Log.w(TAG, "unbindService failed: ${e.message}")
        }
        printerService = null
        bindInitiated = false
    }

    /**
     * True only while a binder is held; it says nothing about paper or cover state, which
     * checkStatus reports.
     */
    fun isConnected() = printerService != null

    override val printerName: String = "NYX/Incar SmartPOS Printer"

    /** Resolves the bound service, binding first if needed and waiting (≤ CONNECT_TIMEOUT_MS)
     *  for the async connection to land. Returns null if it never connects. */
    private suspend fun awaitService(): IPrinterService? {
        printerService?.let { return it }
        // A bind already in flight is not repeated; only the first caller, or one after the
        // binding died or was disconnected, starts it.
        if (!bindInitiated) connectService()
        var waited = 0L
        // With a 4000 ms timeout and 100 ms steps this is at most 40 suspending delays; waited
        // counts only delay time, not the time spent between checks.
        while (printerService == null && waited < CONNECT_TIMEOUT_MS) {
            delay(CONNECT_POLL_MS)
            waited += CONNECT_POLL_MS
        }
        if (printerService == null) {
            crumb("awaitService timed out — service not connected", mapOf("waitedMs" to waited))
        }
        return printerService
    }

    override suspend fun initialize(): PrinterResult = withContext(Dispatchers.IO) {
        // Missing binder is the only failure here; model and version lookups below never turn the
        // result into an error.
        val service = awaitService() ?: run {
            FileLogger.w(TAG, "Incar printer service not connected after ${CONNECT_TIMEOUT_MS}ms — cannot print")
            return@withContext PrinterResult.Error("Štampač servis nije povezan ($SERVICE_PACKAGE)")
        }
        try {
            // getPrinterModel fills its result into this one-slot array, which is read back as
            // out[0].
            val out = arrayOfNulls<String>(1)
            service.getPrinterModel(out)
            // A failing serviceVersion call is logged as null instead of aborting initialization.
            val ver = try { service.serviceVersion } catch (_: Throwable) { null }
            FileLogger.i(TAG, "Incar printer ready: model=${out[0]} svc=$ver")
            crumb("printer ready", mapOf("model" to out[0], "svc" to ver))
        } catch (e: RemoteException) {
            Log.w(TAG, "getPrinterModel failed: ${e.message}")
        }
        PrinterResult.Success
    }

    override suspend fun checkStatus(): PrinterResult = withContext(Dispatchers.IO) {
        val service = awaitService() ?: return@withContext PrinterResult.Error("Štampač servis nije povezan")
        try {
            val code = service.printerStatus
            if (code == SDK_OK) PrinterResult.Success
            else {
                crumb("checkStatus error", mapOf("code" to code, "msg" to statusMessage(code)))
                // For example PRN_NO_PAPER, -1203, becomes an Error with kind PAPER_OUT and the
                // no-paper message.
                errorFor(code)
            }
        } catch (e: RemoteException) {
            PrinterResult.Error("Provjera statusa neuspješna: ${e.message}")
        }
    }

    // Gray level changes are ignored on this printer.
    override suspend fun setGrayLevel(level: Int): PrinterResult = PrinterResult.Success

    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult = withContext(Dispatchers.IO) {
        val service = awaitService() ?: return@withContext PrinterResult.Error("Štampač servis nije povezan")
        try {
            // Only wider images are shrunk, keeping the aspect ratio: 576×800 gives ratio 0.6667
            // and a 384×533 bitmap; narrower ones pass through unscaled.
            val source = if (bitmap.width > PAPER_WIDTH_PIXELS) {
                val ratio = PAPER_WIDTH_PIXELS.toFloat() / bitmap.width
                Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH_PIXELS, (bitmap.height * ratio).toInt(), true)
            } else bitmap
            crumb("printBitmap start", mapOf("w" to source.width, "h" to source.height))
            // The result code is taken before printEndAutoOut, so a failing flush never changes
            // the outcome.
            val code = service.printBitmap(source, ALIGN_LEFT, RENDER_BW)
            // Flush the printed content out of the printer.
            try { service.printEndAutoOut() } catch (_: Throwable) {}
            // Only the scaled copy made here is recycled; the caller's bitmap is left untouched.
            if (source != bitmap) source.recycle()
            if (code == SDK_OK) {
                crumb("printBitmap OK")
                PrinterResult.Success
            } else {
                crumb("printBitmap failed", mapOf("code" to code, "msg" to statusMessage(code)))
                errorFor(code)
            }
        } catch (e: RemoteException) {
            PrinterResult.Error("Štampanje neuspješno: ${e.message}")
        }
    }

    override suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult =
        withContext(Dispatchers.IO) {
            val service = awaitService() ?: return@withContext PrinterResult.Error("Štampač servis nije povezan")
            try {
                val format = PrintTextFormat().apply {
                    // fontSize is passed to the service unchanged; bold maps to style 1 and
                    // regular to style 0.
                    setTextSize(fontSize)
                    setStyle(if (bold) 1 else 0)
                }
                val code = service.printText(text, format)
                try { service.printEndAutoOut() } catch (_: Throwable) {}
                if (code == SDK_OK) PrinterResult.Success else errorFor(code)
            } catch (e: RemoteException) {
                PrinterResult.Error("Štampanje teksta neuspješno: ${e.message}")
            }
        }

    override suspend fun feedPaper(dots: Int): PrinterResult = withContext(Dispatchers.IO) {
        val service = awaitService() ?: return@withContext PrinterResult.Error("Štampač servis nije povezan")
        try {
            // Zero or negative requests still feed one dot.
            service.paperOut(dots.coerceAtLeast(1))
            PrinterResult.Success
        } catch (e: RemoteException) {
            PrinterResult.Error("Feed paper failed: ${e.message}")
        }
    }

    override suspend fun printRaw(data: ByteArray): PrinterResult = withContext(Dispatchers.IO) {
        val service = awaitService() ?: return@withContext PrinterResult.Error("Štampač servis nije povezan")
        try {
            // Raw ESC/POS bytes are passed straight to the service.
            service.printEscposData(data)
            try { service.printEndAutoOut() } catch (_: Throwable) {}
            PrinterResult.Success
        } catch (e: RemoteException) {
            PrinterResult.Error("ESC/POS štampanje neuspješno: ${e.message}")
        }
    }

    /** Logs the message and leaves a Bugsnag breadcrumb with the data values as strings. */
    private fun crumb(message: String, data: Map<String, Any?> = emptyMap()) {
        Log.i(TAG, if (data.isEmpty()) message else "$message $data")
        try {
            // Breadcrumb values are turned into strings, with null written as "null"; any
            // exception from Bugsnag is dropped so logging cannot break a print call.
            Bugsnag.leaveBreadcrumb("Incar: $message", data.mapValues { it.value?.toString() ?: "null" }, BreadcrumbType.STATE)
        } catch (_: Exception) {}
    }

    /**
     * Only paper, cover and overheat codes get a specific kind; others, such as low battery at
     * -1209, are GENERIC while keeping their own message.
     */
    private fun errorFor(code: Int) =
        PrinterResult.Error(
            message = statusMessage(code),
            kind = when (code) {
                PRN_NO_PAPER -> PrinterErrorKind.PAPER_OUT
                PRN_COVER_OPEN -> PrinterErrorKind.COVER_OPEN
                PRN_OVERHEAT -> PrinterErrorKind.OVERHEATED
                else -> PrinterErrorKind.GENERIC
            },
        )

    /**
     * Unknown codes fall to the last branch, e.g. -1205 gives "Greška štampača: -1205".
     */
    private fun statusMessage(code: Int): String = when (code) {
        SDK_OK -> "OK"
        PRN_NO_PAPER -> "Nema papira u štampaču"
        PRN_COVER_OPEN -> "Poklopac štampača je otvoren"
        PRN_OVERHEAT -> "Štampač je pregrijao - sačekajte da se ohladi"
        PRN_LOW_BATTERY -> "Niska baterija štampača"
        PRN_PARAM_ERR -> "Pogrešni parametri štampanja"
        PRN_PRINTING -> "Štampač je zauzet - ponovo pokušavam"
        else -> "Greška štampača: $code"
    }

    override fun supportsEscPos(): Boolean = true

    companion object {
        private const val TAG = "IncarPrinter"

        const val SERVICE_ACTION = "com.incar.printerservice.IPrinterService"
        const val SERVICE_PACKAGE = "com.incar.printerservice"

        /**
         * The upper bound on how long a print call can block before the service connects.
         */
        private const val CONNECT_TIMEOUT_MS = 4_000L
        private const val CONNECT_POLL_MS = 100L

        /** Alignment / render mode arguments used with printBitmap. */
        private const val ALIGN_LEFT = 0
        private const val RENDER_BW = 0

        /** Images wider than 384 px are scaled to fit the paper. */
        private const val PAPER_WIDTH_PIXELS = 384

        /** Binder return codes. */
        private const val SDK_OK = 0
        /**
         * Derived values: cover open -1201, parameter error -1202, no paper -1203, overheat -1204,
         * printing -1206, low battery -1209.
         */
        private const val PRN_BASE_ERR = -1200
        private const val PRN_COVER_OPEN = PRN_BASE_ERR - 1
        private const val PRN_PARAM_ERR = PRN_BASE_ERR - 2
        private const val PRN_NO_PAPER = PRN_BASE_ERR - 3
        private const val PRN_OVERHEAT = PRN_BASE_ERR - 4
        private const val PRN_LOW_BATTERY = PRN_BASE_ERR - 9
        private const val PRN_PRINTING = PRN_BASE_ERR - 6
    }
}
