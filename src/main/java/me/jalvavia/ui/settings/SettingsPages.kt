package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasConfirmDialog
import me.jalvavia.ui.common.OutlineActionButton
import me.jalvavia.ui.common.SectionLabel
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.terminal.TerminalState

// The handlers the pages read their switches and marks through.
internal fun salesSettingsPageAddAsSeparate(state: State<Boolean>): Boolean = state.value
internal fun salesSettingsPageSegments(state: State<Boolean>): Boolean = state.value
internal fun salesSettingsPageChangeModal(state: State<Boolean>): Boolean = state.value
internal fun reportLookPagePdfPreview(state: State<Boolean>): Boolean = state.value
internal fun receiptLookPageChange(marked: State<ReceiptChange?>): ReceiptChange? = marked.value

/** Records [change] as the last edit of the receipt look; the page marks its row for a moment. */
internal fun receiptLookChanged(tablet: Boolean, lastChange: MutableState<ReceiptChange?>, change: ReceiptChange) {
    lastChange.value = change
}

/** Podešavanja: the four areas, then Odjava (asked first when the confirmation is on). */
@Composable
internal fun SettingsHomePage(sm: SettingsManager, onNavigateTo: (SettingsDestination) -> Unit, onBack: () -> Unit, onLogout: () -> Unit) {
    val tables = remember { mutableStateOf(JalvaViaApplication.instance.sessionManager.getNavigationSettings()?.access?.tables == true) }
    val confirmLogout = remember { mutableStateOf(false) }
    val showConfirm = sm.showLogoutConfirmDialog.collectAsState()
    SettingsPageScaffold("Podešavanja", onBack) {
        SettingsGroup { SettingsHomePageNavContent(onNavigateTo, tables)(this) }
        Spacer(Modifier.height(16.dp))
        SettingsGroup { SettingsNavRow(AppIcons.logout, "Odjavi se", onClick = SettingsHomePageLogoutClick(onLogout, showConfirm, confirmLogout)) }
    }
    if (confirmLogout.value) {
        AtlasConfirmDialog(title = "Odjaviti se?", confirmText = "Odjavi se", onConfirm = { confirmLogout.value = false; onLogout() }, onDismiss = { confirmLogout.value = false })
    }
}

/** Izgled: light or dark, the ready themes, the text size and the colour pages. */
@Composable
internal fun AppearancePage(sm: SettingsManager, onNavigateTo: (SettingsDestination) -> Unit, onBack: () -> Unit) {
    val themeState = sm.theme.collectAsState()
    val textScale by sm.appTextScale.collectAsState()
    val buttonColors by sm.buttonColors.collectAsState()
    val darkColors by sm.darkModeColors.collectAsState()
    val activePreset = remember(buttonColors, darkColors) { sm.detectActivePreset() }
    val pendingPreset = remember { mutableStateOf<SettingsManager.ThemePreset?>(null) }
    SettingsPageScaffold("Izgled", onBack) {
        SectionLabel("Tema")
        AppearancePageThemeOptions(themeState, sm)
        SectionLabel("Gotove teme", trailing = { AppearancePageSectionLabel(activePreset) })
        AppearancePagePresetGrid(activePreset, activePreset == null, sm, pendingPreset)
        SectionLabel("Veličina teksta", trailing = { Text("${(textScale * 100).roundToInt()}%", fontSize = 12.sp) })
        Slider(value = textScale, onValueChange = AppearancePageTextScale(sm), valueRange = 0.8f..1.5f, steps = 6)
        SectionLabel("Boje")
        SettingsGroup { AppearancePageSettingsLinks(onNavigateTo, themeState) }
    }
    pendingPreset.value?.let { preset ->
        AtlasConfirmDialog(
            title = "Primijeniti temu „${preset.label}“?", message = "Vaše prilagođene boje biće zamijenjene bojama ove teme.",
            confirmText = "Primijeni", onConfirm = { sm.applyThemePreset(preset); pendingPreset.value = null }, onDismiss = { pendingPreset.value = null },
        )
    }
}

