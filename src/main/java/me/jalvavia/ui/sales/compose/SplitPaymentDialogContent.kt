/*
 * Renders the panels of a split-payment dialog: header, amount summary, a scrollable column of
 * payment legs with an add button, an optional buyer banner, and the action buttons. Each panel is
 * tagged with a SplitPane layoutId so the surrounding layout can place it. Mutable state is held
 * in MutableState and MutableIntState holders passed in by the caller. The handler functions below
 * replace the whole entries list with a new one instead of editing it, so Compose sees every
 * change and recomposes. On confirm, splitConfirmDecision chooses between sending payment items,
 * marking the buyer as missing, or doing nothing.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.LayoutCoordinates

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
import me.jalvavia.data.model.PaymentMethod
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
    /**
     * Emits the panels one after another with no wrapping layout of its own, so the caller's
     * layout receives them as separate children and arranges them by layoutId. The banner is
     * emitted only under its condition, so the caller sees either four or five children.
     */
    @Composable
    operator fun invoke() {
        Box(Modifier.layoutId(SplitPane.HEADER)) {
            PaymentDialogHeader(
                stringResource(R.string.split_payment_title), onDismiss, uiScale, onBack = onBack,
            )
        }
        Box(Modifier.layoutId(SplitPane.SUMMARY)) {
            // The !! requires remaining to be non-null whenever this content is composed; a null
            // value throws here.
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
            // Reading paymentEntries.value here subscribes this composition to the list, so any
            // handler that assigns a new list redraws the legs.
            paymentEntries.value.forEachIndexed { index, entry ->
                val onRemove = if (paymentEntries.value.size > 1) {
                    // Remove is offered only when there are at least two legs, so the last leg
                    // cannot be removed. The lambda is keyed on index alone because onEntryRemove
                    // reads the live list from the state holder when it is called.
                    remember(index) { { onEntryRemove(paymentEntries, index) } }
                } else {
                    null
                }
                // The fill action is wired unless the setting is HIDDEN, and fillRemainingEnabled
                // turns it on only for ON, so any other setting shows it disabled.
                val onFill = if (ostatak != SplitOstatak.HIDDEN) {
                    { onRemainderFill(index, totalAmount, paymentEntries) }
                } else {
                    null
                }
                val showRemainder = ostatak == SplitOstatak.ON
                val isLastLeg = index == paymentEntries.value.lastIndex
                // Only the last leg carries the bring-into-view requester, so the requester always
                // points at the most recently appended leg.
                val legModifier = Modifier
                    .then(if (isLastLeg) Modifier.bringIntoViewRequester(newLegInView) else Modifier)
                    .onPlaced { onEntryPlaced(legPlaces, index, it) }
                // Available methods are recomputed from the whole list for each index, so changing
                // one leg's method can change the choices shown on the other legs.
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
                    onFillRemaining = onFill,
                    fillRemainingEnabled = showRemainder,
                    accent = primaryBgColor,
                    modifier = legModifier,
                    formatIdleAmount = formatIdleAmounts,
                    onAmountFocusChanged = remember(index) { { focused: Boolean -> onEntryFocus(index, focusedLeg, focused) } },
                )
            }
            // The add button is emitted only when splitCanAddLeg allows it. Its placement is then
            // recorded next to the legs' placements.
            if (splitCanAddLeg(paymentEntries.value, hasCustomer)) {
                val splitAllowed = getAllowedSplitPaymentMethods(hasCustomer)
                // The list of used methods is taken when the button is composed. For example, with
                // allowed methods X, Y and Z and legs using X, a click appends a leg with Y.
                val taken = paymentEntries.value.map { it.method }
                OutlinedButton(
                    onClick = {
                        onAddLeg(splitAllowed, taken, paymentEntries, legsAdded)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onPlaced { onLegPlaced(legPlaces, it) },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.split_add_method))
                }
            }
        }
        // Banner kupca se prikazuje samo kada je kupac dozvoljen ili obavezan.
        if (hasCustomer || needsCustomer) {
            Box(Modifier.layoutId(SplitPane.BANNER)) {
                SplitBuyerBanner(
                    contact = selectedCustomer,
                    marked = buyerAttempted.value && needsCustomer,
                    accent = primaryBgColor,
                    onCustomerSelect = onCustomerSelect,
                    onCustomerClear = onCustomerClear,
                )
            }
        }
        Box(Modifier.layoutId(SplitPane.BUTTONS)) {
            // Confirm is enabled by isValid, but onConfirmClick still checks the legs and the
            // buyer again when it is clicked.
            PaymentDialogButtons(
                dismissLabel = stringResource(R.string.cancel),
                onDismiss = onDismiss,
                confirmLabel = stringResource(R.string.confirm),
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

/** Drops the leg at [index]. */
internal fun onEntryRemove(entries: MutableState<List<SplitPaymentEntry>>, index: Int) {
    // Builds a new list without that position, and later legs shift down by one. For example,
    // removing index 1 from three legs leaves the old legs 0 and 2 at indices 0 and 1. An
    // out-of-range index leaves the list unchanged.
    entries.value = entries.value.filterIndexed { i, _ -> i != index }
}

/** Fills the leg at [index] with what is left of [total]. */
internal fun onRemainderFill(index: Int, total: BigDecimal, entries: MutableState<List<SplitPaymentEntry>>) {
    // Replaces the whole list with the result of splitFillRemaining, so any other legs that
    // function adjusts are updated in the same step.
    entries.value = splitFillRemaining(entries.value, index, total)
}

/** Records where the leg at [index] was placed. */
internal fun onEntryPlaced(places: SplitLegPlaces, index: Int, coordinates: LayoutCoordinates) {
    // Spans are stored by list position, so after a removal a position keeps its old span until
    // that leg is placed again.
    places.legs[index] = coordinates.splitSpanOf()
}

/** Records where the add action was placed. */
internal fun onLegPlaced(places: SplitLegPlaces, coordinates: LayoutCoordinates) {
    // Only one add-button span is kept, and each placement overwrites it in dodaj.
    places.dodaj = coordinates.splitSpanOf()
}

/** The leg at [index] takes [method]. */
internal fun onEntryMethodChange(
    entries: MutableState<List<SplitPaymentEntry>>,
    index: Int,
    entry: SplitPaymentEntry,
    method: PaymentMethod,
) {
    // The copy is made from the entry captured when the callback was remembered, which is why
    // callers key the callback on entry. A stale entry would undo a newer edit to the same leg.
    // MutableList.set throws for an out-of-range index.
    entries.value = entries.value.toMutableList().also { it[index] = entry.copy(method = method) }
}

/** The leg at [index] takes [amount]. */
internal fun onEntryAmountChange(
    entries: MutableState<List<SplitPaymentEntry>>,
    index: Int,
    entry: SplitPaymentEntry,
    amount: String,
) {
    // Stores the raw text unchanged. Any parsing or validation happens wherever the amount is
    // read.
    entries.value = entries.value.toMutableList().also { it[index] = entry.copy(amount = amount) }
}

/** The focused leg is the one whose amount field has focus, -1 when none. */
internal fun onEntryFocus(index: Int, focusedLeg: MutableIntState, focused: Boolean) {
    // A focus loss clears the value only if this leg still holds it. If focus moves from leg 1 to
    // leg 2 and leg 2 reports its gain first, leg 1's later loss does not reset the value to -1.
    if (focused) focusedLeg.intValue = index
    else if (focusedLeg.intValue == index) focusedLeg.intValue = -1
}

/** Adds a leg with the first allowed method no leg uses yet. */
internal fun onAddLeg(
    allowed: List<PaymentMethod>,
    taken: List<PaymentMethod>,
    entries: MutableState<List<SplitPaymentEntry>>,
    legsAdded: MutableIntState,
) {
    // If every allowed method is already in use, the function returns without adding a leg or
    // bumping the counter.
    val method = allowed.firstOrNull { it !in taken } ?: return
    entries.value = entries.value + SplitPaymentEntry(method, "")
    // Counts additions only. Nothing here lowers it when a leg is removed.
    legsAdded.intValue++
}

/** Sends the legs as payment items, or marks the missing buyer. */
internal fun onConfirmClick(
    totalAmount: BigDecimal,
    onConfirm: (List<InvoiceRequest.PaymentItem>) -> Unit,
    entries: MutableState<List<SplitPaymentEntry>>,
    currentCustomer: State<Contact?>,
    buyerAttempted: MutableState<Boolean>,
) {
    // Buyer presence is read from the live currentCustomer state at click time, not from the
    // selectedCustomer value captured when the content was built.
    when (splitConfirmDecision(entries.value, totalAmount, currentCustomer.value != null)) {
        SplitConfirm.SEND -> onConfirm(splitPaymentItems(entries.value))
        // Setting this flag is what makes the banner show as marked on the next composition, when
        // a buyer is required.
        SplitConfirm.MARK_KUPAC -> buyerAttempted.value = true
        SplitConfirm.NOT_READY -> Unit
    }
}
