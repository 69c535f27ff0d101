package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.Receipt
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PrintNoticeCard
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.print.RetryClaim
import me.jalvavia.util.printer.PrintNotices
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionState

/**
 * The issued sale ("Štampam…"): its number and total, and its receipt's print. The receipt goes to
 * the print queue once; the dialog takes the row before the queue's drain can, renders the PDF and
 * prints it here, or leaves it to the queue and follows the row until it is printed. A fault
 * releases the row back to the queue, and "Pokušaj ponovo" retries it.
 */
@Composable
internal fun InvoiceSuccessDialog(receipt: Receipt, onDone: () -> Unit) {
    val app = JalvaViaApplication.instance
    val printQueue = app.printQueueService
    val thermalPrinter = app.thermalPrinter
    val printSettings = remember { PrintSettings.fromContext(app) }
    val scope = rememberCoroutineScope()
    val isGeneratingPdf = remember(receipt) { mutableStateOf(false) }
    val tstIsPrinting = remember(receipt) { mutableStateOf(false) }
    val waitingForQueueTurn = remember(receipt) { mutableStateOf(false) }
    val notAnsweringSilently = remember(receipt) { mutableStateOf(false) }
    val printStatusMessage = remember(receipt) { mutableStateOf<String?>(null) }
    val printFailed = remember(receipt) { mutableStateOf(false) }
    val printComplete = remember(receipt) { mutableStateOf(false) }
    val rowPrinted = remember(receipt) { mutableStateOf(false) }
    val rowStatus = remember(receipt) { mutableStateOf<String?>(null) }
    val generatedPdfFile = remember(receipt) { mutableStateOf<File?>(null) }
    val pdfKeptForReprint = remember(receipt) { mutableStateOf(false) }
    val invoicePdfError = remember(receipt) { mutableStateOf<String?>(null) }
    val failure = remember(receipt) { mutableStateOf<SaleDialogPrint.Failure?>(null) }
    val printerShowedUnavailable = remember(receipt) { mutableStateOf(false) }
    val printerConfirmedFailing = remember(receipt) { mutableStateOf(false) }
    val printerCondition = remember(receipt) { mutableStateOf<PrinterCondition?>(null) }
    val lastFailureCondition = remember(receipt) { mutableStateOf<PrinterCondition?>(null) }
    val printerRetryInFlight = remember(receipt) { mutableStateOf(false) }
    val queueSignal = remember(receipt) { mutableIntStateOf(0) }
    // Kept across a recreate, so the row this dialog held is handed back rather than left claimed.
    val queuedJobId = rememberSaveable(receipt.invoiceNumber) { mutableStateOf<Long?>(null) }

    DisposableEffect(receipt) { PdfCleanupOnDispose(pdfKeptForReprint, generatedPdfFile) }

    LaunchedEffect(receipt) {
        queuedJobId.value?.let { releaseRecreatedPrint(printQueue, it) }
        val id = queuedJobId.value ?: runCatching {
            enqueueReceiptForPrint(printQueue, receipt, app.sessionManager.getSchemaName().orEmpty())
        }.getOrNull()
        queuedJobId.value = id
        val available = thermalPrinter.isAvailable()
        printerShowedUnavailable.value = !available
        val claim = if (available && id != null) printQueue.claimForRetry(id) else null
        try {
            when (val route = SaleDialogPrint.retryRoute(id != null, claim, available)) {
                SaleDialogPrint.RetryRoute.ALREADY_PRINTED -> {
                    rowPrinted.value = true
                    printComplete.value = true
                    printStatusMessage.value = SaleDialogPrint.printedStatus(false, null)
                }
                SaleDialogPrint.RetryRoute.HAND_TO_QUEUE, SaleDialogPrint.RetryRoute.WAIT_FOR_QUEUE -> {
                    if (route == SaleDialogPrint.RetryRoute.HAND_TO_QUEUE) printQueue.triggerDrain()
                    if (!available) printStatusMessage.value = "Štampač nije dostupan — račun čeka u redu za štampu"
                    waitingForQueueTurn.value = true
                    queueSignal.intValue++
                }
                SaleDialogPrint.RetryRoute.PRINT_HERE, SaleDialogPrint.RetryRoute.PRINT_WITHOUT_ROW -> {
                    isGeneratingPdf.value = true
                    val pdf = try {
                        suspendCancellableCoroutine { cont ->
                            InvoicePdfGenerator(app, printSettings).generatePdf(receipt, PdfGenerationListener(cont))
                        }
                    } finally {
                        isGeneratingPdf.value = false
                    }
                    generatedPdfFile.value = pdf
                    pdfKeptForReprint.value = pdf != null
                    if (pdf == null) {
                        if (route == SaleDialogPrint.RetryRoute.PRINT_HERE) releaseFailedPdfPrint(printQueue, id!!)
                        invoicePdfError.value = "PDF računa nije napravljen"
                        printFailed.value = true
                        failure.value = SaleDialogPrint.Failure(null, invoicePdfError.value)
                        printStatusMessage.value = "⚠ ${invoicePdfError.value}"
                    } else {
                        printReceiptHere(
                            thermalPrinter, receipt, pdf, id.takeIf { route == SaleDialogPrint.RetryRoute.PRINT_HERE }, printQueue,
                            rowPrinted, failure, printFailed, printComplete, printerConfirmedFailing, lastFailureCondition,
                            tstIsPrinting, printStatusMessage, printSettings, printerCondition, notAnsweringSilently,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // A print cut short (the dialog closed, or the printer threw) goes back to the queue.
            if (claim == RetryClaim.Claimed) withContext(NonCancellable) { releaseInterruptedPrint(printQueue, id!!, e) }
            if (e is CancellationException) throw e
            printFailed.value = true
            failure.value = SaleDialogPrint.Failure(null, e.message)
            printStatusMessage.value = "⚠ Štampa je prekinuta"
        }
    }

    // While the queue has the receipt, the dialog follows its row.
    LaunchedEffect(queueSignal.intValue) {
        val id = queuedJobId.value
        if (waitingForQueueTurn.value && id != null) {
            StatusMappingFlow(printQueue.observeEntry(id)).collect(RowStatusCollector(rowStatus))
        }
    }
    LaunchedEffect(rowStatus.value) {
        if (SaleDialogPrint.queuePrintedIt(rowStatus.value, waitingForQueueTurn.value)) {
            waitingForQueueTurn.value = false
            rowPrinted.value = true
            printComplete.value = true
            failure.value = null
            lastFailureCondition.value =
                SaleDialogPrint.conditionAfterQueueAttempt(PrinterConditionState.current.value, lastFailureCondition.value)
            printStatusMessage.value = SaleDialogPrint.printedStatus(printFailed.value, lastFailureCondition.value)
        } else if (waitingForQueueTurn.value && rowStatus.value == "failed") {
            waitingForQueueTurn.value = false
            printFailed.value = true
            printStatusMessage.value = "⚠ Račun nije odštampan"
        }
    }
    // A print that takes long is told apart from one still going.
    LaunchedEffect(tstIsPrinting.value) {
        if (tstIsPrinting.value) {
            delay(SaleDialogPrint.NO_ANSWER_NOTICE_MS)
            notAnsweringSilently.value = true
        } else {
            notAnsweringSilently.value = false
        }
    }

    AlertDialog(
        onDismissRequest = onDone,
        title = {
            Text(when {
                receipt.invType == "PROFORMA" -> "Predračun izdat"
                receipt.status == Receipt.Status.FISCALIZED -> "Račun izdat"
                else -> "Račun sačuvan — čeka fiskalizaciju"
            })
        },
        text = {
            Column {
                BoxWithConstraints(Modifier.fillMaxWidth()) { InvoiceNumberAutoSize(receipt.invoiceNumber.orEmpty()) }
                Text("Ukupno: ${CurrencyFormatter.format(receipt.totalPriceWithVat)}")
                PrintStatusContent(
                    successIconTint = AtlasColors.success,
                    successTextColor = AtlasColors.successDark,
                    isGeneratingPdf = isGeneratingPdf,
                    isPrinting = tstIsPrinting,
                    waitingForQueue = waitingForQueueTurn,
                    notAnswering = notAnsweringSilently,
                    printStatus = printStatusMessage,
                    printFailed = printFailed,
                )
                failure.value?.let { PrintNoticeCard(PrintNotices.forSale(it.condition, it.message), AppIcons.print) }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("U redu") } },
        dismissButton = if (printFailed.value && !printComplete.value && !waitingForQueueTurn.value) {
            {
                TextButton(
                    enabled = !printerRetryInFlight.value,
                    onClick = {
                        printerRetryInFlight.value = true
                        scope.launch {
                            retryPrintJob(
                                thermalPrinter, receipt, printQueue,
                                generatedPdfFile, rowPrinted, failure, printFailed, printComplete,
                                queuedJobId, printerShowedUnavailable, printerConfirmedFailing, lastFailureCondition,
                                tstIsPrinting, printStatusMessage, printSettings,
                                printerCondition, notAnsweringSilently,
                                queueSignal, app,
                                pdfKeptForReprint, invoicePdfError, waitingForQueueTurn,
                                printerRetryInFlight,
                            )
                        }
                    },
                ) { Text("Pokušaj ponovo") }
            }
        } else null,
    )
}
