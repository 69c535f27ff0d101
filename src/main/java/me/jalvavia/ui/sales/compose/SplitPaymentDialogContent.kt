package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceRequest
import java.math.BigDecimal

/**
 * Sadržaj [SplitPaymentDialog]: zaglavlje, pregled iznosa, legovi plaćanja, banner kupca i
 * dugmad, svaki panel označen svojim [SplitPane] layoutId-jem.
 */
internal class SplitPaymentDialogContent(
    private val legsScroll: ScrollState,
    private val twoPane: Boolean,
    private val hasCustomer: Boolean,
    private val needsCustomer: Boolean,
    private val onDismiss: () -> Unit,
    private val uiScale: Float,
    private val onBack: () -> Unit,
    private val totalAmount: BigDecimal,
    private val enteredTotal: BigDecimal,
    private val remaining: BigDecimal?,
    private val summaryScroll: ScrollState,
    private val summaryTight: Boolean,
    private val paymentEntries: MutableState<List<SplitPaymentEntry>>,
    private val ostatak: SplitOstatak,
    private val primaryBgColor: Color,
    private val newLegInView: BringIntoViewRequester,
    private val formatIdleAmounts: Boolean,
    private val legPlaces: SplitLegPlaces,
    private val focusedLeg: MutableIntState,
    private val legsAdded: MutableIntState,
    private val selectedCustomer: Contact?,
    private val onCustomerSelect: () -> Unit,
    private val onCustomerClear: () -> Unit,
    private val buyerAttempted: MutableState<Boolean>,
    private val primaryTextColor: Color,
    private val isValid: Boolean,
    private val onConfirm: (List<InvoiceRequest.PaymentItem>) -> Unit,
    private val currentCustomer: State<Contact?>,
) {
    @Composable
    operator fun invoke() {
        // Each pane is tagged with a SplitPane layoutId, and the surrounding layout places the
        // panes by that tag.
        Box(Modifier.layoutId(SplitPane.HEADER)) {
            PaymentDialogHeader(
                stringResource(R.string.split_payment_title), onDismiss, uiScale, onBack = onBack,
            )
        }
        Box(Modifier.layoutId(SplitPane.SUMMARY)) {
            // remaining must be non-null whenever this content is composed. A null throws
            // NullPointerException here.
            SplitPaymentSummaryCard(totalAmount, enteredTotal, remaining!!, summaryScroll, summaryTight)
        }
        Column(
            Modifier
                .layoutId(SplitPane.LEGS)
                .fillMaxWidth()
                .verticalScroll(legsScroll),
            verticalArrangement = Arrangement.spacedBy(
                if (twoPane) SPLIT_TWO_PANE_LEG_GAP else SPLIT_LEG_GAP,
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            paymentEntries.value.forEachIndexed { index, entry ->
                val onRemove = if (paymentEntries.value.size > 1) {
                    // Keyed on index alone because the lambda reads paymentEntries, which is the
                    // same state holder on every recomposition.
                    remember(index) { { onEntryRemove(paymentEntries, index) } }
                } else {
                    null
                }
                // Fill stays available unless ostatak is HIDDEN. The remainder fix is highlighted
                // only when it is ON, so a third state offers fill without the highlight.
                val onFill = if (ostatak != SplitOstatak.HIDDEN) {
                    { onRemainderFill(index, totalAmount, paymentEntries) }
                } else {
                    null
                }
                val showRemainder = ostatak == SplitOstatak.ON
                val isLastLeg = index == paymentEntries.value.lastIndex
                // Only the last leg carries the bring-into-view requester, so a leg appended at
                // the end can be scrolled into view.
                val legModifier = Modifier
                    .then(if (isLastLeg) Modifier.bringIntoViewRequester(newLegInView) else Modifier)
                    .onPlaced { onEntryPlaced(legPlaces, index) }
                SplitPaymentEntryCard(
                    entry = entry,
                    availableMethods = getAvailableMethods(paymentEntries.value, index, hasCustomer),
                    onMethodChange = remember(index, entry) {
                        { onEntryMethodChange(paymentEntries, index, entry, it) }
                    },
                    onAmountChange = remember(index, entry) {
                        { onEntryAmountChange(paymentEntries, index, entry, it) }
                    },
                    onRemove = onRemove,
                    onRemainderFill = onFill,
                    showRemainderFix = showRemainder,
                    primaryColor = primaryBgColor,
                    modifier = legModifier,
                    formatIdleAmounts = formatIdleAmounts,
                    onFocus = remember(index) { { onEntryFocus(index, focusedLeg, it) } },
                )
            }
            // The add button disappears once splitCanAddLeg is false. The allowed methods and the
            // methods already used by current legs are passed to onAddLeg.
            if (splitCanAddLeg(paymentEntries.value, hasCustomer)) {
                val splitAllowed = getAllowedSplitPaymentMethods(hasCustomer)
                val taken = paymentEntries.value.map { it.method }
                OutlinedButton(
                    onClick = {
                        onAddLeg(splitAllowed, taken, paymentEntries, legsAdded)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onPlaced { onLegPlaced(legPlaces) },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    // The icon needs no content description because the text label beside it names
                    // the action.
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.split_payment_new_leg))
                }
            }
        }
        // Banner kupca se prikazuje samo kada je kupac dozvoljen ili obavezan.
        if (hasCustomer || needsCustomer) {
            Box(Modifier.layoutId(SplitPane.BANNER)) {
                SplitBuyerBanner(
                    customer = selectedCustomer,
                    needsCustomer = buyerAttempted.value && needsCustomer,
                    primaryColor = primaryBgColor,
                    onSelect = onCustomerSelect,
                    onClear = onCustomerClear,
                )
            }
        }
        Box(Modifier.layoutId(SplitPane.BUTTONS)) {
            PaymentDialogButtons(
                cancelText = stringResource(R.string.cancel),
                onCancel = onDismiss,
                confirmText = stringResource(R.string.confirm),
                onConfirm = {
                    onConfirmClick(
                        totalAmount = totalAmount,
                        onConfirm = onConfirm,
                        entries = paymentEntries,
                        currentCustomer = currentCustomer,
                        buyerAttempted = buyerAttempted,
                    )
                },
                confirmColors = ButtonDefaults.buttonColors(
                    containerColor = primaryBgColor,
                    contentColor = primaryTextColor,
                ),
                uiScale = uiScale,
                confirmEnabled = isValid,
            )
        }
    }
}
