package me.jalvavia.ui.invoices

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.sales.Receipt
import me.jalvavia.data.sales.RoutedPrintOutcome
import me.jalvavia.data.sales.RoutedReceiptPrinter
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.data.sync.InvoiceCancellationService
import me.jalvavia.data.sync.InvoiceEmailEvents
import me.jalvavia.data.sync.InvoiceEmailResult
import me.jalvavia.data.sync.InvoiceEmailService
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasConfirmDialog
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.DialogHeader
import me.jalvavia.ui.common.OutlineActionButton
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.PrintNoticeCard
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.atlasSwitchColors
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.AndroidPrintService
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.toCondition

/**
 * One receipt: its amounts, buyer, lines and fiscal data, with what can be done to it — the PDF
 * preview, a printed copy, e-mail, storno and, for a corrective invoice, its original. As a page
 * it has its own top bar; in the tablet dialog ([presentation] DIALOG) the e-mail and preview
 * steps take the receipt's place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoiceDetailScreen(
    invoice: InvoiceListResponse,
    terminalId: Int,
    onBack: () -> Unit,
    onViewOriginalInvoice: ((String) -> Unit)?,
    onOpenInvoice: ((InvoiceListResponse, Boolean) -> Unit)?,
    onChanged: () -> Unit,
    fromRoom: Boolean,
    presentation: ReceiptPresentation,
    onCloseDialog: () -> Unit,
    nested: Boolean,
    onHoldDialog: (Boolean) -> Unit,
    compactSummary: Boolean,
) {
    val context = LocalContext.current
    val app = JalvaViaApplication.instance
    val scope = rememberCoroutineScope()
    val zone = remember { app.settingsManager.appZoneId }
    val currentState = remember(invoice) { mutableStateOf(invoice) }
    val isPrintingState = remember { mutableStateOf(false) }
    val copyNoticeState = remember { mutableStateOf<ReceiptPrintOutcome?>(null) }
    val previewState = remember { mutableStateOf<ReceiptPreview?>(null) }
    val fiscalOpenState = remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(ReceiptStep.RECEIPT) }
    var stornoStage by remember { mutableStateOf<StornoStage?>(null) }
    var isSending by remember { mutableStateOf(false) }
    val current = currentState.value
    val dialog = presentation == ReceiptPresentation.DIALOG
    val paperPx = with(LocalDensity.current) { RECEIPT_PREVIEW_PAPER.roundToPx() }

    // The list row may lack the lines: a receipt from the backend is read again in full, and again after its storno.
    LaunchedEffect(invoice.id, fromRoom, stornoStage is StornoStage.Done) {
        if (!fromRoom) {
            runCatching {
                withContext(Dispatchers.IO) { app.apiClient.invoiceService.getInvoiceById(invoice.id).execute().body()?.data }
            }.getOrNull()?.let { currentState.value = it }
        }
    }
    // A tap outside the dialog must not close it while a step or the storno is open.
    LaunchedEffect(step, stornoStage) { onHoldDialog(step != ReceiptStep.RECEIPT || stornoStage != null) }
    LaunchedEffect(step, current) {
        if (step == ReceiptStep.PREVIEW) previewState.value = renderPreview(context, current, paperPx)
    }

    val canStorno = !fromRoom && !current.isCorrected() && current.status == "FISCALIZED" &&
        current.invType != "CORRECTIVE" && current.invType != "PROFORMA"
    val sendEmail: (List<String>, String, String, String) -> Unit = { recipients, subject, body, format ->
        isSending = true
        scope.launch {
            val outcome = InvoiceEmailService(app.apiClient.invoiceService).send(current.id, recipients, subject, body, format)
            isSending = false
            InvoiceEmailEvents.emit(
                when (outcome) {
                    is InvoiceEmailService.EmailOutcome.Queued ->
                        InvoiceEmailResult(current.id, outcome.response.emailMessageId, true, null)
                    is InvoiceEmailService.EmailOutcome.Blocked -> InvoiceEmailResult(current.id, null, false, outcome.reason)
                    is InvoiceEmailService.EmailOutcome.HttpError -> InvoiceEmailResult(current.id, null, false, outcome.message)
                    is InvoiceEmailService.EmailOutcome.Failure -> InvoiceEmailResult(current.id, null, false, outcome.message)
                },
            )
            if (outcome is InvoiceEmailService.EmailOutcome.Queued) step = ReceiptStep.RECEIPT
        }
    }
    // A receipt another user issued can settle that waiter's account with the storno.
    val canSettleIssuer = current.createdByUserId.let { it != null && it != app.sessionManager.getUserId() }
    val settleIssuingWaiter = remember(current.id) { mutableStateOf(false) }
    val runStorno: (Boolean) -> Unit = { settle ->
        stornoStage = StornoStage.Running(fiscalized = current.status == "FISCALIZED")
        scope.launch {
            val service = InvoiceCancellationService(
                app.apiClient.invoiceService, app.offlineDatabase, app.sessionManager, app.invoiceRequestBuilder,
                app.routingPoller, VatStatusFlagStore(app) { app.terminalConfigStore.isOfflineModeEnabled },
            )
            stornoStage = when (val outcome = service.cancel(current, terminalId, settle)) {
                is InvoiceCancellationService.StornoOutcome.Success -> StornoStage.Done(
                    outcome.storno.invoiceId, outcome.storno.invoiceNumber, printStorno(context, outcome.storno.toReceipt()),
                )
                is InvoiceCancellationService.StornoOutcome.RoutedSuccess -> StornoStage.Done(null, outcome.invoiceNumber, null)
                is InvoiceCancellationService.StornoOutcome.MissingData -> StornoStage.Failed(outcome.reason, true)
                is InvoiceCancellationService.StornoOutcome.HttpError -> StornoStage.Failed(outcome.message, outcome.outcomeKnown)
                is InvoiceCancellationService.StornoOutcome.Failure -> StornoStage.Failed(outcome.message, false)
            }
            if (stornoStage is StornoStage.Done) onChanged()
        }
    }

    // A storno left to the print queue reads as printed once the queue has printed it.
    val stornoQueued = (stornoStage as? StornoStage.Done)?.takeIf { (it.print as? ReceiptPrintOutcome.Failed)?.queued == true }
    LaunchedEffect(stornoQueued) {
        val done = stornoQueued ?: return@LaunchedEffect
        val rowStatus = app.printQueueService.observeAll().map { rows -> rows.firstOrNull { it.invoiceNumber == done.stornoNumber }?.status.orEmpty() }
        MappedStatusFlow(rowStatus).first(IsPrintedStatus())
        if (stornoStage == done) stornoStage = done.copy(print = ReceiptPrintOutcome.Printed)
    }

    val body: @Composable ColumnScope.() -> Unit = {
        if (step == ReceiptStep.PREVIEW) {
            TextButton(onClick = { step = ReceiptStep.RECEIPT }) { Text("Nazad na račun") }
            ReceiptPreviewBody(current.getShortInvoiceNumber(), previewState.value, app.settingsManager.readUseEscPosPrinting())
        } else {
            ReceiptSummary(current, zone, fromRoom, compactSummary, fiscalOpenState.value, ToggleFiscalAction(fiscalOpenState))
            copyNoticeState.value?.let { outcome ->
                CopyPrint.notice(outcome)?.let { PrintNoticeCard(it, AppIcons.print, onClose = ClearCopyNoticeAction(copyNoticeState)) }
            }
            if (current.invType == "CORRECTIVE") {
                current.iicRef?.let { ikof ->
                    OutlineActionButton("Originalni račun", { ViewOriginalInvoiceAction(onViewOriginalInvoice)(ikof) }, Modifier.fillMaxWidth())
                }
            }
            // A table order closed into a summary invoice opens that invoice.
            current.consumedBySummary?.let { sum ->
                OutlineActionButton("Zbirni račun ${sum.invoiceNumber.orEmpty()}".trim(), {
                    scope.launch {
                        val summary = withContext(Dispatchers.IO) {
                            runCatching { app.apiClient.invoiceService.getInvoiceById(sum.id).execute().body()?.data }.getOrNull()
                        }
                        OpenSumAction(summary, onOpenInvoice)()
                    }
                }, Modifier.fillMaxWidth())
            }
            PrimaryActionButton(
                text = "Štampaj kopiju",
                onClick = { scope.launch { printCopy(context, isPrintingState, currentState, copyNoticeState) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isPrintingState.value,
                isLoading = isPrintingState.value,
                icon = AppIcons.print,
            )
            OutlineActionButton("Pregled računa", { step = ReceiptStep.PREVIEW }, Modifier.fillMaxWidth())
            if (!fromRoom) OutlineActionButton("Pošalji email", { step = ReceiptStep.EMAIL }, Modifier.fillMaxWidth())
            if (canStorno) OutlineActionButton("Storniraj račun", { stornoStage = StornoStage.Confirm }, Modifier.fillMaxWidth())
        }
    }

    if (dialog && step == ReceiptStep.EMAIL) {
        SendInvoiceEmailDialog(current, null, isSending, sendEmail, { step = ReceiptStep.RECEIPT }, onCloseDialog)
    } else if (dialog) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            DialogHeader("Pregled računa", onCloseDialog, onBack = if (nested) onBack else null)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = body,
            )
        }
    } else {
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = InvoiceDetailScreenLambdas.previewTitle,
                        navigationIcon = { IconButton(onClick = onBack, content = InvoiceDetailScreenLambdas.topBarBackIcon) },
                        actions = {
                            if (!fromRoom) IconButton(onClick = { step = ReceiptStep.EMAIL }, content = InvoiceDetailScreenLambdas.emailIcon)
                            if (canStorno) IconButton(onClick = { stornoStage = StornoStage.Confirm }, content = InvoiceDetailScreenLambdas.stornoIcon)
                        },
                        colors = themedTopAppBarColors(),
                    )
                    TopBarHairline()
                }
            },
        ) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = body,
            )
        }
        if (step == ReceiptStep.EMAIL) {
            SendInvoiceEmailDialog(current, null, isSending, sendEmail, { step = ReceiptStep.RECEIPT })
        }
    }

    when (val stage = stornoStage) {
        null -> Unit
        StornoStage.Confirm, is StornoStage.Running, is StornoStage.Failed -> AtlasConfirmDialog(
            title = "Storniraj račun",
            message = "Račun ${current.getShortInvoiceNumber()} biće storniran korektivnim računom.",
            confirmText = if (stage is StornoStage.Failed) "Pokušaj ponovo" else "Storniraj",
            onConfirm = ConfirmStorno(runStorno, canSettleIssuer, settleIssuingWaiter),
            onDismiss = { stornoStage = null },
            destructive = true,
            busy = stage is StornoStage.Running,
            error = (stage as? StornoStage.Failed)?.message,
            content = if (canSettleIssuer) {
                {
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = ToggleSettleIssuingWaiter(settleIssuingWaiter)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Namiri konobara koji je izdao račun", Modifier.weight(1f), fontSize = 14.sp)
                        Switch(
                            checked = settleIssuingWaiter.value,
                            onCheckedChange = SettleIssuingWaiterChanged(settleIssuingWaiter),
                            colors = atlasSwitchColors(),
                        )
                    }
                }
            } else null,
        )
        is StornoStage.Done -> AtlasDialog(
            title = "Storno račun ${stage.stornoNumber ?: ""}".trim(),
            onDismissRequest = { stornoStage = null },
            message = StornoPrintFlow.statusLine(stage.print),
            confirmAction = DialogAction("Otvori storno račun", {
                stornoStage = null
                scope.launch { OpenLinkedInvoiceAction(findStornoInvoice(app, stage), onOpenInvoice)() }
            }),
            dismissAction = DialogAction("Zatvori", { stornoStage = null }),
        ) {
            StornoPrintFlow.notice(stage.print)?.let { PrintNoticeCard(it, AppIcons.print) }
        }
    }
}

/** The receipt's amount card, buyer, lines and (opened by [onToggleFiscal]) its fiscal data. */
@Composable
private fun ReceiptSummary(
    invoice: InvoiceListResponse,
    zone: java.time.ZoneId,
    fromRoom: Boolean,
    compact: Boolean,
    fiscalOpen: Boolean,
    onToggleFiscal: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(invoice.getShortInvoiceNumber(), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        InvoiceStatusPill(invoice)
    }
    Text(
        CurrencyFormatter.format(invoice.totalPrice),
        fontSize = if (compact) 22.sp else 28.sp,
        fontWeight = FontWeight.Bold,
        color = invoiceAmountColor(invoice),
    )
    Text(formatDocMoment(invoice.listDatetime, zone), color = colors.onSurfaceVariant, fontSize = 13.sp)
    PaymentLabel(invoice.paymentMethods ?: emptyList())
    invoice.displayCustomerName.takeIf { it.isNotEmpty() }?.let { Text("Kupac: $it", fontSize = 14.sp) }
    if (fromRoom) {
        Text("Lokalna kopija računa sa ovog uređaja.", color = colors.onSurfaceVariant, fontSize = 12.sp)
    }
    HorizontalDivider()
    invoice.invoiceLines.orEmpty().forEach { line ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${line.name} × ${line.quantity}", Modifier.weight(1f), fontSize = 14.sp)
            Text(CurrencyFormatter.format(line.priceAfterVat), fontSize = 14.sp)
        }
    }
    HorizontalDivider()
    Row {
        Text("PDV", Modifier.weight(1f), color = colors.onSurfaceVariant, fontSize = 13.sp)
        Text(CurrencyFormatter.format(invoice.totalVatAmount), fontSize = 13.sp)
    }
    TextButton(onClick = onToggleFiscal) { Text(if (fiscalOpen) "Sakrij fiskalne podatke" else "Fiskalni podaci") }
    if (fiscalOpen) {
        val fiscal = invoice.montenegroInvoice
        listOf("Broj" to invoice.invoiceNumber, "IKOF" to fiscal?.ikof, "JIKR" to fiscal?.fic).forEach { (label, value) ->
            Text("$label: ${value ?: "—"}", color = colors.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.height(4.dp))
}

/**
 * A step of the receipt dialog: the header with back ([onDismiss]) and close ([onClose]), the
 * [content], and the [actions] pinned under it. Neither button acts while [dismissEnabled] is off.
 */
@Composable
internal fun ReceiptDialogScaffold(
    title: String,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
    dismissEnabled: Boolean = true,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        DialogHeader(title, { if (dismissEnabled) onClose() }, onBack = { if (dismissEnabled) onDismiss() })
        Spacer(Modifier.height(12.dp))
        content()
        actions?.invoke()
    }
}