/** Boje tamne teme. */
@Composable
internal fun DarkColorsPage(sm: SettingsManager, onBack: () -> Unit) {
    SettingsPageScaffold("Boje tamne teme", onBack) {
        SettingsGroup { DarkColorsSection(sm.darkModeColors.collectAsState(), sm.buttonColors.collectAsState(), sm) }
        Spacer(Modifier.height(12.dp))
        OutlineActionButton("Vrati boje teme", onClick = { sm.resetDarkModeColors(sm.detectActivePreset()) })
    }
}

/** Boje dugmadi: background and text of the four button kinds. */
@Composable
internal fun ButtonColorsPage(sm: SettingsManager, onBack: () -> Unit) {
    val c by sm.buttonColors.collectAsState()
    val p = SettingsManager.ThemePreset.entries
    val rows = listOf(
        Triple("Primarna — pozadina", c.primaryBackground, sm::setButtonPrimaryBackground) to (SettingsManager.DEFAULT_BUTTON_PRIMARY_BG to p.map { it.primaryBg }),
        Triple("Primarna — tekst", c.primaryText, sm::setButtonPrimaryText) to (SettingsManager.DEFAULT_BUTTON_PRIMARY_TEXT to p.map { it.primaryText }),
        Triple("Sekundarna — pozadina", c.secondaryBackground, sm::setButtonSecondaryBackground) to (SettingsManager.DEFAULT_BUTTON_SECONDARY_BG to p.map { it.secondaryBg }),
        Triple("Sekundarna — tekst", c.secondaryText, sm::setButtonSecondaryText) to (SettingsManager.DEFAULT_BUTTON_SECONDARY_TEXT to p.map { it.secondaryText }),
        Triple("Opasnost — pozadina", c.dangerBackground, sm::setButtonDangerBackground) to (SettingsManager.DEFAULT_BUTTON_DANGER_BG to p.map { it.dangerBg }),
        Triple("Opasnost — tekst", c.dangerText, sm::setButtonDangerText) to (SettingsManager.DEFAULT_BUTTON_DANGER_TEXT to p.map { it.dangerText }),
        Triple("Uspjeh — pozadina", c.successBackground, sm::setButtonSuccessBackground) to (SettingsManager.DEFAULT_BUTTON_SUCCESS_BG to p.map { it.successBg }),
        Triple("Uspjeh — tekst", c.successText, sm::setButtonSuccessText) to (SettingsManager.DEFAULT_BUTTON_SUCCESS_TEXT to p.map { it.successText }),
    )
    SettingsPageScaffold("Boje dugmadi", onBack) {
        SettingsGroup {
            rows.forEachIndexed { i, (row, palette) ->
                if (i > 0) GroupDivider(16.dp)
                ColorSettingRow(row.first, row.second, palette.first, palette.second.distinct(), row.third)
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlineActionButton("Vrati podrazumijevane", onClick = { sm.resetButtonColors() })
    }
}

/** Prodaja: the cart, payment, kitchen and logout switches, and the sales-screen look. */
@Composable
internal fun SalesSettingsPage(sm: SettingsManager, onNavigateTo: (SettingsDestination) -> Unit, onBack: () -> Unit) {
    val tables = remember { JalvaViaApplication.instance.sessionManager.getNavigationSettings()?.access?.tables == true }
    val kitchenAlert = sm.kitchenReadyAlertEnabled.collectAsState()
    val logout = LogoutSettingsRows(sm.showLogoutOnHomeScreen.collectAsState(), sm, sm.showLogoutOnSalesScreen.collectAsState(), sm.showLogoutConfirmDialog.collectAsState())
    SettingsPageScaffold("Prodaja", onBack) {
        SectionLabel("Korpa")
        SettingsGroup { SalesSettingsPageSwitches(sm.addAsSeparateLineItems.collectAsState(), sm, sm.segmentsEnabled.collectAsState())(this) }
        SectionLabel("Naplata")
        SettingsGroup { SalesSettingsPageChangeModal(sm.changeModalEnabled.collectAsState(), sm)(this) }
        if (tables) {
            SectionLabel("Kuhinja")
            SettingsGroup { with(KitchenReadyAlertRow(kitchenAlert, sm)) { Content() } }
        }
        SectionLabel("Odjava")
        SettingsGroup { with(logout) { Content() } }
        SectionLabel("Ekran prodaje")
        SettingsGroup { SettingsNavRow(AppIcons.grid, "Izgled ekrana prodaje", "Način, raspored, pločice i boje", onClick = OpenSalesSettingsAction(onNavigateTo)) }
    }
}

/** Štampa: the printer and its options, the receipt and report looks, and the printer test. */
@Composable
internal fun PrintPage(sm: SettingsManager, onNavigateTo: (SettingsDestination) -> Unit, onBack: () -> Unit) {
    val app = JalvaViaApplication.instance
    val printerType = sm.printerType.collectAsState()
    val serialPort = sm.serialPortPath.collectAsState()
    val baudRate = sm.serialBaudRate.collectAsState()
    val sheet = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val caps = printerCaps(app.hardwareManager.printer)
    // A new printer type, port or speed takes effect once the printer is built again.
    val reinit = { scope.launch(block = printPageReinit); sheet.value = null }
    SettingsPageScaffold("Štampa", onBack) {
        SectionLabel("Štampač")
        SettingsGroup {
            PrintPageGroup1(caps, printerType, sheet, serialPort, baudRate, sm.useEscPosPrinting.collectAsState(), sm,
                sm.hideLogoOnCompact.collectAsState(), sm.printGrayLevel.collectAsState())
        }
        SectionLabel("Izgled")
        SettingsGroup { PrintPageGroup2(onNavigateTo) }
        Spacer(Modifier.height(16.dp))
        SettingsGroup { PrintPageGroup3(sheet) }
    }
    val dismiss = { sheet.value = null }
    when (sheet.value) {
        "type" -> ChoiceSheet("Tip štampača", SettingsManager.PrinterType.entries.map { it to it.displayName }, printerType.value,
            { t: SettingsManager.PrinterType -> sm.setPrinterType(t); reinit() }, dismiss)
        "port" -> ChoiceSheet("Serijski port", SettingsManager.SerialPortPath.entries.map { it to it.displayName }, serialPort.value,
            { p: SettingsManager.SerialPortPath -> sm.setSerialPortPath(p); reinit() }, dismiss)
        "baud" -> ChoiceSheet("Brzina (baud)", SettingsManager.BaudRate.entries.map { it to it.displayName }, baudRate.value,
            { b: SettingsManager.BaudRate -> sm.setSerialBaudRate(b); reinit() }, dismiss)
        "test" -> PrinterTestSheet(caps, dismiss)
    }
}

/** Račun: the receipt sizes and spacing, and each line's size and weight, over a sketch of the receipt. */
@Composable
internal fun ReceiptLookPage(sm: SettingsManager, onBack: () -> Unit) {
    val tablet = isTabletScreen()
    val lastChange = remember { mutableStateOf<ReceiptChange?>(null) }
    val marked = remember { mutableStateOf<ReceiptChange?>(null) }
    // The row just edited stays marked for a moment.
    LaunchedEffect(lastChange.value) {
        marked.value = lastChange.value
        delay(JustChangedMark.MILLIS)
        marked.value = null
    }
    val stepperWidth = rememberStepperWidth(listOf("16pt", "210px", "1,5x", "20px") + (1..5).map { SettingsManager.getBoldnessLabel(it) })
    val lines = receiptLookLines(sm)
    val settings: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            SettingsGroup {
                ReceiptLookGroupContent(stepperWidth, sm.printFontSize.collectAsState(), sm, tablet, lastChange, marked, sm.printBoldness.collectAsState(),
                    sm.printQrCodeSize.collectAsState(), sm.pdfLineHeight.collectAsState(), sm.pdfItemSpacing.collectAsState())
            }
            SectionLabel("Redovi računa")
            SettingsGroup { ReceiptLookPageLines(lines, tablet, lastChange, marked)(this) }
        }
    }
    SettingsPageScaffold("Račun", onBack, scrollable = false) {
        if (tablet) {
            Row {
                Column(Modifier.weight(0.4f).padding(end = 16.dp)) { PinnedPreviewFirst(sm, marked.value?.control) }
                settings(Modifier.weight(0.6f))
            }
        } else {
            Column(Modifier.heightIn(max = 220.dp).padding(bottom = 8.dp)) { PinnedPreviewSecond(sm, marked.value?.control) }
            settings(Modifier.weight(1f))
        }
    }
}

