package me.jalvavia.ui.reports

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.jalvavia.R
import me.jalvavia.data.model.report.JournalDeposit
import me.jalvavia.data.model.report.JournalEntry
import me.jalvavia.data.model.report.JournalInvoice
import me.jalvavia.data.model.report.ProductSalesItem
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDatePickerDialog
import me.jalvavia.ui.common.ComposableLambdas
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.PrintNoticeCard
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.noResultsTitle
import me.jalvavia.ui.invoices.formatDocDate
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.PosBusinessDay
import me.jalvavia.util.countMe
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.parseIsoInstant

/**
 * Izvještaji: the report list; an opened report shows its parameters (or, once asked, the summary
 * of what was asked), its result with the print and PDF-preview buttons, and the preview dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(viewModel: ReportsViewModel, onNavigateBack: () -> Unit) {
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val type = uiState.selectedReportType
    val listScroll = rememberScrollState()
    val openRows = rememberSaveable(saver = Saver(OpenRowsToList, OpenRowsFromList)) { mutableStateListOf() }
    // Back from an opened report returns to the list.
    BackHandler(enabled = type != null) { viewModel.closeReport() }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = type?.let { { Text(it.getTitle(), maxLines = 1, overflow = TextOverflow.Ellipsis) } }
                        ?: ReportsScreenLambdas.reportsTitle,
                    navigationIcon = {
                        IconButton(
                            onClick = { if (type != null) viewModel.closeReport() else onNavigateBack() },
                            content = ReportsScreenLambdas.backIcon,
                        )
                    },
                    colors = themedTopAppBarColors(),
                )
                TopBarHairline()
            }
        },
    ) { padding ->
        if (type == null) {
            ReportList(remember(viewModel) { SelectReportTypeAction(viewModel) }, listScroll, Modifier.padding(padding))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (uiState.formFolded) {
                            ReportSummaryLine(type, uiState.resultSummary, !uiState.isLoading, viewModel::editParameters)
                        } else {
                            ReportParams(type, uiState, viewModel)
                            BottomActionButtonContent(uiStateHolder, viewModel).invoke(this)
                        }
                        uiState.error?.let { ReportErrorNotice(it, viewModel::clearError) }
                        if (uiState.isLoading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    }
                }
                reportResult(type, uiState, viewModel, openRows)
                item(content = ReportsScreenLambdas.bottomGapItem)
            }
        }
    }
    val pdfFile = uiState.previewPdfFile
    if (uiState.showPdfPreview && pdfFile != null) {
        PdfPreviewDialog(pdfFile, uiState.printFailure, uiState.isPrinting, viewModel::printPreviewedPdf, viewModel::closePdfPreview)
    }
}

/** The parameter fields the report takes, with their pickers. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReportParams(type: ReportType, state: ReportsUiState, viewModel: ReportsViewModel) {
    var sheet by remember { mutableStateOf<String?>(null) }
    val error = state.paramError
    if (type == ReportType.DAILY) {
        FieldLabel("Datum")
        PickerField(
            value = state.singleDate?.let(::formatDocDate), placeholder = "Izaberite datum", onClick = { sheet = "date" },
            trailingIcon = AppIcons.calendar, isError = error?.param == ReportParam.DATE,
        )
    }
    if (type.requiresDateRange()) {
        FieldLabel("Period")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                PickerField(state.startDate?.let(::formatDocDate), "Od", { sheet = "start" }, isError = error?.param == ReportParam.PERIOD)
            }
            Column(Modifier.weight(1f)) {
                PickerField(state.endDate?.let(::formatDocDate), "Do", { sheet = "end" }, isError = error?.param == ReportParam.PERIOD)
            }
        }
        val preset = DatePresetHandler(viewModel)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DatePreset.entries.forEach { p ->
                FilterChip(selected = viewModel.activeDatePreset() == p, onClick = { preset(p) }, label = { Text(p.displayName) })
            }
        }
        if (type.supportsTimeWindow()) {
            val exact = remember(viewModel) { ExactTimeHandler(viewModel) }
            Row(
                Modifier.fillMaxWidth().toggleable(state.exactTimeEnabled, onValueChange = { exact(it) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Tačno vrijeme", Modifier.weight(1f), fontSize = 14.sp)
                Switch(checked = state.exactTimeEnabled, onCheckedChange = null)
            }
            if (state.exactTimeEnabled) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val timeError = error?.param == ReportParam.TIME
                Column(Modifier.weight(1f)) {
                    PickerField(state.startTime.format(TIME_HHMM), "Od", { sheet = "startTime" }, trailingIcon = AppIcons.time, isError = timeError)
                }
                Column(Modifier.weight(1f)) {
                    PickerField(state.endTime.format(TIME_HHMM), "Do", { sheet = "endTime" }, trailingIcon = AppIcons.time, isError = timeError)
                }
            }
        }
    }
    if (state.showsTerminalField()) {
        FieldLabel("Terminal")
        PickerField(
            terminalFieldLabel(state.terminals, state.selectedTerminalId, viewModel.deviceTerminalId)
                ?: stringResource(R.string.reports_all_terminals),
            onClick = { sheet = "terminal" }, trailingIcon = AppIcons.expandMore,
        )
    }
    if (type == ReportType.EMPLOYEE_TURNOVER || type == ReportType.SALES_BY_PRODUCTS_BY_CASHIER) {
        FieldLabel("Zaposleni")
        PickerField(
            state.cashiers.firstOrNull { it.id == state.selectedUserId }?.let(CashierDisplayName)
                ?: stringResource(R.string.reports_all_employees),
            onClick = { sheet = "cashier"; viewModel.loadRemainingCashiers() }, trailingIcon = AppIcons.expandMore,
        )
    }
    if (type == ReportType.CUSTOMER_TURNOVER) {
        FieldLabel("Kupac", required = true)
        PickerField(
            state.contacts.firstOrNull { it.id == state.selectedContactId }?.let(ContactName), "Izaberite kupca",
            { sheet = "contact" }, trailingIcon = AppIcons.expandMore, isError = error?.param == ReportParam.CONTACT,
        )
    }
    error?.let { Text(it.message, color = fieldErrorText(), fontSize = 12.sp) }
    val close = { sheet = null }
    when (sheet) {
        "date" -> AtlasDatePickerDialog("Datum", close, state.singleDate, onDateSelected = viewModel::selectSingleDate)
        "start" -> AtlasDatePickerDialog("Od", close, state.startDate, onDateSelected = { viewModel.selectDateRange(it, state.endDate ?: it) })
        "end" -> AtlasDatePickerDialog("Do", close, state.endDate, onDateSelected = { viewModel.selectDateRange(state.startDate ?: it, it) })
        "startTime" -> ReportTimeDialog("Od", state.startTime, close, StartTimeHandler(viewModel)::invoke)
        "endTime" -> ReportTimeDialog("Do", state.endTime, close, EndTimeHandler(viewModel)::invoke)
        "terminal" -> ReportTerminalPickerSheet(
            "Terminal", state.terminals, stringResource(R.string.reports_all_terminals), state.selectedTerminalId,
            viewModel.deviceTerminalId, { viewModel.selectTerminal(it); close() }, close, state.deviceTerminalWasSelected,
        )
        "cashier" -> ReportCashierPickerSheet(
            "Zaposleni", state.cashiers, stringResource(R.string.reports_all_employees), state.selectedUserId,
            state.cashiersTotal, state.cashiersLoadingMore, onPick = { viewModel.selectCashier(it); close() }, onDismiss = close,
        )
        "contact" -> ReportContactPickerSheet(
            state.contacts, state.contactsTotal, state.contactResults, state.contactResultsTotal, state.contactSearching,
            state.selectedContactId, viewModel::searchContacts, { viewModel.pickContact(it); close() }, close,
        )
    }
}

/** The result: its figures, the journal's entries, then print and preview. */
private fun LazyListScope.reportResult(
    type: ReportType,
    state: ReportsUiState,
    viewModel: ReportsViewModel,
    openRows: SnapshotStateList<String>,
) {
    val data = state.reportData ?: return
    item { FigureCard { reportTiles(type, data).forEach { FigureRow(it) } } }
    data.dailySubtotals?.takeIf { it.isNotEmpty() }?.let { days ->
        item { Text("Dnevni zbir", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        itemsIndexed(days, key = JournalDayLabel) { _, day ->
            FigureRow(
                Tile(day.date?.let { runCatching { formatDocDate(LocalDate.parse(it.take(10))) }.getOrDefault(it) } ?: "—", money(day.turnover),
                    note = "${countMe(day.invoiceCount ?: 0, "račun", "računa", "računa")} · Osnovica ${money(day.base)} · PDV ${money(day.tax)}"),
                Modifier.padding(horizontal = 14.dp),
            )
        }
    }
    data.entries?.takeIf { it.isNotEmpty() }?.let { entries ->
        item {
            FigureCard {
                entries.sortedWith(JournalEntryTimestampComparator()).forEachIndexed { i, entry ->
                    JournalEntrySlot(i, entry, PosBusinessDay.ME_ZONE, JOURNAL_TIME, openRows, "$i-${entry.timestamp}")
                        .run { Render() }
                }
            }
        }
    }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = viewModel::previewReport, Modifier.weight(1f), enabled = !state.isGeneratingPdf) {
                    ReportsScreenLambdas.previewIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Pregled")
                }
                // With the preview setting on, printing goes through the preview.
                Button(
                    onClick = { if (viewModel.isPdfPreviewEnabled()) viewModel.previewReport() else viewModel.printReport() },
                    Modifier.weight(1f), enabled = !state.isPrinting,
                ) { PrintButtonLabel(state.isPrinting).run { Content() } }
            }
            if (!state.showPdfPreview) state.printFailure?.let { ReportPrintNotice(it, viewModel::clearPrintStatus) }
            if (state.printSuccess) {
                Text("Izvještaj je odštampan.", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                LaunchedEffect(Unit) { delay(3_000); viewModel.consumePrintSuccess() }
            }
        }
    }
}