/** Prints a copy of [invoice]; a receipt shown without its lines is read again in full first. */
internal suspend fun printInvoiceCopy(context: Context, invoice: InvoiceListResponse): ReceiptPrintOutcome {
    val full = if (needsHydrationBeforePrint(invoice.invoiceLines.orEmpty().size, invoice.totalPrice)) {
        withContext(Dispatchers.IO) {
            runCatching {
                JalvaViaApplication.instance.apiClient.invoiceService.getInvoiceById(invoice.id).execute().body()?.data
            }.getOrNull()
        } ?: return ReceiptPrintOutcome.Failed(null, "Stavke računa nisu učitane")
    } else invoice
    return printReceipt(context, full.toReceipt())
}

/** The receipt PDF of [receipt], or null when it could not be made. */
private suspend fun receiptPdf(context: Context, receipt: Receipt, settings: PrintSettings): File? =
    suspendCancellableCoroutine { cont ->
        InvoicePdfGenerator(context, settings).generatePdf(receipt, object : InvoicePdfGenerator.OnPdfGeneratedListener {
            override fun onSuccess(pdfFile: File) { if (cont.isActive) cont.resume(pdfFile) }
            override fun onError(error: String) {
                FileLogger.w("InvoiceDetailScreen", "Receipt PDF failed: $error")
                if (cont.isActive) cont.resume(null)
            }
        })
    }

