package me.jalvavia.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.PrintNoticeCard
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.TonePill
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.util.printer.MockPrinter
import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionState
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.ThermalPrinterInterface
import me.jalvavia.util.printer.ThermalPrinterService
import me.jalvavia.util.printer.toCondition

private fun printer(context: Context) = ThermalPrinterService.getInstance(context)
private fun grayLevel() = JalvaViaApplication.instance.settingsManager.getPrintGrayLevel()
private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss"))

/** Test teksta: a few lines with the local letters and digits. */
internal suspend fun runTextPrintTest(context: Context): PrinterResult =
    printer(context).printText("JalvaVia — test štampača\nčćžšđ ČĆŽŠĐ 0123456789\n${now()}\n", grayLevel = grayLevel())

/** Test računa: a sample receipt laid out as text. */
internal suspend fun runReceiptPrintTest(context: Context): PrinterResult =
    printer(context).printText(
        "PRIMJER RAČUNA\n--------------------------------\nKafa           2 x 1,50    3,00\nVoda           1 x 2,00    2,00\n" +
            "--------------------------------\nUKUPNO                5,00 EUR\n${now()}\nOvo nije fiskalni račun.\n",
        grayLevel = grayLevel(),
    )

/** Test slike: a frame with diagonals across the paper width. */
internal suspend fun runBitmapPrintTest(context: Context): PrinterResult {
    val bitmap = Bitmap.createBitmap(ThermalPrinterService.PAPER_WIDTH_58MM, 160, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(android.graphics.Color.WHITE)
        val pen = Paint().apply { strokeWidth = 4f; style = Paint.Style.STROKE }
        drawRect(2f, 2f, bitmap.width - 2f, bitmap.height - 2f, pen)
        drawLine(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), pen)
        drawLine(0f, bitmap.height.toFloat(), bitmap.width.toFloat(), 0f, pen)
    }
    return printer(context).printBitmap(bitmap, grayLevel())
}

/** Test PDF-a: a one-page PDF written to the cache and printed through the PDF path. */
internal suspend fun runPdfPrintTest(context: Context): PrinterResult {
    val file = File(context.cacheDir, "printer-test.pdf")
    val document = PdfDocument()
    val page = document.startPage(PdfDocument.PageInfo.Builder(ThermalPrinterService.PAPER_WIDTH_58MM, 200, 1).create())
    val paint = Paint().apply { textSize = 22f }
    page.canvas.drawText("JalvaVia — test PDF-a", 16f, 48f, paint)
    page.canvas.drawText(now(), 16f, 90f, paint)
    document.finishPage(page)
    file.outputStream().use { document.writeTo(it) }
    document.close()
    return printer(context).printPdf(file, grayLevel = grayLevel())
}

/** Završetak: feeds the paper out so the last test can be torn off. */
internal suspend fun runFeedPaperTest(context: Context): PrinterResult = printer(context).feedPaper()

/** Runs one test step; a thrown failure becomes an error result, a cancellation goes on. */
internal suspend fun attempt(test: suspend () -> PrinterResult): PrinterResult =
    try {
        test()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PrinterResult.Error(e.message ?: "Greška pri štampanju")
    }

/** Shows a failed step: red status line, and the notice card when the cause is known. */
internal fun showFailure(
    status: MutableState<Pair<Boolean?, String>?>,
    failure: MutableState<Pair<PrintNoticeCopy, PrinterCondition>?>,
    label: String,
    error: PrinterResult.Error,
) {
    val copy = PrinterTestCopy.failed(label, error)
    failure.value = error.kind.toCondition()?.let { copy to it }
    status.value = false to copy.title
}

/** Runs a single test from the sheet with the same reporting as the full run. */
internal fun printerTestSheetRun(
    scope: CoroutineScope,
    mock: Boolean,
    running: MutableState<Boolean>,
    failure: MutableState<Pair<PrintNoticeCopy, PrinterCondition>?>,
    status: MutableState<Pair<Boolean?, String>?>,
    progress: MutableFloatState,
    label: String,
    test: suspend () -> PrinterResult,
) {
    scope.launch {
        running.value = true
        failure.value = null
        status.value = null to "$label…"
        progress.floatValue = 0.5f
        val result = attempt(test)
        progress.floatValue = 1f
        when {
            result is PrinterResult.Error -> showFailure(status, failure, label, result)
            mock -> status.value = null to PrinterTestCopy.NOTHING_PRINTED
            else -> status.value = true to "$label: uspješno"
        }
        running.value = false
    }
}