private val JOURNAL_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM. HH:mm")

private fun money(value: BigDecimal?): String = CurrencyFormatter.format(value ?: BigDecimal.ZERO)

private fun productTile(item: ProductSalesItem) = Tile(
    item.productName ?: "—", money(item.total),
    note = "${item.quantity?.stripTrailingZeros()?.toPlainString() ?: "0"} × ${money(item.unitPrice)}",
)

/** The figures a report shows, in order: its totals first (accented), then its lines. */
internal fun reportTiles(type: ReportType, data: ReportData): List<Tile> = when (type) {
    ReportType.BALANCE_SNAPSHOT, ReportType.DAILY, ReportType.PERIODIC -> listOfNotNull(
        data.totals?.let { Tile("Ukupan promet", money(it.turnover), accent = true) },
        data.totals?.let { Tile("Osnovica", money(it.base)) },
        data.totals?.let { Tile("PDV", money(it.tax)) },
    ) + data.vatBreakdown.orEmpty().map { VatLine(it.rate, it.base, it.tax, it.turnover) }.map { line ->
        Tile(
            if (line.exempt) "Oslobođeno" else "PDV ${line.rate}%", money(line.turnover),
            note = "Osnovica ${money(line.base)} · PDV ${money(line.tax)}",
        )
    } + listOfNotNull(
        data.cashPayments?.banknote?.let { Tile("Gotovina", money(it)) },
        data.cashPayments?.card?.let { Tile("Kartica", money(it)) },
    )
    ReportType.SALES_BY_PRODUCTS -> listOfNotNull(data.grandTotalAmount?.let { Tile("Ukupno", money(it), accent = true) }) +
        data.sections.orEmpty().flatMap { it.items.orEmpty() }.map(::productTile)
    ReportType.SALES_BY_PRODUCTS_BY_CASHIER -> listOfNotNull(data.grandTotalAmount?.let { Tile("Ukupno", money(it), accent = true) }) +
        data.cashiers.orEmpty().flatMap { cashier ->
            listOf(Tile(cashier.userName ?: "—", money(cashier.subtotalAmount ?: cashier.ukupno), note = "Kasir")) +
                cashier.sections.orEmpty().flatMap { it.items.orEmpty() }.map(::productTile)
        }
    ReportType.CUSTOMER_TURNOVER -> listOfNotNull(
        data.revenue?.let { Tile("Promet", money(it.total), accent = true) },
        data.tax?.let { Tile("PDV", money(it.total)) },
        data.orders?.let { Tile("Računa", it.total.toString()) },
    ) + data.lineItems.orEmpty().map {
        Tile(it.article ?: "—", money(it.turnover), note = it.quantity?.stripTrailingZeros()?.toPlainString())
    }
    ReportType.EMPLOYEE_TURNOVER -> data.cashiers.orEmpty().map { CashierCard(it.userName ?: "—", it, false) }.map { card ->
        Tile(card.name, money(card.breakdown.ukupno), card.accent,
            note = "Gotovina ${money(card.breakdown.gotovina)} · Kartica ${money(card.breakdown.kartica)}")
    }
    ReportType.ELECTRONIC_JOURNAL, ReportType.OFFLINE_JOURNAL, ReportType.CORRECTIVE_JOURNAL -> data.summary?.let {
        listOf(
            Tile("Ukupan promet", money(it.totalTurnover), accent = true), Tile("Osnovica", money(it.totalBase)),
            Tile("PDV", money(it.totalTax)), Tile("Računa", "${it.totalInvoices ?: 0}"),
        )
    }.orEmpty()
}