/** Prints [receipt] on the terminal's printer, or through Android's print dialog without one. */
private suspend fun printReceipt(context: Context, receipt: Receipt): ReceiptPrintOutcome {
    val settings = PrintSettings.fromContext(context)
    val pdf = receiptPdf(context, receipt, settings) ?: return ReceiptPrintOutcome.Failed(null, "PDF računa nije napravljen")
    val printer = JalvaViaApplication.instance.thermalPrinter
    if (!printer.isAvailable()) {
        return if (AndroidPrintService.getInstance(context).printPdf(pdf, pdf.nameWithoutExtension)) {
            ReceiptPrintOutcome.SystemDialog
        } else {
            ReceiptPrintOutcome.Failed(null, "Štampač nije dostupan")
        }
    }
    return when (val result = printer.printInvoice(receipt, pdf, settings.qrCodeSize, settings.grayLevel)) {
        is PrinterResult.Success -> ReceiptPrintOutcome.Printed
        is PrinterResult.Error -> ReceiptPrintOutcome.Failed(result.kind.toCondition(), result.message)
    }
}

/**
 * Prints the storno [receipt] through the print queue, so that a print that fails stays owed and the
 * queue prints it once the printer is back; without a printer, through Android's print dialog.
 */
private suspend fun printStorno(context: Context, receipt: Receipt): ReceiptPrintOutcome {
    if (!JalvaViaApplication.instance.thermalPrinter.isAvailable()) return printReceipt(context, receipt)
    return when (val printed = RoutedReceiptPrinter.printReceiptDirect(receipt)) {
        is RoutedPrintOutcome.NotPrinted -> ReceiptPrintOutcome.Failed(printed.condition, null, printed.queued)
        else -> ReceiptPrintOutcome.Printed
    }
}

/** The preview pages of [invoice] at [widthPx], or why there are none. */
private suspend fun renderPreview(context: Context, invoice: InvoiceListResponse, widthPx: Int): ReceiptPreview {
    val pdf = receiptPdf(context, invoice.toReceipt(), PrintSettings.fromContext(context))
        ?: return ReceiptPreview.Failed("Pregled nije napravljen.")
    return withContext(Dispatchers.IO) {
        runCatching { ReceiptPreview.Ready(renderReceiptPreview(pdf, widthPx)) }
            .getOrElse { ReceiptPreview.Failed("Pregled nije napravljen.") }
    }
}