/** The receipt's lines, each with its own size and weight; unset ones follow the print font size. */
@Composable
private fun receiptLookLines(sm: SettingsManager): List<Pair<ReceiptControl, LookLine>> {
    @Composable
    fun line(control: ReceiptControl, label: String, description: String, size: State<Int?>, legacySize: Int, onSize: (Int?) -> Unit,
             weight: State<Int?>, onWeight: (Int?) -> Unit, legacyWeight: Int = 4) =
        control to LookLine(label, description, size.value ?: legacySize, size.value == null, onSize, weight.value ?: legacyWeight, weight.value == null, onWeight)
    return listOf(
        line(ReceiptControl.COMPANY_NAME, "Naziv firme", "Zaglavlje računa", sm.invoiceCompanyNameSize.collectAsState(), sm.getLegacyInvoiceCompanyNameSize(),
            sm::setInvoiceCompanyNameSize, sm.invoiceCompanyNameWeight.collectAsState(), sm::setInvoiceCompanyNameWeight, 7),
        line(ReceiptControl.BUSINESS_UNIT, "Poslovna jedinica", "Ispod naziva firme", sm.invoiceBusinessUnitSize.collectAsState(), sm.getLegacyInvoiceBusinessUnitSize(),
            sm::setInvoiceBusinessUnitSize, sm.invoiceBusinessUnitWeight.collectAsState(), sm::setInvoiceBusinessUnitWeight, 6),
        line(ReceiptControl.ADDRESS, "Adresa", "Ulica i grad", sm.invoiceAddressSize.collectAsState(), sm.getLegacyInvoiceAddressSize(),
            sm::setInvoiceAddressSize, sm.invoiceAddressWeight.collectAsState(), sm::setInvoiceAddressWeight),
        line(ReceiptControl.PIB, "PIB i PDV", "Poreski brojevi", sm.invoicePibSize.collectAsState(), sm.getLegacyInvoicePibSize(),
            sm::setInvoicePibSize, sm.invoicePibWeight.collectAsState(), sm::setInvoicePibWeight),
        line(ReceiptControl.CONTENT, "Stavke", "Artikli, količine i cijene", sm.invoiceContentSize.collectAsState(), sm.getLegacyInvoiceContentSize(),
            sm::setInvoiceContentSize, sm.invoiceContentWeight.collectAsState(), sm::setInvoiceContentWeight),
        line(ReceiptControl.TOTAL, "Ukupno", "Iznos za naplatu", sm.invoiceTotalSize.collectAsState(), sm.getLegacyInvoiceTotalSize(),
            sm::setInvoiceTotalSize, sm.invoiceTotalWeight.collectAsState(), sm::setInvoiceTotalWeight, 7),
        line(ReceiptControl.FISCAL, "Fiskalni podaci", "IKOF, JIKR i broj računa", sm.invoiceFiscalSize.collectAsState(), sm.getLegacyInvoiceFiscalSize(),
            sm::setInvoiceFiscalSize, sm.invoiceFiscalWeight.collectAsState(), sm::setInvoiceFiscalWeight),
    )
}