/** What the current printer can do, and whether there is one. */
internal fun printerCaps(printer: ThermalPrinterInterface?): PrinterCaps = PrinterCaps(
    escPos = printer?.supportsEscPos() == true,
    grayLevel = printer?.supportsGrayLevel() == true,
    state = when (printer) {
        null -> PrinterState.NOT_CONNECTED
        is MockPrinter -> PrinterState.NO_PRINTER
        else -> PrinterState.CONNECTED
    },
)

/** The printer's state as a pill: green when connected, grey without a printer, red when not connected. */
internal fun printerStatePill(state: PrinterState): Pair<String, WebTone> = when (state) {
    PrinterState.CONNECTED -> "Povezan" to WebTone.GREEN
    PrinterState.NO_PRINTER -> "Bez štampača" to WebTone.SLATE
    PrinterState.NOT_CONNECTED -> "Nije povezan" to WebTone.RED
}

/** The printer's state pill, with a standing condition (paper out, cover open…) told first. */
@Composable
fun PrinterStateLine(state: PrinterState) {
    val report by PrinterConditionState.current.collectAsState()
    val (label, tone) = PrinterTestCopy.pill(state, report)
    TonePill(text = label, tone = tone, modifier = Modifier.padding(top = 4.dp))
}

/** Why the serial test found no serial printer: a log word and the message for the cashier. */
internal fun serialPortProblem(port: SettingsManager.SerialPortPath, printer: ThermalPrinterInterface?): Pair<String, String> = when {
    JalvaViaApplication.instance.hardwareManager.initFailed -> "open-failed" to "Port ${port.path} se ne može otvoriti"
    printer == null -> "not-ready" to "Štampač na ${port.path} se nije pokrenuo"
    else -> "other-printer (${printer.printerName})" to "Aktivan je drugi štampač: ${printer.printerName}"
}

/** Test komunikacije: prints a test page over the chosen port and speed and tells the outcome. */
@Composable
fun SerialTestRow(port: SettingsManager.SerialPortPath, baud: SettingsManager.BaudRate) {
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    TestRow(AppIcons.printerTest, "Test komunikacije", result.value?.second ?: "${port.displayName} @ ${baud.displayName}", !running.value) {
        running.value = true
        result.value = null
        scope.launch { serialTestRun(port, baud, running, result) }
    }
}

/** The printer-test sheet: each test on its own, or all in a row, with the outcome under them. */
@Composable
internal fun PrinterTestSheet(caps: PrinterCaps, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<Pair<PrintNoticeCopy, PrinterCondition>?>(null) }
    val status = remember { mutableStateOf<Pair<Boolean?, String>?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    val mock = caps.state == PrinterState.NO_PRINTER
    val available = JalvaViaApplication.instance.thermalPrinter.isAvailable()
    AtlasBottomSheet(onDismiss = onDismiss, canDismiss = !running.value) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SheetHeader("Test štampača", trailing = { PrinterStateLine(caps.state) })
            SettingsGroup {
                PrinterTestRows(available, running.value, context) { label, test ->
                    printerTestSheetRun(scope, mock, running, failure, status, progress, label, test)
                }
            }
            PrimaryActionButton(text = "Pokreni sve testove", onClick = PrinterTestRun(scope, mock, running, failure, context, status, progress),
                enabled = available && !running.value, modifier = Modifier.fillMaxWidth())
            if (running.value) AtlasLinearProgress(Modifier.fillMaxWidth(), printerTestProgress(progress))
            status.value?.let { (ok, text) ->
                Text(text, fontSize = 14.sp, color = when (ok) {
                    true -> WebTone.GREEN.text
                    false -> fieldErrorText()
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                })
            }
            failure.value?.let { (copy, _) -> PrintNoticeCard(copy, AppIcons.printerTest) }
        }
    }
}
