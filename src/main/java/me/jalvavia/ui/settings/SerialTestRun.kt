/*
 * Runs a serial printer test from settings and reports it through two Compose states. It rebuilds
 * the printer when needed and waits for it. It then prints a test page if a serial printer is in
 * place, or asks serialPortProblem for a status and message if not. The finally block always sets
 * running to false. Result and the closing log line are set only when the try ends normally or
 * through a caught Exception.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.SerialPortPrinter

internal suspend fun serialTestRun(
    port: SettingsManager.SerialPortPath,
    baud: SettingsManager.BaudRate,
    running: MutableState<Boolean>,
    result: MutableState<Pair<Boolean, String>?>,
) {
    var status = "error"
    var rebuilt = false
    val outcome = try {
        val hm = JalvaViaApplication.instance.hardwareManager
        // Rebuild unless the current printer is already serial with unchanged settings,
        // then wait up to 5 s for the serial printer to come up (or fail).
        if (hm.printer !is SerialPortPrinter || hm.printerSettingsChanged()) {
            rebuilt = true
            hm.reinitializePrinter()
            // A timeout returns null and is ignored; the type check below decides the outcome, so
            // a printer that is still starting goes to serialPortProblem.
            withTimeoutOrNull(5000) {
                // Polls every 100 ms, so about 50 checks at most before the 5000 ms limit.
                while (hm.printer !is SerialPortPrinter && !hm.initFailed) delay(100)
            }
        }
        val p = hm.printer
        if (p is SerialPortPrinter) {
            when (val r = p.testPrint()) {
                is PrinterResult.Success -> {
                    status = "ok"
                    true to "Test štampa uspješna: ${port.path} @ ${baud.rate} baud"
                }
                is PrinterResult.Error -> {
                    status = "print-failed (${r.message})"
                    false to r.message
                }
            }
        } else {
            val (s, msg) = serialPortProblem(port, p)
            status = s
            false to msg
        }
    } catch (e: CancellationException) {
        // Log cancellation as such, not as an error.
        FileLogger.i(
            "Settings",
            "[printer] serial test on ${port.path}: cancelled (left Štampa)" +
                if (rebuilt) " (printer rebuilt first)" else "",
        )
        // Rethrown so cancellation keeps propagating; running is still cleared by finally, but
        // result and the last log line are skipped.
        throw e
    } catch (e: Exception) {
        status = "error (${e.javaClass.simpleName})"
        false to (e.message ?: "Greška pri štampanju")
    } finally {
        running.value = false
    }
    result.value = outcome
    FileLogger.i(
        "Settings",
        "[printer] serial test on ${port.path}: $status" +
            if (rebuilt) " (printer rebuilt first)" else "",
    )
}