/** Izvještaji: each report line's size and weight, and the PDF preview before printing. */
@Composable
internal fun ReportLookPage(sm: SettingsManager, onBack: () -> Unit) {
    @Composable
    fun line(label: String, description: String, size: State<Int?>, onSize: (Int) -> Unit, weight: State<Int?>, onWeight: (Int) -> Unit, default: Pair<Int, Int>) =
        LookLine(label, description, size.value ?: default.first, size.value == null, { v -> v?.let(onSize) }, weight.value ?: default.second, weight.value == null,
            { v -> v?.let(onWeight) }, nullable = false)
    @Composable
    fun optional(label: String, description: String, size: State<Int?>, onSize: (Int?) -> Unit, weight: State<Int?>, onWeight: (Int?) -> Unit, default: Pair<Int, Int>) =
        LookLine(label, description, size.value ?: default.first, size.value == null, onSize, weight.value ?: default.second, weight.value == null, onWeight)
    val content by sm.reportContentSize.collectAsState()
    val lines = listOf(
        line("Naziv firme", "Zaglavlje izvještaja", sm.reportCompanyNameSize.collectAsState(), sm::setReportCompanyNameSize,
            sm.reportCompanyNameWeight.collectAsState(), sm::setReportCompanyNameWeight, 12 to 7),
        line("Poslovna jedinica", "Ispod naziva firme", sm.reportBusinessUnitSize.collectAsState(), sm::setReportBusinessUnitSize,
            sm.reportBusinessUnitWeight.collectAsState(), sm::setReportBusinessUnitWeight, 11 to 6),
        optional("Adresa", "Ulica i grad", sm.reportAddressSize.collectAsState(), sm::setReportAddressSize,
            sm.reportAddressWeight.collectAsState(), sm::setReportAddressWeight, content to 4),
        line("Naslov", "Vrsta izvještaja i period", sm.reportTitleSize.collectAsState(), sm::setReportTitleSize,
            sm.reportTitleWeight.collectAsState(), sm::setReportTitleWeight, 12 to 7),
        optional("Naslovi odjeljaka", "Plaćanja, PDV, artikli", sm.reportSectionHeaderSize.collectAsState(), sm::setReportSectionHeaderSize,
            sm.reportSectionHeaderWeight.collectAsState(), sm::setReportSectionHeaderWeight, content to 7),
        line("Sadržaj", "Redovi izvještaja", sm.reportContentSize.collectAsState(), sm::setReportContentSize,
            sm.reportContentWeight.collectAsState(), sm::setReportContentWeight, 10 to 4),
        optional("Veliki iznos", "Ukupan promet", sm.reportLargeTotalSize.collectAsState(), sm::setReportLargeTotalSize,
            sm.reportLargeTotalWeight.collectAsState(), sm::setReportLargeTotalWeight, 16 to 7),
    )
    SettingsPageScaffold("Izvještaji", onBack) {
        Column(Modifier.padding(bottom = 8.dp)) { ReportLookPagePreview(sm)(this) }
        SettingsGroup { ReportLookPageLines(lines)(this) }
        Spacer(Modifier.height(16.dp))
        SettingsGroup { ReportLookPageSwitch(sm.reportPdfPreview.collectAsState(), sm)(this) }
    }
}

