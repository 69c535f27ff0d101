/*
 * Draws five stepper rows for the receipt's look: font size, boldness, QR size, line height and
 * item spacing, with dividers between them. Each row reads its current value from a State. Its
 * minus and plus lambdas write a new value through settingsManager, then call receiptLookChanged
 * with tablet, lastChange and a ReceiptChange naming that control. The enable flags are computed
 * from the same State values, and a row is highlighted when marked holds a change for its control.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/** Content of the receipt look settings group in [ReceiptLookPage]. */
@Composable
internal fun ColumnScope.ReceiptLookGroupContent(
    stepperWidth: Dp,
    fontSize: State<Int>,
    settingsManager: SettingsManager,
    tablet: Boolean,
    lastChange: MutableState<ReceiptChange?>,
    marked: MutableState<ReceiptChange?>,
    boldness: State<Int>,
    qrSize: State<Int>,
    lineHeight: State<Float>,
    itemSpacing: State<Int>,
) {
    val textSize = AppIcons.textSize
    val fontSizeLabel = "${fontSize.value}pt"
    // Clamped at 8, so a tap never writes below the minimum that canDecreaseFontSize also uses.
    val fontSizeDecrease = {
        settingsManager.setPrintFontSize((fontSize.value - 1).coerceAtLeast(8))
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.FONT_SIZE))
    }
    // No clamp here; the upper limit of 16 comes only from canIncreaseFontSize disabling the plus
    // button.
    val fontSizeIncrease = {
        settingsManager.setPrintFontSize(fontSize.value + 1)
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.FONT_SIZE))
    }
    val canDecreaseFontSize = fontSize.value > 8
    val canIncreaseFontSize = fontSize.value < 16
    // The last argument highlights this row only when marked's control is FONT_SIZE.
    SettingsStepperRow(textSize, "Veličina fonta", null, fontSizeLabel, fontSizeDecrease, fontSizeIncrease, canDecreaseFontSize, canIncreaseFontSize, stepperWidth, marked.value?.control == ReceiptControl.FONT_SIZE)
    GroupDivider()
    val bold = AppIcons.bold
    val boldnessLabel = SettingsManager.getBoldnessLabel(boldness.value)
    // Boldness steps by one with no clamp on either side; the 1 to 5 range is kept by the flags
    // below.
    val boldnessDecrease = {
        settingsManager.setPrintBoldness(boldness.value - 1)
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.BOLDNESS))
    }
    val boldnessIncrease = {
        settingsManager.setPrintBoldness(boldness.value + 1)
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.BOLDNESS))
    }
    val canDecreaseBoldness = boldness.value > 1
    val canIncreaseBoldness = boldness.value < 5
    SettingsStepperRow(bold, "Debljina teksta", "Samo na termalnom štampaču (ESC/POS), ne u PDF-u", boldnessLabel, boldnessDecrease, boldnessIncrease, canDecreaseBoldness, canIncreaseBoldness, stepperWidth, marked.value?.control == ReceiptControl.BOLDNESS)
    GroupDivider()
    val qrCode = AppIcons.qrCode
    val qrLabel = "${qrSize.value}px"
    // Steps of 10 floored at 100, for example 105 becomes 95 and is coerced to 100.
    val qrDecrease = {
        settingsManager.setPrintQrCodeSize((qrSize.value - 10).coerceAtLeast(100))
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.QR_SIZE))
    }
    // Capped at 210, for example 205 plus 10 gives 215 and is stored as 210; plus stays enabled at
    // 205 because 205 < 210.
    val qrIncrease = {
        settingsManager.setPrintQrCodeSize((qrSize.value + 10).coerceAtMost(210))
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.QR_SIZE))
    }
    val canDecreaseQr = qrSize.value > 100
    val canIncreaseQr = qrSize.value < 210
    SettingsStepperRow(qrCode, "QR kod", "Najviše 210px — širina papira", qrLabel, qrDecrease, qrIncrease, canDecreaseQr, canIncreaseQr, stepperWidth, marked.value?.control == ReceiptControl.QR_SIZE)
    GroupDivider()
    val spacing = AppIcons.spacing
    // One decimal with a comma separator, so 1.2 shows as "1,2x".
    val lineHeightLabel = "${"%.1f".format(lineHeight.value).replace('.', ',')}x"
    // Line height is stepped in tenths between 0.8 and 1.5.
    val lineHeightDecrease = {
        settingsManager.setPdfLineHeight((((lineHeight.value * 10).roundToInt() - 1).coerceAtLeast((0.8f * 10).roundToInt()) / 10f))
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.LINE_HEIGHT))
    }
    // Works in whole tenths so float drift cannot build up: 1.2 becomes 12, plus one gives 13,
    // capped at 15, and 13 is stored as 1.3.
    val lineHeightIncrease = {
        settingsManager.setPdfLineHeight((((lineHeight.value * 10).roundToInt() + 1).coerceAtMost((1.5f * 10).roundToInt()) / 10f))
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.LINE_HEIGHT))
    }
    // Both limits are compared as rounded tenths (8 and 15), not as raw floats.
    val canDecreaseLineHeight = (lineHeight.value * 10).roundToInt() > (0.8f * 10).roundToInt()
    val canIncreaseLineHeight = (lineHeight.value * 10).roundToInt() < (1.5f * 10).roundToInt()
    SettingsStepperRow(spacing, "Visina reda", "Na računu iz PDF-a", lineHeightLabel, lineHeightDecrease, lineHeightIncrease, canDecreaseLineHeight, canIncreaseLineHeight, stepperWidth, marked.value?.control == ReceiptControl.LINE_HEIGHT)
    GroupDivider()
    val document = AppIcons.document
    val itemSpacingLabel = "${itemSpacing.value}px"
    // Item spacing steps by one with no clamp; the 0 to 20 range is kept only by the enable flags.
    val itemSpacingDecrease = {
        settingsManager.setPdfItemSpacing(itemSpacing.value - 1)
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.ITEM_SPACING))
    }
    val itemSpacingIncrease = {
        settingsManager.setPdfItemSpacing(itemSpacing.value + 1)
        receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.ITEM_SPACING))
    }
    val canDecreaseItemSpacing = itemSpacing.value > 0
    val canIncreaseItemSpacing = itemSpacing.value < 20
    // This is the last row, so no divider follows it.
    SettingsStepperRow(document, "Razmak između stavki", null, itemSpacingLabel, itemSpacingDecrease, itemSpacingIncrease, canDecreaseItemSpacing, canIncreaseItemSpacing, stepperWidth, marked.value?.control == ReceiptControl.ITEM_SPACING)
}