@Composable
private fun FigureCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(horizontal = 14.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    content = content,
)

/** One figure: label and note on the left, the value on the right; an accented value stands out. */
@Composable
private fun FigureRow(tile: Tile, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tile.label, fontSize = 14.sp)
            tile.note?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Text(
            tile.value, fontSize = if (tile.accent) 17.sp else 14.sp,
            fontWeight = if (tile.accent) FontWeight.Bold else FontWeight.Medium,
            color = if (tile.accent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}

private fun journalTime(timestamp: String?, zone: ZoneId, timeFormat: DateTimeFormatter): String? =
    parseIsoInstant(timestamp, zone)?.atZone(zone)?.format(timeFormat)

/** A journal invoice: number, time and total; tapped, it opens its lines. */
@Composable
internal fun JournalInvoiceRow(
    invoice: JournalInvoice,
    zone: ZoneId,
    timeFormat: DateTimeFormatter,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp)) {
        FigureRow(Tile(invoice.invoiceNumber ?: "—", money(invoice.totalPrice), note = journalTime(invoice.issueDateTime, zone, timeFormat)))
        if (expanded) invoice.lineItems?.forEach {
            FigureRow(Tile(it.name ?: "—", money(it.total), note = it.quantity?.stripTrailingZeros()?.toPlainString()), Modifier.padding(start = 12.dp))
        }
    }
}