/** Sistem: the language, this device's id, the terminal's state and the company's data. */
@Composable
internal fun SystemPage(sm: SettingsManager, onNavigateTo: (SettingsDestination) -> Unit, onBack: () -> Unit) {
    val app = JalvaViaApplication.instance
    val terminal by app.terminalManager.state.collectAsState()
    val deviceId = remember { app.secureKeyStore.getDeviceId() }
    val (statusText, tone) = when (terminal) {
        TerminalState.Active -> "Aktivan" to WebTone.GREEN
        TerminalState.WaitingForApproval -> "Čeka odobrenje" to WebTone.AMBER
        TerminalState.Initializing, TerminalState.Provisioning -> "Povezivanje…" to WebTone.SLATE
        else -> "Neaktivan" to WebTone.RED
    }
    SettingsPageScaffold("Sistem", onBack) {
        SectionLabel("Jezik")
        SettingsGroup { SystemPageLanguageContent(SettingsManager.Language.entries.filter { it.offered }, sm.language.collectAsState(), sm)(this) }
        SectionLabel("Uređaj")
        SettingsGroup {
            SettingsNavRow(AppIcons.copy, "ID uređaja", deviceId, onClick = SystemPageCopyDeviceId(LocalClipboardManager.current, deviceId, LocalContext.current))
            GroupDivider()
            RowStart(AppIcons.terminal, "Terminal", null, Modifier.fillMaxWidth().padding(16.dp), below = { SystemPageStatusPill(statusText, tone)() })
        }
        SectionLabel("Firma")
        SettingsGroup { SystemPageNavContent(onNavigateTo)(this) }
    }
}
