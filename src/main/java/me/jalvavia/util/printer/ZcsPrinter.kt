/*
 * Drives a ZCS SmartPos terminal's thermal printer through the ZCS SDK and turns the SDK's integer
 * codes into PrinterResult values. The printer handle is bound lazily from DriverManager, and each
 * print method first calls initialize() when it is null. Each print then appends content to the
 * SDK buffer and calls setPrintStart(). For a code in RECOVERABLE_ERRORS, the bitmap, text and QR
 * paths run a full SDK reset (reinitialize) with a growing delay and print again. Status codes
 * feed PrinterOutages and a shared map of report gates that limits repeated Bugsnag failure
 * events. printReceiptLine only buffers content, so startPrint() must follow it.
 */
package me.jalvavia.util.printer

import android.graphics.Bitmap
import android.os.Build
import android.text.Layout
import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import com.zcs.sdk.Sys
import com.zcs.sdk.print.PrnStrFormat
import com.zcs.sdk.print.PrnTextFont
import com.zcs.sdk.print.PrnTextStyle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.log.ScreenState
import me.jalvavia.util.terminal.FailureEpisodeGate

/**
 * ZCS SmartPos thermal printer implementation using the ZCS SDK.
 * Includes automatic recovery for common printer errors.
 */
class ZcsPrinter : ThermalPrinterInterface {

    /**
     * Comes from DriverManager.getInstance() on each initialize and reinitialize; it is set to
     * null when reinitialize throws.
     */
    private var driverManager: DriverManager? = null
    /**
     * Null means unbound, and every print path checks it before use. reinitialize nulls it before
     * its delay, so a call arriving during a reset sees no handle and initializes.
     */
    private var printer: Printer? = null
    /**
     * Set true only after a successful initialize or reinitialize, and false at the start of every
     * reset.
     */
    private var isInitialized = false

    override val printerName: String
        get() = "ZCS SmartPos Thermal Printer"

    companion object {
        private const val TAG = "ZcsPrinter"

        /**
         * Counts total setPrintStart calls per print method, so at most three reinitialize calls
         * happen between them.
         */
        private const val MAX_RETRY_ATTEMPTS = 4
        private const val INITIAL_RETRY_DELAY_MS = 500L
        private const val MAX_RETRY_DELAY_MS = 3000L

        // Recoverable errors that can be fixed by reinitializing
        private val RECOVERABLE_ERRORS = setOf(
            -1003,
            -1004,
            -1005,
            -1006,
            -1007,
            -1008,
            -1009,
            -1010,
            -1400,
            -1401,
            -1001
        )

        /**
         * Calculate exponential backoff delay
         * Formula: 500ms, 1s, 2s, 3s (capped)
         */
        private fun getRetryDelay(attempt: Int): Long {
            // Doubles by left shift: attempt 1 gives 500, 2 gives 1000 and 3 gives 2000. The retry
            // loops only pass attempts 1 to 3, because they break on the last attempt before
            // asking for a delay.
            val delay = INITIAL_RETRY_DELAY_MS * (1 shl (attempt - 1))
            // Attempt 4 would give 4000, which would be capped to 3000.
            return delay.coerceAtMost(MAX_RETRY_DELAY_MS)
        }

        /**
         * Check if error is recoverable by reinitializing
         */
        fun isRecoverableError(code: Int): Boolean {
            // Only tests membership. Code 0 is not in the set, so success is never recoverable.
            // Codes such as -1403 and -1404 are absent too, so they end a retry loop after one
            // attempt.
            return RECOVERABLE_ERRORS.contains(code)
        }

        /**
         * Classifies [code] into a [PrinterErrorKind].
         */
        fun errorKindFor(code: Int): PrinterErrorKind = when (code) {
            -1403 -> PrinterErrorKind.PAPER_OUT
            -1404 -> PrinterErrorKind.OVERHEATED
            -1003 -> PrinterErrorKind.NOT_RESPONDING
            else -> PrinterErrorKind.GENERIC
        }

        /** Builds a [PrinterResult.Error] carrying the kind alongside the [getErrorMessage] text. */
        fun errorFor(code: Int): PrinterResult.Error =
            PrinterResult.Error(getErrorMessage(code), errorKindFor(code))

        /**
         * Get error message for a given error code
         */
        fun getErrorMessage(code: Int): String {
            // These texts reach the operator through PrinterResult.Error. Any unlisted code,
            // including the -1 used when the printer handle is null, yields the fallback text with
            // the code embedded, e.g. "Greška štampača: -1".
            return when (code) {
                0 -> "OK"
                -1001 -> "Opšta SDK greška"
                -1002 -> "Pogrešni parametri"
                -1003 -> "Štampač ne odgovara (istek vremena) - provjerite papir i restartujte uređaj"
                -1004 -> "Greška servisa štampača - ponovo pokrećem"
                -1005 -> "Štampač je zauzet - ponovo pokrećem"
                -1006 -> "Greška komunikacije sa štampačem - ponovo pokrećem"
                -1007 -> "Inicijalizacija štampača nije uspjela - ponovo pokrećem"
                -1008 -> "Greška bafera štampača - ponovo pokrećem"
                -1009 -> "Istek vremena štampača - ponovo pokrećem"
                -1010 -> "Interna greška štampača - ponovo pokrećem"
                -1400 -> "Osnovna greška štampača"
                -1401 -> "Greška pri štampanju"
                -1402 -> "Pogrešni parametri štampanja"
                -1403 -> "Nema papira u štampaču"
                -1404 -> "Štampač je pregrijao - sačekajte da se ohladi"
                -1405 -> "Greška štampača - provjerite papir"
                else -> "Greška štampača: $code"
            }
        }

        /**
         * Lives in the companion, so all instances share one gate per dedup key. The concurrent
         * map lets callers getOrPut and clear without extra locking.
         */
        private val deadReportGates =
            ConcurrentHashMap<String, FailureEpisodeGate>()
    }

