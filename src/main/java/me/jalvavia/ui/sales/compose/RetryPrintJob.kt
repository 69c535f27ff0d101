/*
 * Runs a printer retry and clears the in-flight flag however it ends. retryPrintJob passes every
 * state holder except printerRetryInFlight on to retryPrint. In a finally block it sets that flag
 * to false after retryPrint returns, throws or is cancelled along with its coroutine. Any
 * exception still propagates to the caller, and the flag is only lowered here, never raised.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.ThermalPrinterService

internal suspend fun retryPrintJob(
    thermalPrinter: ThermalPrinterService,
    printReceipt: Receipt?,
    printQueue: PrintQueueService,
    generatedPdfFile: MutableState<File?>,
    rowPrinted: MutableState<Boolean>,
    failure: MutableState<SaleDialogPrint.Failure?>,
    printFailed: MutableState<Boolean>,
    printComplete: MutableState<Boolean>,
    queuedJobId: MutableState<Long?>,
    printerShowedUnavailable: MutableState<Boolean>,
    printerConfirmedFailing: MutableState<Boolean>,
    lastFailureCondition: MutableState<PrinterCondition?>,
    tstIsPrinting: MutableState<Boolean>,
    printStatusMessage: MutableState<String?>,
    printSettings: PrintSettings?,
    printerCondition: MutableState<PrinterCondition?>,
    notAnsweringSilently: MutableState<Boolean>,
    queueSignal: MutableIntState,
    app: JalvaViaApplication,
    pdfKeptForReprint: MutableState<Boolean>,
    invoicePdfError: MutableState<String?>,
    waitingForQueueTurn: MutableState<Boolean>,
    printerRetryInFlight: MutableState<Boolean>,
) {
    try {
        // The arguments are positional, so their order must match retryPrint's parameter list.
        // Several neighbours, such as printFailed and printComplete, are both
        // MutableState<Boolean>, so swapping them would compile without error.
        retryPrint(
            thermalPrinter, printReceipt, printQueue,
            generatedPdfFile, rowPrinted, failure, printFailed, printComplete,
            queuedJobId, printerShowedUnavailable, printerConfirmedFailing, lastFailureCondition,
            tstIsPrinting, printStatusMessage, printSettings,
            printerCondition, notAnsweringSilently,
            queueSignal, app,
            pdfKeptForReprint, invoicePdfError, waitingForQueueTurn,
        )
    } finally {
        // Zastavica ponovnog pokušaja se spušta i kad štampa pukne.
        printerRetryInFlight.value = false
    }
}
