/*
 * Builds the cash-deposit dialog as a callable composable object: a DialogPane whose header comes
 * from CashDepositDialogBody and whose body stacks a scroll area, a numeric keypad and,
 * optionally, a cancel-sale button. Key presses and the OK action both go through handlers built
 * on the shared entryDelegate, and onConfirm receives the amount as a BigDecimal. allowDefer picks
 * the exit path: when true, a "later" button inside the keypad row calls onDismiss; when false and
 * onCancelSale is present, a full-width cancel button sits under the keypad and the keypad's
 * reserved height grows to fit it.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import me.jalvavia.R
import me.jalvavia.data.sync.ShutoffCard
import me.jalvavia.ui.common.DialogPane
import me.jalvavia.ui.common.DialogScrollArea

/**
 * Sadrzaj dijaloga za gotovinu: skrolabilni prikaz iznosa, numericka tastatura
 * i, kad odgoda nije dozvoljena, dugme za odustajanje od prodaje.
 */
internal class CashDepositDialogPane(
    private val uiScale: Float,
    private val allowDefer: Boolean,
    private val onDismiss: () -> Unit,
    private val gap: Dp,
    private val onCancelSale: (() -> Unit)?,
    private val short: Boolean,
    private val onConfirm: (BigDecimal) -> Unit,
    private val shutoff: ShutoffCard?,
    private val isDark: Boolean,
    private val showCertCard: Boolean,
    private val certificateExpiry: InvoiceViewModel.CertificateExpiryState?,
    private val certBg: Color,
    private val certBorder: Color,
    private val displayValue: AnnotatedString,
    private val displayInView: Modifier,
    private val certExpired: Boolean,
    private val certFg: Color,
    private val entryDelegate: MutableState<KeypadEntry>,
) {
    /**
     * The operator lets callers build the pane and render it in one expression, as
     * CashDepositDialogPane(...)().
     */
    @Composable
    operator fun invoke() {
        DialogPane(
            uiScale = uiScale,
            headerGap = 16.dp * uiScale,
            header = { CashDepositDialogBody(allowDefer, onDismiss, uiScale)() },
        ) {
            DialogScrollArea {
                // The trailing (this) hands the DialogScrollArea receiver scope to the scroll-area
                // object's invoke.
                CashDepositDialogScrollArea(
                    shutoff = shutoff,
                    short = short,
                    isDark = isDark,
                    uiScale = uiScale,
                    showCertCard = showCertCard,
                    certificateExpiry = certificateExpiry,
                    certBg = certBg,
                    certBorder = certBorder,
                    gap = gap,
                    displayValue = displayValue,
                    displayInView = displayInView,
                    certExpired = certExpired,
                    certFg = certFg,
                )(this)
            }
            // This spacer uses the same gap value that is passed into the scroll area, separating
            // the scroll area from the keypad.
            Spacer(Modifier.height(gap))
            // This is true only when deferral is off and a cancel callback exists, so the cancel
            // button and its extra height appear together.
            val hasCancel = !allowDefer && onCancelSale != null
            // Visina dugmeta za odustajanje i razmaka iznad njega.
            val btnH = ((if (short) 44 else 48) * uiScale).dp
            // btnH evaluates to the same value as the height set on the cancel button's modifier,
            // so the reserved space matches the drawn button.
            val btnGap = ((if (short) 8 else 12) * uiScale).dp
            // Bez odgode ispod tastature ide i dugme za odustajanje, pa panel raste za njegovu visinu.
            val panelExtra = if (hasCancel) {
                btnH + btnGap
            } else 0.dp
            // For example, with uiScale 1 and short false, btnH is 48dp and btnGap is 12dp, so
            // 60dp is added to keypadDisplayHeight(1). Without a cancel button, panelExtra is 0dp.
            val panelHeight = keypadDisplayHeight(uiScale) + panelExtra

            // Because remember has no keys, this handler is created once and stays bound to the
            // entryDelegate it first received.
            val keyHandler: (String) -> Unit = remember { CashDepositKeyPressHandler(entryDelegate) }
            // Keyed on onConfirm, so a new confirm callback rebuilds the handler; entryDelegate is
            // not a key.
            val confirmHandler: () -> Unit =
                remember(onConfirm) { CashDepositConfirmHandler(onConfirm, entryDelegate) }

            // When deferral is allowed, the keypad's bottom-start slot gets a button that takes
            // the height the keypad supplies and a weight of 1 in its row. Otherwise the slot is
            // passed as null.
            val belowKeypad: (@Composable RowScope.(Dp) -> Unit)? = if (allowDefer) {
                { h: Dp ->
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(h),
                        shape = MaterialTheme.shapes.large,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // A single line at 14sp scaled by uiScale keeps the short label inside one
                        // keypad cell.
                        Text(
                            stringResource(R.string.cash_deposit_later_short),
                            fontSize = (14 * uiScale).sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            } else null
            // OK stays enabled regardless of entry. reserveAbove tells the keypad how much height
            // the display and any cancel button need.
            NumericKeypad(
                onKey = keyHandler,
                onOk = confirmHandler,
                okEnabled = true,
                uiScale = uiScale,
                reserveAbove = panelHeight,
                bottomStart = belowKeypad,
            )
            // Repeating the null check lets onCancelSale smart-cast to a non-null value for
            // onClick, since hasCancel alone does not prove that to the compiler.
            if (hasCancel && onCancelSale != null) {
                // Uses the same btnGap that panelExtra counted.
                Spacer(Modifier.height(btnGap))
                // Outlined dugme na dnu tastature, u neutralnim bojama.
                androidx.compose.material3.OutlinedButton(
                    onClick = onCancelSale,
                    modifier = Modifier.fillMaxWidth().height((if (short) 44 else 48).dp * uiScale),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp * uiScale),
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp, MaterialTheme.colorScheme.outline,
                    ),
                    colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp * uiScale, vertical = 0.dp),
                ) {
                    // Unlike the "later" label, this text is hard-coded, and Ellipsis trims it to
                    // one line on narrow widths.
                    Text(
                        "Odustani od prodaje",
                        fontSize = (15 * uiScale).sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
