package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionState
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.ThermalPrinterService
import me.jalvavia.util.printer.toCondition

/**
 * The sale dialog's "Pokušaj ponovo": [SaleDialogPrint.retryRoute] decides whether the receipt is
 * printed here, left to the print queue, or already on paper; the dialog's print state follows.
 */
internal suspend fun retryPrint(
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
) {
    val receipt = printReceipt ?: return
    val rowId = queuedJobId.value
    val pdf = generatedPdfFile.value
    val canPrintHere = thermalPrinter.isAvailable() && pdf != null
    printerShowedUnavailable.value = !thermalPrinter.isAvailable()
    val claim = if (canPrintHere && rowId != null) printQueue.claimForRetry(rowId) else null
    when (val route = SaleDialogPrint.retryRoute(rowId != null, claim, canPrintHere)) {
        SaleDialogPrint.RetryRoute.ALREADY_PRINTED -> {
            rowPrinted.value = true
            printComplete.value = true
            printStatusMessage.value = SaleDialogPrint.printedStatus(printFailed.value, lastFailureCondition.value)
        }
        SaleDialogPrint.RetryRoute.HAND_TO_QUEUE, SaleDialogPrint.RetryRoute.WAIT_FOR_QUEUE -> {
            if (route == SaleDialogPrint.RetryRoute.HAND_TO_QUEUE) {
                // A row the queue gave up on goes back to it; a pending one waits for the drain.
                rowId?.let { printQueue.manualRetry(it) }
                printQueue.triggerDrain()
            }
            waitingForQueueTurn.value = true
            queueSignal.intValue++
        }
        SaleDialogPrint.RetryRoute.PRINT_HERE, SaleDialogPrint.RetryRoute.PRINT_WITHOUT_ROW -> printReceiptHere(
            thermalPrinter, receipt, pdf!!, rowId, printQueue,
            rowPrinted, failure, printFailed, printComplete, printerConfirmedFailing, lastFailureCondition,
            tstIsPrinting, printStatusMessage, printSettings, printerCondition, notAnsweringSilently,
        )
    }
}

/**
 * Prints [receipt] here. The row [rowId], when there is one, is this dialog's claim: it is marked
 * printed, or released back to the queue by the failure's kind; the dialog's print state follows.
 */
internal suspend fun printReceiptHere(
    thermalPrinter: ThermalPrinterService,
    receipt: Receipt,
    pdf: File,
    rowId: Long?,
    printQueue: PrintQueueService,
    rowPrinted: MutableState<Boolean>,
    failure: MutableState<SaleDialogPrint.Failure?>,
    printFailed: MutableState<Boolean>,
    printComplete: MutableState<Boolean>,
    printerConfirmedFailing: MutableState<Boolean>,
    lastFailureCondition: MutableState<PrinterCondition?>,
    tstIsPrinting: MutableState<Boolean>,
    printStatusMessage: MutableState<String?>,
    printSettings: PrintSettings?,
    printerCondition: MutableState<PrinterCondition?>,
    notAnsweringSilently: MutableState<Boolean>,
) {
    tstIsPrinting.value = true
    notAnsweringSilently.value = false
    val result = try {
        thermalPrinter.printInvoice(receipt, pdf, printSettings?.qrCodeSize ?: 200, printSettings?.grayLevel ?: 2)
    } finally {
        tstIsPrinting.value = false
    }
    when (result) {
        PrinterResult.Success -> {
            rowId?.let { printQueue.markPrintedExternally(it) }
            rowPrinted.value = rowId != null
            printComplete.value = true
            printStatusMessage.value = SaleDialogPrint.printedStatus(printFailed.value, lastFailureCondition.value)
            failure.value = null
        }
        is PrinterResult.Error -> {
            val condition = result.kind.toCondition()
            rowId?.let {
                val release = SaleDialogPrint.release(
                    result.kind, PrinterConditionState.lastOperatorConditionAtMs, System.currentTimeMillis(),
                )
                if (release.waits) printQueue.releaseWaiting(it, result.message)
                else printQueue.releaseToPending(it, result.message)
            }
            printFailed.value = true
            printerConfirmedFailing.value = true
            printerCondition.value = condition
            if (condition != null) lastFailureCondition.value = condition
            failure.value = SaleDialogPrint.Failure(condition, result.message)
            printStatusMessage.value = "⚠ ${result.message}"
        }
    }
}
