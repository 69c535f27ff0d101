package me.jalvavia.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.util.printer.ThermalPrinterService

/**
 * A sketch of the receipt on 58 mm paper: its text rows and QR code, sized and spaced as set. The
 * [marked] part, the one just edited, is washed; with [scrollToMarked] the sketch scrolls to it.
 */
@Composable
fun ReceiptLookPreview(settingsManager: SettingsManager, marked: ReceiptControl? = null, scrollToMarked: Boolean = false) {
    val font by settingsManager.printFontSize.collectAsState()
    val lineHeight by settingsManager.pdfLineHeight.collectAsState()
    val itemSpacing by settingsManager.pdfItemSpacing.collectAsState()
    val qrSize by settingsManager.printQrCodeSize.collectAsState()
    val rows = ReceiptPaperRows(font, lineHeight, itemSpacing, qrSize)
    val paper = ThermalPrinterService.PAPER_WIDTH_58MM.toFloat()
    val span = marked?.let(::receiptPartOf)?.let(rows::spanOf)
    val scroll = rememberScrollState()
    var width by remember { mutableIntStateOf(0) }
    val margin = with(LocalDensity.current) { 8.dp.toPx() }
    LaunchedEffect(span) {
        if (scrollToMarked && span != null && width > 0) scroll.animateScrollTo((span.top * width / paper - margin).toInt().coerceAtLeast(0))
    }
    val markColor = MaterialTheme.colorScheme.primary.copy(alpha = JustChangedMark.WASH_ALPHA)
    Column(Modifier.fillMaxWidth().onSizeChanged { width = it.width }.verticalScroll(scroll)) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(paper / rows.paperEnd).clip(RoundedCornerShape(6.dp)).border(1.dp, AtlasFormColors.divider, RoundedCornerShape(6.dp))) {
            val k = size.width / paper
            drawRect(Color.White)
            // Every text row is a grey bar as tall as the font; the QR code is a black square.
            rows.lineTops.dropLast(2).forEachIndexed { i, top ->
                val width = if (i % 2 == 0) 0.8f else 0.55f
                drawRect(Color(0xFF9CA3AF), Offset(16f * k, top * k), Size((paper - 32f) * width * k, font * k))
            }
            drawRect(Color.Black, Offset((paper - qrSize) / 2f * k, rows.qrTop * k), Size(qrSize * k, qrSize * k))
            drawRect(Color(0xFF9CA3AF), Offset(paper / 3f * k, rows.poweredTop * k), Size(paper / 3f * k, font * 0.8f * k))
            span?.let { drawRect(markColor, Offset(0f, it.top * k), Size(size.width, (it.bottom - it.top) * k)) }
        }
    }
}

/** The part of the receipt that [control] sizes; null for the controls that size every part. */
internal fun receiptPartOf(control: ReceiptControl): ReceiptPart? = when (control) {
    ReceiptControl.COMPANY_NAME, ReceiptControl.BUSINESS_UNIT, ReceiptControl.ADDRESS, ReceiptControl.PIB -> ReceiptPart.HEADER
    ReceiptControl.ITEM_SPACING, ReceiptControl.CONTENT -> ReceiptPart.ITEMS
    ReceiptControl.TOTAL -> ReceiptPart.TOTAL
    ReceiptControl.FISCAL -> ReceiptPart.FISCAL
    ReceiptControl.QR_SIZE -> ReceiptPart.QR
    ReceiptControl.FONT_SIZE, ReceiptControl.BOLDNESS, ReceiptControl.LINE_HEIGHT -> null
}

/** Where [part] stands on the sketch, in dots from the top of the paper. */
internal fun ReceiptPaperRows.spanOf(part: ReceiptPart): ReceiptSpan = when (part) {
    ReceiptPart.HEADER -> ReceiptSpan(0f, headerEnd)
    ReceiptPart.ITEMS -> ReceiptSpan(itemsTop, itemsEnd)
    ReceiptPart.TOTAL -> ReceiptSpan(totalTop, totalEnd)
    ReceiptPart.FISCAL -> ReceiptSpan(fiscalTop, qrTop)
    ReceiptPart.QR -> ReceiptSpan(qrTop, poweredTop - 4f)
}

/** A sample report header and lines in the sizes and weights that are set. */
@Composable
fun ReportLookPreview(settingsManager: SettingsManager) {
    val content by settingsManager.reportContentSize.collectAsState()
    val contentWeight by settingsManager.reportContentWeight.collectAsState()
    @Composable
    fun line(text: String, size: Int?, weight: Int?) =
        Text(text, color = Color.Black, fontSize = (size ?: content).sp, lineHeight = ((size ?: content) * 1.3f).sp, fontWeight = FontWeight((weight ?: contentWeight) * 100))
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color.White).border(1.dp, AtlasFormColors.divider, RoundedCornerShape(6.dp)).padding(12.dp)) {
        line("Naziv firme d.o.o.", settingsManager.reportCompanyNameSize.collectAsState().value, settingsManager.reportCompanyNameWeight.collectAsState().value)
        line("Poslovna jedinica", settingsManager.reportBusinessUnitSize.collectAsState().value, settingsManager.reportBusinessUnitWeight.collectAsState().value)
        line("Ulica 1, Podgorica", settingsManager.reportAddressSize.collectAsState().value, settingsManager.reportAddressWeight.collectAsState().value)
        line("Presjek stanja", settingsManager.reportTitleSize.collectAsState().value, settingsManager.reportTitleWeight.collectAsState().value)
        line("Plaćanja", settingsManager.reportSectionHeaderSize.collectAsState().value, settingsManager.reportSectionHeaderWeight.collectAsState().value)
        line("Gotovina          120,00", null, null)
        line("Kartica            80,00", null, null)
        line("Ukupno 200,00 EUR", settingsManager.reportLargeTotalSize.collectAsState().value, settingsManager.reportLargeTotalWeight.collectAsState().value)
    }
}
