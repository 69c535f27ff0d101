/*
 * Lays out the first block of print settings as rows inside a Column. The printer type row is
 * always shown; the serial port, baud rate and serial test rows appear only for the SERIAL type.
 * The ESC/POS switch appears only when caps.escPos is set, and the darkness stepper only when
 * caps.grayLevel is set. All values arrive as State and are read during composition, so a change
 * recomposes the rows. Selector rows get the shared sheet state, while switches and the stepper
 * write through settingsManager.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/** Grupa 1 Postavka štampanja: tip štampača, serijski port / brzina, test komunikacije, ESC/POS, logo, tamnoća. */
@Composable
fun ColumnScope.PrintPageGroup1(
    caps: PrinterCaps,
    printerType: State<SettingsManager.PrinterType>,
    sheet: MutableState<String?>,
    serialPort: State<SettingsManager.SerialPortPath>,
    baudRate: State<SettingsManager.BaudRate>,
    useEscPos: State<Boolean>,
    settingsManager: SettingsManager,
    hideLogo: State<Boolean>,
    grayLevel: State<Int>,
) {
    // The click handler is remembered without keys, so it is built once and keeps the same sheet
    // state across recompositions.
    SettingsNavRow(
        icon = AppIcons.print, title = "Tip štampača",
        value = printerType.value.displayName,
        description = { PrinterStateSection(caps) },
        onClick = remember { SheetTypeSelector(sheet) }
    )
    // Switching away from SERIAL drops the three serial rows and their dividers from the column.
    if (printerType.value == SettingsManager.PrinterType.SERIAL) {
        GroupDivider()
        SettingsNavRow(
            icon = AppIcons.usb, title = "Serijski port", value = serialPort.value.displayName,
            onClick = remember { PortSelector(sheet) }
        )
        GroupDivider()
        SettingsNavRow(
            icon = AppIcons.speed, title = "Brzina (baud)", value = baudRate.value.displayName,
            onClick = remember { BaudSelector(sheet) }
        )
        GroupDivider()
        // The test always gets the port and baud values currently shown in the two rows above.
        SerialTestRow(port = serialPort.value, baud = baudRate.value)
    }
    if (caps.escPos) {
        GroupDivider()
        SettingsSwitchRow(
            icon = AppIcons.speed, title = "Brzo štampanje (ESC/POS)", subtitle = "Brže, ali eksperimentalno",
            checked = useEscPos.value, onCheckedChange = EscPosSetter(settingsManager)
        )
    }
    GroupDivider()
    SettingsSwitchRow(
        icon = AppIcons.image, title = "Sakrij logo na računu", subtitle = null,
        checked = hideLogo.value, onCheckedChange = HideLogoSetter(settingsManager)
    )
    // The labels and the measured width are computed only when the printer reports gray level
    // support.
    if (caps.grayLevel) {
        GroupDivider()
        // Širina steppera se mjeri prema najdužoj od oznaka nivoa 1..5.
        val grayLabels = (SettingsManager.MIN_PRINT_GRAY_LEVEL..SettingsManager.MAX_PRINT_GRAY_LEVEL).map { SettingsManager.getGrayLevelLabel(it) }
        // The width comes from every label in the range, not only the current one.
        val grayStepperWidth = rememberStepperWidth(grayLabels)
        // The buttons are disabled at the range ends, so at MAX_PRINT_GRAY_LEVEL only decrement
        // works and at MIN_PRINT_GRAY_LEVEL only increment works.
        SettingsStepperRow(
            icon = AppIcons.contrast, title = "Tamnoća štampe", subtitle = null,
            value = SettingsManager.getGrayLevelLabel(grayLevel.value),
            onDecrement = GrayLevelDecrement(settingsManager, grayLevel), onIncrement = GrayLevelIncrement(settingsManager, grayLevel),
            canDecrement = grayLevel.value > SettingsManager.MIN_PRINT_GRAY_LEVEL, canIncrement = grayLevel.value < SettingsManager.MAX_PRINT_GRAY_LEVEL,
            stepperValueWidth = grayStepperWidth,
        )
    }
}
