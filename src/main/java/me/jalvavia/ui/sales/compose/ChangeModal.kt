/*
 * Shows a cash-change dialog: the cashier keys in the amount the customer handed over, and the
 * dialog shows the change against a fixed cash amount due. Each key press replaces the remembered
 * KeypadEntry, and on the next recomposition its text is parsed into tendered, from which change
 * and canConfirm are derived. Those values drive the keypad display, the change card, and the
 * keypad's OK state. ChangeAmountCard draws both the invoice row and the change row.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.DialogCard
import me.jalvavia.ui.common.DialogCloseChip
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.ScrimDialog
import me.jalvavia.ui.common.isShortDialogScreen
import me.jalvavia.util.CurrencyFormatter

// Grün für das Bargeld-Icon und den „Rückgeld"-Wert.
private val CashGreen = Color(0xFF22C55E)

/**
 * Rückgeld-Dialog: Der Nutzer tippt den vom Kunden übergebenen Betrag über das
 * `NumericKeypad` ein, darunter wird das Rückgeld angezeigt. „Bestätigen" ist
 * erst aktiv, wenn gilt `tendered ≥ cashDue`. Das ✕ ruft [onDismiss].
 */
@Composable
fun ChangeModal(
    cashDue: BigDecimal,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
) {
    // The entry starts empty, so tendered starts at zero and Confirm starts disabled; each
    // assignment from onKey triggers a recomposition that recomputes the values below.
    val entry = remember { mutableStateOf(KeypadEntry("")) }
    // The modifier returned here is applied only to the KeypadDisplay further down.
    val displayInView = rememberInViewWhileTyping(entry.value)
    val tendered = tenderedAmount(entry.value.text)
    // Change is negative while too little has been entered, for example cashDue 12.50 and tendered
    // 10 gives -2.50; that value is never shown, because the change card falls back to a dash
    // whenever canConfirm is false.
    val change = tendered.subtract(cashDue)
    // canConfirmChange compares with compareTo rather than equals, so 10 and 10.00 count as equal
    // and an exact payment can be confirmed with zero change.
    val canConfirm = canConfirmChange(tendered = tendered, cashDue = cashDue)

    // The spacing is 12 on short screens and 20 otherwise, then scaled, so uiScale 1.5 on a normal
    // screen gives 30 dp.
    val gap = ((if (isShortDialogScreen()) 12 else 20) * uiScale).dp

    // The same onDismiss is passed here and to the close chip in the header, so every dismiss path
    // reaches the caller through one callback.
    ScrimDialog(onDismiss, true) {
        // Theme-Karte; [maxWidth] begrenzt die Breite, [uiScale] skaliert den Inhalt.
        DialogCard(maxWidth = maxWidth, uiScale = uiScale) {
            // Fixer Header (Icon + Titel + ✕), darunter der Scrollbereich und
            // darunter das feste Keypad.
            DialogPane(
                uiScale,
                16.dp * uiScale,
                header = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp * uiScale),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            AppIcons.cash, null, Modifier.size(24.dp * uiScale),
                            tint = CashGreen,
                        )
                        Text(
                            stringResource(R.string.change_modal_title),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = (20 * uiScale).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        DialogCloseChip(onDismiss, uiScale = uiScale)
                    }
                },
            ) {
                // Only the two amount cards and the entry display sit inside the scroll area; the
                // spacer and keypad after its closing brace do not.
                DialogScrollArea {
                ChangeAmountCard(
                    label = stringResource(R.string.change_modal_invoice_amount),
                    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    labelWeight = FontWeight.Normal,
                    amount = CurrencyFormatter.format(cashDue),
                    amountColor = MaterialTheme.colorScheme.onSurface,
                    uiScale = uiScale,
                )
                Spacer(Modifier.height(gap))

                Text(
                    stringResource(R.string.change_modal_tendered_label).uppercase(),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium.uiScaled(uiScale),
                    letterSpacing = 1.5.sp * uiScale,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp * uiScale))
                // The display shows the formatted raw entry rather than the parsed tendered value,
                // so the cashier sees exactly what was typed.
                KeypadDisplay(euroEntryDisplay(entry.value), uiScale = uiScale, modifier = displayInView)
                Spacer(Modifier.height(gap))

                // Before the amount covers cashDue, the card shows a dash in the muted colour;
                // once it does, it shows the formatted change in green.
                ChangeAmountCard(
                    label = stringResource(R.string.change_modal_change_label),
                    labelColor = MaterialTheme.colorScheme.primary,
                    labelWeight = FontWeight.Medium,
                    amount = if (canConfirm) CurrencyFormatter.format(change) else "—  €",
                    amountColor = if (canConfirm) CashGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    uiScale = uiScale,
                )
                }
                Spacer(Modifier.height(gap))
                // Each key goes through press with the CHANGE limits, which decide what the entry
                // accepts.
                NumericKeypad(
                    onKey = { entry.value = entry.value.press(it, KeypadLimits.CHANGE) },
                    onOk = { if (canConfirm) onConfirm() },
                    okEnabled = canConfirm,
                    decimalComma = true,
                    uiScale = uiScale,
                )
            }
        }
    }
}

/**
 * Betrag aus dem Keypad-Text; nicht lesbarer Text ergibt 0.
 */
internal fun tenderedAmount(text: String): BigDecimal =
    text.toBigDecimalOrNull() ?: BigDecimal.ZERO

/**
 * `true`, wenn der übergebene Betrag die Barschuld deckt (`tendered ≥ cashDue`).
 */
internal fun canConfirmChange(tendered: BigDecimal, cashDue: BigDecimal): Boolean =
    tendered.compareTo(cashDue) >= 0

/**
 * Karte mit Beschriftung links und Betrag rechts.
 */
@Composable
private fun ChangeAmountCard(
    label: String,
    labelColor: Color,
    labelWeight: FontWeight,
    amount: String,
    amountColor: Color,
    uiScale: Float = 1f,
) {
    // The card background is surfaceVariant at half alpha, and the shape and padding scale with
    // uiScale like the rest of the dialog.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp * uiScale),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp * uiScale, vertical = 14.dp * uiScale),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f, fill = false), the label takes only the width it needs up to the
            // leftover space, so a long label wraps instead of pushing the amount out of the row.
            Text(
                label,
                modifier = Modifier.weight(1f, fill = false).padding(end = 12.dp * uiScale),
                color = labelColor,
                fontWeight = labelWeight,
                style = MaterialTheme.typography.bodyLarge.uiScaled(uiScale),
            )
            // The amount is held to one line with no wrapping, so a large value keeps its full
            // width and the label gives way to it.
            Text(
                amount,
                color = amountColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge.uiScaled(uiScale),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