    /**
     * Logs [message] to logcat and the on-disk log, and leaves a Bugsnag breadcrumb.
     */
    private fun crumb(message: String, data: Map<String, Any?> = emptyMap()) {
        // The data map is appended in its toString form, e.g. "printBitmap start {w=384, h=600}".
        val line = if (data.isEmpty()) message else "$message $data"
        Log.i(TAG, line)
        FileLogger.i(TAG, line)
        try {
            // Breadcrumb metadata must be strings, so each value is stringified and null becomes
            // "null". Bugsnag exceptions are swallowed, so a reporting failure never aborts a
            // print path.
            Bugsnag.leaveBreadcrumb("ZCS: $message", data.mapValues { (_, v) -> (v ?: "null").toString() }, BreadcrumbType.STATE)
        } catch (_: Exception) {}
    }

    /**
     * Deduplicated failure report: one Bugsnag event per reason and last code
     * per episode ([deadReportGates]), with the current [ScreenState] attached.
     */
    private fun reportPrinterDead(reason: String, data: Map<String, Any?> = emptyMap()) {
        // Screen fields are added after data, so on a duplicate key the ScreenState value wins.
        val fields = data + ScreenState.logFields()

        // The last code is part of the dedup key so distinct failures report separately.
        val key = listOfNotNull(reason, data["lastCode"]).joinToString(" ")
        // Without a lastCode the key is the reason alone; with one it is e.g. "printBitmap
        // exhausted all attempts -1003". A gate is created the first time a key is seen.
        val gate = deadReportGates.getOrPut(key) { FailureEpisodeGate(minFailures = 1, minEpisodeMs = 0L) }
        // FailureEpisodeGate decides whether this call reports. noteStatus and a successful
        // reinitialize clear all gates, so the next failure starts with a fresh gate.
        val report = gate.shouldReport(key)
        // Both log lines are written on every call, including suppressed ones; the reported flag
        // shows which calls reached Bugsnag.
        Log.e(TAG, "PRINTER DEAD: $reason $fields reported=$report")
        FileLogger.e(TAG, "PRINTER DEAD: $reason $fields reported=$report")
        if (!report) return
        try {
            // Returning true from the callback keeps the event. Everything goes into the
            // "zcsPrinter" metadata tab together with the device identifiers.
            Bugsnag.notify(Exception("ZCS printer no-print: $reason")) { event ->
                event.severity = Severity.ERROR
                event.addMetadata("zcsPrinter", "reason", reason)
                event.addMetadata("zcsPrinter", "deviceModel", Build.MODEL)
                event.addMetadata("zcsPrinter", "deviceManufacturer", Build.MANUFACTURER)
                event.addMetadata("zcsPrinter", "deviceProduct", Build.PRODUCT)
                fields.forEach { (k, v) -> event.addMetadata("zcsPrinter", k, v?.toString()) }
                true
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Feeds an SDK status code to [PrinterOutages]. An OK answer or an operator
     * condition clears the report gates, so the next failure is a new episode.
     */
    private fun noteStatus(code: Int) {
        // Gates are cleared before the outage update, so a success or an operator condition ends
        // the current failure episode.
        if (code == 0 || errorKindFor(code).isOperatorCondition) deadReportGates.clear()
        // Only four kinds reach PrinterOutages; codes classed GENERIC leave it unchanged. An
        // overheat code counts as an answer from the device.
        when {
            code == 0 -> PrinterOutages.onOk()
            errorKindFor(code) == PrinterErrorKind.PAPER_OUT -> PrinterOutages.onPaperOut()
            errorKindFor(code) == PrinterErrorKind.NOT_RESPONDING -> PrinterOutages.onNoAnswer()
            errorKindFor(code) == PrinterErrorKind.OVERHEATED -> PrinterOutages.onAnswered()
        }
    }

    /**
     * A reprint succeeded after a prior attempt failed. The earlier attempt
     * may already have printed, so surface it as a warning to keep a possible
     * double print traceable.
     */
    private fun reportRetrySucceeded(attempt: Int, prevCode: Int, firstFailureScreen: Map<String, Any?>) {
        // Sent on every successful retry and not routed through deadReportGates. prevCode is the
        // last failed code, and the attempt-1 screen fields are prefixed with "firstFailure_".
        try {
            Bugsnag.notify(Exception("ZCS printBitmap succeeded on a retry — possible double print")) { event ->
                event.severity = Severity.WARNING
                event.addMetadata("zcsPrinter", "attempt", attempt)
                event.addMetadata("zcsPrinter", "prevCode", prevCode)
                event.addMetadata("zcsPrinter", "prevMsg", getErrorMessage(prevCode))
                firstFailureScreen.forEach { (k, v) -> event.addMetadata("zcsPrinter", "firstFailure_$k", v?.toString()) }
                event.addMetadata("zcsPrinter", "deviceModel", Build.MODEL)
                event.addMetadata("zcsPrinter", "deviceManufacturer", Build.MANUFACTURER)
                event.addMetadata("zcsPrinter", "deviceProduct", Build.PRODUCT)
                true
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Binds the handle, probes status and triggers a reset only for a recoverable code. Any
     * exception becomes NOT_RESPONDING after a gated report.
     */
    override suspend fun initialize(): PrinterResult {
        return try {
            crumb("initialize() start")
            driverManager = DriverManager.getInstance()
            printer = driverManager?.printer

            if (printer == null) {
                // No lastCode is passed, so every null-handle failure here shares one gate key.
                reportPrinterDead("getInstance().printer returned null in initialize()")
                return PrinterResult.Error("Štampač ne odgovara", PrinterErrorKind.NOT_RESPONDING)
            }

            // Skip status check while a reset is in progress
            if (isResetting) {
                // reinitialize keeps isResetting true through its delay and sdkInit. A call
                // arriving then returns success without probing status and without starting a
                // second reset.
                isInitialized = true
                crumb("initialize() OK")
                return PrinterResult.Success
            }

            // Check printer status to verify connectivity
            val status = printer?.printerStatus ?: -1
            crumb("initialize() status probe", mapOf("status" to status, "msg" to getErrorMessage(status)))
            noteStatus(status)
            // The status != 0 test is implied by the set, which has no 0. For example, -1005 leads
            // here to a reset with a 300 ms delay.
            if (status != 0 && isRecoverableError(status)) {
                // Set only while reinitialize's exception path calls back into initialize.
                // Returning the error here keeps the two methods from calling each other without
                // end.
                if (inResetFallback) return errorFor(status)
                crumb("initialize() printer broken — resetting SDK", mapOf("status" to status))
                // Full SDK reset
                return reinitialize(300)
            }

            isInitialized = true
            crumb("initialize() OK")
            PrinterResult.Success
        } catch (e: Exception) {
            reportPrinterDead("initialize() threw", mapOf("error" to e.message))
            PrinterResult.Error("Štampač ne odgovara", PrinterErrorKind.NOT_RESPONDING)
        }
    }

    /**
     * Volatile so that coroutines running on other threads see the flag that reinitialize sets
     * across its suspension.
     */
    @Volatile
    private var isResetting = false

    /**
     * Plain field, because it is set and cleared around the nested initialize call inside the same
     * coroutine.
     */
    private var inResetFallback = false

    /**
     * Reinitialize the printer by calling the SDK's `Sys.sdkInit()`, falling
     * back to `sdkInit(connectType)`, then rebind the printer.
     */
    private suspend fun reinitialize(delayMs: Long = 500L): PrinterResult {
        crumb("reinitialize() via Sys.sdkInit()", mapOf("delayMs" to delayMs))

        // The flags are set and the handle cleared before the suspension, so concurrent callers
        // see a reset in progress rather than a half-reset handle.
        isInitialized = false
        isResetting = true

        // Clear printer reference first
        printer = null

        // Wait before reset
        delay(delayMs)

        // True only if one of the two sdkInit calls returns 0. The handle is rebound either way,
        // but success needs both a handle and sdkOk.
        var sdkOk = false
        return try {
            val dm = DriverManager.getInstance()
            val sys = dm.baseSysDevice
            if (sys != null) {
                val rc = sys.sdkInit()
                crumb("Sys.sdkInit() returned", mapOf("result" to rc))
                sdkOk = rc == 0
                if (!sdkOk) {
                    // Fallback: try sdkInit(connectType) with the auto-detected type
                    val ct = Sys.getConnectType()
                    if (ct != null) {
                        val rc2 = sys.sdkInit(ct)
                        crumb("Sys.sdkInit(connectType) returned", mapOf("connectType" to ct, "result" to rc2))
                        sdkOk = rc2 == 0
                    } else {
                        crumb("Sys.getConnectType() null — cannot retry sdkInit with type")
                    }
                }
            } else {
                crumb("baseSysDevice null — cannot run sdkInit (service likely dead)")
            }
            // The handle is rebound even when sdkInit failed, so later calls may still reach the
            // printer.
            driverManager = dm
            printer = dm.printer

            // Cleared before the result is decided, so later initialize calls probe status again.
            isResetting = false

            if (printer != null && sdkOk) {
                isInitialized = true
                deadReportGates.clear() // fresh working baseline — next fall is a NEW episode
                // A non-null return from onAnswered is logged as noResponseSec; null adds no
                // field.
                val cleared = PrinterOutages.onAnswered()
                crumb(
                    "reinitialize() OK — printer rebound",
                    ScreenState.logFields() +
                        if (cleared != null) mapOf("noResponseSec" to cleared) else emptyMap(),
                )
                return PrinterResult.Success
            }

            // sdkInit didn't return OK — the SDK is not connected to the hardware.
            PrinterOutages.onNoAnswer()
            // No lastCode is passed, so all sdkInit failures share one gate key.
            reportPrinterDead(
                "Sys.sdkInit() did not return SDK_OK — SDK not connected to hardware",
                mapOf("sysWasNull" to (sys == null), "printerNull" to (printer == null), "sdkOk" to sdkOk),
            )
            PrinterResult.Error("Štampač ne odgovara", PrinterErrorKind.NOT_RESPONDING)
        } catch (e: Exception) {
            // On an exception, fall back to initialize(). It probes status again and returns the
            // error for a recoverable code instead of resetting again.
            isResetting = false
            crumb("reinitialize() threw — falling back to basic init", mapOf("error" to e.message))
            // Forces the nested initialize to fetch a fresh DriverManager.
            driverManager = null
            inResetFallback = true
            // The nested initialize's result becomes this call's result, and finally restores the
            // flag even if it throws.
            try {
                initialize()
            } finally {
                inResetFallback = false
            }
        }
    }

    /**
     * Initializes only when unbound and returns any init error as it is. Otherwise it probes
     * status, possibly a second time right after initialize's own probe.
     */
    override suspend fun checkStatus(): PrinterResult {
        return try {
            // Reinitialize if needed
            if (printer == null) {
                val initResult = initialize()
                if (initResult is PrinterResult.Error) {
                    return initResult
                }
            }

            val status = printer?.printerStatus ?: -1
            Log.d(TAG, "Printer status: $status")
            noteStatus(status)

            // Only 0 is success. Any other code goes through errorFor, e.g. -1403 gives PAPER_OUT
            // and -1003 gives NOT_RESPONDING.
            when (status) {
                0 -> PrinterResult.Success
                else -> {
                    crumb("checkStatus failed", mapOf("status" to status, "msg" to getErrorMessage(status)))
                    errorFor(status)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking printer status: ${e.message}", e)
            // An exception yields an error without an explicit kind.
            PrinterResult.Error("Provjera statusa neuspješna: ${e.message}")
        }
    }

    /**
     * The level is only logged, and the method always returns Success.
     */
    override suspend fun setGrayLevel(level: Int): PrinterResult {
        // ZCS printer doesn't have direct gray level control
        // This is controlled by system print density settings
        Log.d(TAG, "setGrayLevel($level) - ZCS uses system print density")
        return PrinterResult.Success
    }

    /**
     * Scales the bitmap, then tries up to MAX_RETRY_ATTEMPTS prints with resets between
     * recoverable failures. Operator conditions are returned without a failure report.
     */
    override suspend fun printBitmap(bitmap: Bitmap): PrinterResult {
        try {
            // Check if initialized
            if (printer == null) {
                crumb("printBitmap: printer null — initializing")
                // The result is ignored; what counts is whether a handle exists afterwards. A
                // status error with the handle still bound lets printing go ahead.
                initialize()
                if (printer == null) {
                    crumb("printBitmap: still null after init — forcing reinitialize")
                    // This result is ignored too, because the null check that follows decides.
                    reinitialize(300)
                }
            }
            if (printer == null) {
                // Surface the error so the caller knows nothing was printed.
                reportPrinterDead("printBitmap aborted — printer null after init + reinit")
                return PrinterResult.Error("Štampač nije dostupan (SDK nije povezan)")
            }

            crumb("printBitmap start", mapOf("w" to bitmap.width, "h" to bitmap.height))
            // Scale bitmap to the 384px print width
            val printBitmap = if (bitmap.width > 384) {
                val ratio = 384f / bitmap.width
                val newHeight = (bitmap.height * ratio).toInt()
                Bitmap.createScaledBitmap(bitmap, 384, newHeight, true)
            } else {
                bitmap
            }

            // Stays -1 until an attempt fails; firstFailureScreen is filled only on attempt 1.
            var lastError = -1
            var firstFailureScreen = emptyMap<String, Any?>()

            for (attempt in 1..MAX_RETRY_ATTEMPTS) {
                if (attempt > 1) {
                    // About to re-print a bitmap the head may already have
                    // emitted before the previous attempt returned an error.
                    // Marked so a double print is traceable.
                    crumb("printBitmap RE-PRINT (possible double if prior attempt emitted paper)", mapOf("attempt" to attempt, "prevCode" to lastError))
                }
                // Queue the bitmap for printing
                printer?.setPrintAppendBitmap(printBitmap, Layout.Alignment.ALIGN_CENTER)

                // Start printing
                val printResult = printer?.setPrintStart() ?: -1
                // Every attempt's code is fed to noteStatus, so a success clears the report gates
                // and ends a recorded outage.
                noteStatus(printResult)

                if (printResult == 0) {
                    crumb("printBitmap OK", mapOf("attempt" to attempt))
                    // Any success after attempt 1 raises the possible-double-print warning, with
                    // the code of the attempt just before it.
                    if (attempt > 1) reportRetrySucceeded(attempt, lastError, firstFailureScreen)
                    return PrinterResult.Success
                }

                // Capture the screen at the failure.
                val failScreen = ScreenState.logFields()
                // Later failures are logged with their own screen, but only the first is kept for
                // the warning.
                if (attempt == 1) firstFailureScreen = failScreen
                crumb(
                    "printBitmap attempt failed",
                    mapOf("attempt" to attempt, "code" to printResult, "msg" to getErrorMessage(printResult)) +
                        failScreen,
                )
                lastError = printResult

                // A non-recoverable code such as -1403 stops after one attempt. Trace: -1005 on
                // attempts 1 to 3 causes resets after 500, 1000 and 2000 ms. If attempt 4 also
                // fails, the loop ends with lastError = -1005.
                if (!isRecoverableError(printResult) || attempt >= MAX_RETRY_ATTEMPTS) {
                    break
                }

                val delaySeconds = getRetryDelay(attempt)
                // The reset result is not checked. If the handle is still null, setPrintStart
                // gives -1, which is not recoverable, so the next attempt ends the loop.
                reinitialize(delaySeconds)
            }

            // Operator conditions (e.g. paper out, overheat) are not reported
            // as printer failures.
            if (errorKindFor(lastError).isOperatorCondition) {
                // These are returned with their kind but without a dead report.
                return errorFor(lastError)
            }
            // lastCode is in the data, so each distinct final code gets its own gate.
            reportPrinterDead(
                "printBitmap exhausted all attempts",
                mapOf(
                    "attempts" to MAX_RETRY_ATTEMPTS,
                    "lastCode" to lastError,
                    "lastMsg" to getErrorMessage(lastError),
                ),
            )
            return errorFor(lastError)
        } catch (e: Exception) {
            // Exceptions, including those from scaling, are reported and returned without a kind.
            reportPrinterDead("printBitmap threw", mapOf("error" to e.message))
            return PrinterResult.Error("Štampanje neuspješno: ${e.message}")
        }
    }

    /**
     * Follows the same retry schedule as printBitmap, but text failures are not passed to
     * noteStatus or to dead reports.
     */
    override suspend fun printText(text: String, fontSize: Int, bold: Boolean): PrinterResult {
        // Recoverable errors are retried up to [MAX_RETRY_ATTEMPTS] attempts,
        // with an SDK reinitialize and backoff delay in between.
        try {
            // Check if initialized
            if (printer == null) {
                // The result is ignored. If the handle stays null, setPrintStart gives -1, which
                // ends the loop with a GENERIC error after one attempt.
                initialize()
            }

            Log.d(TAG, "Printing text: $text (size: $fontSize, bold: $bold)")

            val format = PrnStrFormat()
            format.textSize = fontSize
            format.ali = Layout.Alignment.ALIGN_NORMAL
            format.font = PrnTextFont.SANS_SERIF
            format.style = if (bold) PrnTextStyle.BOLD else PrnTextStyle.NORMAL

            var lastError = -1
            for (attempt in 1..MAX_RETRY_ATTEMPTS) {
                // The text is appended again on every attempt.
                printer?.setPrintAppendString(text, format)
                val printResult = printer?.setPrintStart() ?: -1

                if (printResult == 0) {
                    if (attempt > 1) {
                        Log.d(TAG, "Text printed successfully after $attempt attempts (recovered)")
                    }
                    return PrinterResult.Success
                }

                Log.w(TAG, "Text print attempt $attempt/$MAX_RETRY_ATTEMPTS failed with code: $printResult")

                lastError = printResult
                if (!isRecoverableError(printResult) || attempt >= MAX_RETRY_ATTEMPTS) break

                val delaySeconds = getRetryDelay(attempt)
                Log.i(TAG, "Attempting recovery (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS) after ${delaySeconds}ms delay...")
                reinitialize(delaySeconds)
            }
            Log.e(TAG, "Text print failed after $MAX_RETRY_ATTEMPTS attempts: $lastError")
            return errorFor(lastError)

        } catch (e: Exception) {
            Log.e(TAG, "Error printing text: ${e.message}", e)
            return PrinterResult.Error("Štampanje teksta neuspješno: ${e.message}")
        }
    }

    /**
     * Returns Success whenever no exception is thrown; the code from setPrintStart is not read.
     */
    override suspend fun feedPaper(dots: Int): PrinterResult {
        return try {
            if (printer == null) {
                initialize()
            }

            // Use blank text lines for paper feeding
            // Each line is counted as 24 dots
            val lines = (dots / 24).coerceAtLeast(1)
            val format = PrnStrFormat()
            format.textSize = 24
            format.ali = Layout.Alignment.ALIGN_NORMAL

            // Example: 100 dots gives 4 lines (96 dots), and 10 dots gives 0, which is raised to
            // 1.
            for (i in 0 until lines) {
                printer?.setPrintAppendString(" ", format)
            }
            printer?.setPrintStart()

            Log.d(TAG, "Fed paper: $lines lines ($dots dots)")
            PrinterResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Error feeding paper: ${e.message}", e)
            PrinterResult.Error("Feed paper failed: ${e.message}")
        }
    }

    /**
     * Print a QR code (not part of the ThermalPrinterInterface)
     * Retries up to 3 times with exponential backoff on recoverable errors
     */
    suspend fun printQrCode(data: String, size: Int = 200): PrinterResult {
        // Same retry schedule as printBitmap, with no status feed and no dead reports.
        try {
            if (printer == null) {
                initialize()
            }

            var result = -1
            for (attempt in 1..MAX_RETRY_ATTEMPTS) {
                // size is used for both the width and the height of the code.
                printer?.setPrintAppendQRCode(data, size, size, Layout.Alignment.ALIGN_CENTER)
                result = printer?.setPrintStart() ?: -1

                if (result == 0) {
                    if (attempt > 1) {
                        Log.d(TAG, "QR code printed successfully after $attempt attempts (recovered)")
                    }
                    return PrinterResult.Success
                }

                Log.w(TAG, "QR print attempt $attempt/$MAX_RETRY_ATTEMPTS failed with code: $result")

                if (!isRecoverableError(result) || attempt >= MAX_RETRY_ATTEMPTS) {
                    break
                }

                val delaySeconds = getRetryDelay(attempt)
                Log.i(TAG, "Attempting recovery (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS) after ${delaySeconds}ms delay...")
                reinitialize(delaySeconds)
            }

            // result holds the last code, or -1 when the handle was null.
            return errorFor(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error printing QR code: ${e.message}", e)
            return PrinterResult.Error("Štampanje QR koda neuspješno: ${e.message}")
        }
    }

    /**
     * Print a line with left and right aligned text (for receipts)
     */
    suspend fun printReceiptLine(
        key: String,
        value: String,
        fontSize: Int = 24
    ): PrinterResult {
        // Only appends one two-column row and never calls setPrintStart, so rows pile up in the
        // SDK buffer until startPrint() runs.
        try {
            if (printer == null) {
                initialize()
            }

            // Print left and right aligned text
            val leftFormat = PrnStrFormat()
            leftFormat.textSize = fontSize
            leftFormat.font = PrnTextFont.MONOSPACE
            leftFormat.ali = Layout.Alignment.ALIGN_NORMAL

            val rightFormat = PrnStrFormat()
            rightFormat.textSize = fontSize
            rightFormat.font = PrnTextFont.MONOSPACE
            rightFormat.ali = Layout.Alignment.ALIGN_OPPOSITE

            // Use setPrintAppendStrings for mixed alignment
            val widths = intArrayOf(15, 15)
            val strings = arrayOf(key, value)
            val formats = arrayOf(leftFormat, rightFormat)

            // Success is returned without reading this call's return value.
            printer?.setPrintAppendStrings(strings, widths, formats)
            return PrinterResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Error printing receipt line: ${e.message}", e)
            return PrinterResult.Error("Receipt line print failed: ${e.message}")
        }
    }

    /**
     * Start the printing process
     */
    suspend fun startPrint(): PrinterResult {
        // Does not initialize. With no handle the code is -1, which maps to the generic message.
        return try {
            val result = printer?.setPrintStart() ?: -1
            if (result == 0) {
                PrinterResult.Success
            } else {
                errorFor(result)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting print: ${e.message}", e)
            PrinterResult.Error("Pokretanje štampanja neuspješno: ${e.message}")
        }
    }

    /**
     * Check if printer supports paper cutting
     */
    fun hasPaperCutter(): Boolean {
        // Returns false on a null handle or any SDK exception.
        return try {
            printer?.isSuppoerCutter ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Cut paper (if printer supports it)
     */
    override suspend fun cutPaper(): PrinterResult {
        return try {
            // With no cutter the method succeeds without any SDK call.
            if (!hasPaperCutter()) {
                // Silently succeed if no cutter — no user-facing error
                return PrinterResult.Success
            }
            // The cutter call's return value is not read.
            printer?.openPrnCutter(1.toByte())
            Log.d(TAG, "Paper cut executed")
            PrinterResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Error cutting paper: ${e.message}", e)
            PrinterResult.Error("Cut paper failed: ${e.message}")
        }
    }


}