/** An error of the report with its close button. */
@Composable
private fun ReportErrorNotice(message: String, onClose: () -> Unit) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.errorContainer).padding(start = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 14.sp)
    IconButton(onClick = onClose) { ErrorNoticeCloseIcon(ReportPrint.CLOSE_LABEL) }
}

/** The exact start or end time of a report, typed in hours and minutes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportTimeDialog(title: String, time: LocalTime, onDismiss: () -> Unit, onPick: (LocalTime) -> Unit) {
    val state = rememberTimePickerState(time.hour, time.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { TimeInput(state) },
        confirmButton = {
            TextButton(onClick = { onPick(LocalTime.of(state.hour, state.minute)); onDismiss() }, content = ComposableLambdas.AtlasDatePickerKt.confirmLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableLambdas.AtlasDatePickerKt.dismissLabel) },
    )
}

/** A journal cash deposit or withdrawal with its time and amount. */
@Composable
internal fun JournalDepositRow(deposit: JournalDeposit, zone: ZoneId, timeFormat: DateTimeFormatter) = FigureRow(
    Tile(if (deposit.type == "INITIAL") "Depozit" else "Podizanje gotovine", money(deposit.amount),
        note = journalTime(deposit.timestamp, zone, timeFormat)),
    Modifier.padding(vertical = 6.dp),
)

/** The empty cell of a picker grid. */
@Composable
internal fun NoReportsFound(query: String) = Text(
    if (query.isBlank()) "Nema podataka." else noResultsTitle(query),
    Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** Runs the report with the chosen parameters. */
internal class GenerateReportAction(private val viewModel: ReportsViewModel) : () -> Unit {
    override fun invoke() = viewModel.generateReport()
}

/** The icon labels of the PDF preview's top bar. */
internal object ReportsLabels {
    val Close: @Composable () -> Unit = ReportsScreenLambdas.closeIcon
    val OpenExternal: @Composable () -> Unit = ReportsScreenLambdas.openExternalIcon
}

/** The notice of a failed report print. */
@Composable
internal fun ReportPrintNotice(failure: ReportPrintFailure, onDismiss: (() -> Unit)?, modifier: Modifier = Modifier) =
    PrintNoticeCard(ReportPrint.noticeOf(failure), AppIcons.print, modifier, onDismiss, ReportPrint.CLOSE_LABEL)

/** Hands the PDF to another app that views PDFs. */
internal fun openPdfExternally(context: Context, pdfFile: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
        .onFailure { FileLogger.w("ReportsScreen", "No app opens the report PDF: ${it.javaClass.simpleName}") }
}

/** The preview of the report PDF, page by page with zoom, and printing it. */
@Composable
private fun PdfPreviewDialog(
    pdfFile: File,
    printFailure: ReportPrintFailure?,
    isPrinting: Boolean,
    onPrint: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val pages = remember(pdfFile) { mutableStateListOf<Bitmap>() }
    LaunchedEffect(pdfFile) { pages.addAll(withContext(Dispatchers.IO) { renderPdfPages(pdfFile) }) }
    val zoomLevel = remember { mutableFloatStateOf(1f) }
    val content = PdfPreviewContent(
        printFailure, onDismiss, pages, context, pdfFile, minZoom = 0.5f, maxZoom = 3f, zoomLevel, zoomStep = 0.25f,
        defaultZoom = 1f, rememberScrollState(), isPrinting, onPrint,
    )
    Dialog(onDismissRequest = { if (!isPrinting) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxSize().padding(12.dp)) { content.run { invoke() } }
    }
}

/** The PDF's pages as bitmaps; none when the file cannot be rendered. */
private fun renderPdfPages(pdfFile: File): List<Bitmap> = runCatching {
    PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        (0 until renderer.pageCount).map { index ->
            renderer.openPage(index).use { page ->
                val (width, height) = PdfPageBitmapSize(page)
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}.getOrDefault(emptyList())
