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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.util.printer.ThermalPrinterService

/** A sketch of the receipt on 58 mm paper: its text rows and QR code, sized and spaced as set. */
@Composable
fun ReceiptLookPreview(settingsManager: SettingsManager) {
    val font by settingsManager.printFontSize.collectAsState()
    val lineHeight by settingsManager.pdfLineHeight.collectAsState()
    val itemSpacing by settingsManager.pdfItemSpacing.collectAsState()
    val qrSize by settingsManager.printQrCodeSize.collectAsState()
    val rows = ReceiptPaperRows(font, lineHeight, itemSpacing, qrSize)
    val paper = ThermalPrinterService.PAPER_WIDTH_58MM.toFloat()
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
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
        }
    }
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
