/*
 * Builds the full-screen payment-details step of a sale: a buyer card, a free-text note, payment
 * and transaction dates and a tax period, which are handed to onConfirm as one PaymentDetailsData.
 * PaymentDetailsFormDialog holds all form state in remembered variables. It passes plain values
 * and callbacks down to the field composables, which only render and report taps. Buyer checks run
 * before layout. An id problem shows a red line and disables the confirm button, while a
 * foreign-TIN warning only adds an amber line and border. Each date cell sets a flag that brings
 * up its picker, and the picker writes the chosen value back into the form state. Two width checks
 * on the measured row pick one of three layouts for the date cells.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.launch

import me.jalvavia.R
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.ui.auth.compose.theme.AtlasColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDatePickerDialog
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.BandTone
import me.jalvavia.ui.common.DialogAction
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.rememberBandColors
import me.jalvavia.ui.contacts.BuyerEditNotice
import me.jalvavia.ui.contacts.buyerSummaryLine
import me.jalvavia.ui.invoices.formatDocDate
import me.jalvavia.ui.invoices.formatTaxPeriod
import me.jalvavia.util.buyerIdProblem
import me.jalvavia.util.foreignTinWarning

private const val TAG = "PaymentDetails"

/**
 * Payment details form: customer, note and payment/transaction/tax-period dates.
 * [onBack] is the header's back action.
 */
@Composable
fun PaymentDetailsFormDialog(
    totalAmount: BigDecimal,
    invoiceType: InvoiceType,
    paymentMethod: PaymentMethod,
    /** When true the customer is mandatory. Defaults to true for advance invoices and for
     *  payment methods that require a customer. */
    requiresCustomer: Boolean = invoiceType == InvoiceType.ADVANCE || paymentMethod.requiresCustomer,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onCustomerSelect: () -> Unit,
    onConfirm: (PaymentDetailsData) -> Unit,
    selectedCustomer: Contact? = null,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    buttonColors: SettingsManager.ButtonColors = SettingsManager.ButtonColors(),
    /** Edits the selected buyer. */
    onCustomerEdit: () -> Unit = {},
    /** Notice shown when the buyer was changed or edited. */
    buyerNotice: BuyerEditNotice? = null
) {
    // A buyer id problem disables issuing; the foreign-TIN warning is only shown when there
    // is no problem.
    val buyerProblem = remember(selectedCustomer) { buyerIdProblem(selectedCustomer) }
    // The warning is computed only when buyerProblem is null, so at most one of the red problem
    // line and the amber warning can show. Both are re-derived only when their keys change, not on
    // every recomposition.
    val buyerWarning = remember(selectedCustomer, buyerProblem) {
        if (buyerProblem == null) foreignTinWarning(selectedCustomer) else null
    }
    // Payment detail fields
    var note by remember { mutableStateOf("") }
    // These three values start from the device clock when the dialog first enters composition.
    // They survive recompositions but start over if the dialog leaves composition and is shown
    // again.
    var paymentDate by remember { mutableStateOf(LocalDate.now()) }
    var transactionDate by remember { mutableStateOf(LocalDate.now()) }
    var taxPeriod by remember { mutableStateOf(YearMonth.now()) }

    // Missing-customer error is shown only after a submit attempt without a required customer.
    var customerAttempted by remember { mutableStateOf(false) }

    // Date picker dialog visibility
    var showPaymentDatePicker by remember { mutableStateOf(false) }
    // Each picker has its own flag. A picker is composed after the dialog body only while its flag
    // is true, and its dismiss callback clears the flag again.
    var showTransactionDatePicker by remember { mutableStateOf(false) }
    var showTaxPeriodPicker by remember { mutableStateOf(false) }

    // Recomputed on every recomposition, so it turns false as soon as a customer is selected. With
    // requiresCustomer false it is always false, and confirming never stops on a missing customer.
    val customerMissing = requiresCustomer && selectedCustomer == null
    // Shared by the scrolling form column and the confirm handler, which scrolls it back to the
    // top so the customer card is visible.
    val formScroll = rememberScrollState()
    // animateScrollTo is a suspend function, so the plain click handler needs this scope to start
    // it; the scope is cancelled when the dialog leaves composition.
    val dialogScope = rememberCoroutineScope()

    // Resolve button colors
    val successBg = buttonColors.successBackground?.let { Color(it) } ?: AtlasColors.successDark
    // Each colour comes from the stored settings value when one is set. Otherwise it falls back to
    // the app default: a successDark background with white text.
    val successText = buttonColors.successText?.let { Color(it) } ?: Color.White

    // Spacing scaled with uiScale.
    val sectionSpacing = 16.dp * uiScale
    // Both gaps scale linearly with uiScale; at 1.5 the section gap becomes 24dp and the bottom
    // gap 18dp.
    val bottomSpacing = 12.dp * uiScale

    // The content lambda is laid out top to bottom as header, scrolling form and button row. Its
    // column scope is what lets the form below use weight.
    FullScreenDialog(onDismiss, true, maxWidth, true) {
        // The header shows the total amount and offers two exits: back to the previous step via
        // onBack, or closing the whole flow via onDismiss.
        PaymentDialogHeader(
            title = stringResource(R.string.payment_details_title),
            onClose = onDismiss,
            uiScale = uiScale,
            amount = totalAmount,
            onBack = onBack
        )

        // The form column below uses weight(1f, fill = false), so it takes only the height it
        // needs, up to whatever the header and buttons leave. Past that it scrolls, which keeps
        // the action row on screen.
        Spacer(modifier = Modifier.height(sectionSpacing))

        // Scrollable content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(formScroll),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Customer selection
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // showMissing needs both an earlier confirm attempt and a required customer that
                // is still missing. The red state therefore appears only after confirm is tapped,
                // and it clears once a customer is picked.
                CustomerSelectionField(
                    selectedCustomer = selectedCustomer,
                    isRequired = requiresCustomer,
                    onClick = onCustomerSelect,
                    showMissing = customerAttempted && customerMissing,
                    warned = buyerWarning != null
                )
                // Invalid buyer id — red inline line.
                if (buyerProblem != null) {
                    // Adds a fixed hint to the text from buyerIdProblem. The problem also disables
                    // the confirm button and hides the diplomat note.
                    Text(
                        text = buyerProblem + " — ispravite partnera ili izaberite drugog kupca.",
                        color = fieldErrorText(),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Non-blocking foreign-TIN warning in amber.
                if (buyerWarning != null) {
                    // The same amber band colours as the card border, so the line and the border
                    // match.
                    val amber = rememberBandColors(BandTone.AMBER)
                    Text(
                        text = buyerWarning,
                        color = amber.ink,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Reduced-VAT diplomat buyer: state the rate and that the displayed prices are
                // already ex-VAT. Advisory only; hidden while buyerProblem is shown.
                if (buyerProblem == null && DiplomatPricing.isDiplomat(selectedCustomer)) {
                    // Only the absence of a problem is checked here, so this note can appear
                    // together with the amber foreign-TIN warning.
                    DiplomatRateNote()
                }
                // Editing is offered only when a buyer is selected. Tapping the card itself opens
                // buyer selection, so changing the buyer and editing the buyer stay separate
                // actions.
                if (selectedCustomer != null) {
                    TextButton(
                        onClick = onCustomerEdit,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                    ) {
                        // The icon is decorative, with a null description; the Edit text beside it
                        // carries the meaning for accessibility.
                        Icon(Icons.Default.Edit, contentDescription = null,
                            modifier = Modifier.size(14.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.edit))
                    }
                }
                // Buyer edit notice — amber when it is a warning, green otherwise; text and icon
                // carry the meaning, not only colour.
                if (buyerNotice != null) {
                    // The notice comes from the caller as is; this dialog never creates or clears
                    // it.
                    BuyerEditNoticeLine(buyerNotice)
                }
            }

            // Note input
            NoteField(
                value = note,
                onValueChange = { note = it }
            )

            // Three date fields in a row when they fit, otherwise wrapped to 2+1.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // BoxWithConstraints gives the incoming maximum width of this row. Its maxWidth
                // shadows the dialog's maxWidth parameter, hence the explicit this.
                val rowWidth = this.maxWidth
                // Example: at 400dp each cell gets (400 − 24) / 3 ≈ 125dp, which is at least
                // 114dp, so all three sit in one row. The break-even width is 3 × 114 + 24 =
                // 366dp.
                if (paymentDatesThreeAcross(rowWidth)) {
                    // The order is payment date, tax period, transaction date. Each cell has
                    // weight 1f, so they share the width left after the two 12dp gaps equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DATE_CELL_GAP)
                    ) {
                        DateField(
                            label = stringResource(R.string.payment_date),
                            date = paymentDate,
                            onClick = { showPaymentDatePicker = true },
                            modifier = Modifier.weight(1f)
                        )
                        TaxPeriodField(
                            label = stringResource(R.string.tax_period),
                            yearMonth = taxPeriod,
                            onClick = { showTaxPeriodPicker = true },
                            modifier = Modifier.weight(1f)
                        )
                        DateField(
                            label = stringResource(R.string.transaction_date),
                            date = transactionDate,
                            onClick = { showTransactionDatePicker = true },
                            modifier = Modifier.weight(1f)
                        )
                    }
                } else {
                    // Tightest case (two across): cells drop their icon.
                    val compact = paymentDatesCompact(rowWidth)
                    // Two-row fallback: payment date and tax period share the first row at equal
                    // weight, and transaction date spans the second row. At 300dp each top cell
                    // gets (300 − 12) / 2 = 144dp and keeps its icon; at 230dp they get 109dp, so
                    // compact is true.
                    Column(verticalArrangement = Arrangement.spacedBy(DATE_CELL_GAP)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(DATE_CELL_GAP)
                        ) {
                            DateField(
                                label = stringResource(R.string.payment_date),
                                date = paymentDate,
                                onClick = { showPaymentDatePicker = true },
                                modifier = Modifier.weight(1f),
                                compact = compact
                            )
                            TaxPeriodField(
                                label = stringResource(R.string.tax_period),
                                yearMonth = taxPeriod,
                                onClick = { showTaxPeriodPicker = true },
                                modifier = Modifier.weight(1f),
                                compact = compact
                            )
                        }
                        // This full-width cell gets the same compact flag as the two above it, so
                        // all three cells look alike.
                        DateField(
                            label = stringResource(R.string.transaction_date),
                            date = transactionDate,
                            onClick = { showTransactionDatePicker = true },
                            modifier = Modifier.fillMaxWidth(),
                            compact = compact
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(bottomSpacing))

        // Action buttons
        PaymentDialogButtons(
            dismissLabel = stringResource(R.string.cancel),
            onDismiss = onDismiss,
            confirmLabel = getActionButtonText(invoiceType),
            onConfirm = {
                if (customerMissing) {
                    // Stay in the dialog, reveal the missing-customer line and scroll up to it.
                    customerAttempted = true
                    // The flag set just above turns the card and badge red on the next
                    // recomposition while this scroll runs in the dialog's scope.
                    dialogScope.launch { formScroll.animateScrollTo(0) }
                } else {
                    // Sends the current form values. This path does not call onDismiss; closing
                    // the dialog after a confirm is left to the caller.
                    onConfirm(
                        PaymentDetailsData(
                            note = note,
                            customer = selectedCustomer,
                            paymentDate = paymentDate,
                            transactionDate = transactionDate,
                            taxPeriod = taxPeriod
                        )
                    )
                }
            },
            confirmColors = ButtonDefaults.buttonColors(
                containerColor = successBg,
                contentColor = successText
            ),
            uiScale = uiScale,
            // Issuing stays disabled while the buyer id has a problem.
            confirmEnabled = buyerProblem == null
        )
    }

    // Date/Time picker dialogs
    if (showPaymentDatePicker) {
        // initialDate is read from the current state each time the picker opens, and a chosen date
        // is written straight into paymentDate.
        AtlasDatePickerDialog(
            title = stringResource(R.string.payment_date),
            initialDate = paymentDate,
            onDateSelected = { paymentDate = it },
            onDismiss = { showPaymentDatePicker = false }
        )
    }

    if (showTransactionDatePicker) {
        // Same pattern as the payment date picker, but for transactionDate.
        AtlasDatePickerDialog(
            title = stringResource(R.string.transaction_date),
            initialDate = transactionDate,
            onDateSelected = { transactionDate = it },
            onDismiss = { showTransactionDatePicker = false }
        )
    }

    if (showTaxPeriodPicker) {
        // Each opening composes a fresh picker, so its year and month start from the current
        // taxPeriod. Cancelling leaves taxPeriod unchanged.
        TaxPeriodPickerDialog(
            initial = taxPeriod,
            onConfirm = { taxPeriod = it },
            onDismiss = { showTaxPeriodPicker = false }
        )
    }
}

/** Year + month picker built on [AtlasDialog]. */
@Composable
private fun TaxPeriodPickerDialog(
    initial: YearMonth,
    onConfirm: (YearMonth) -> Unit,
    onDismiss: () -> Unit
) {
    // A working copy of the selection, seeded once from initial. Changes stay local until OK, so
    // Cancel discards them.
    var year by remember { mutableIntStateOf(initial.year) }
    var month by remember { mutableIntStateOf(initial.monthValue) }
    // Indexed as month − 1 below, so the array needs at least twelve entries in month order.
    val monthNames = stringArrayResource(R.array.months_short)

    // OK builds a YearMonth from the working copy, reports it, and then calls onDismiss. The
    // caller's visibility flag is therefore cleared on both the OK and the Cancel paths.
    AtlasDialog(
        title = stringResource(R.string.tax_period),
        onDismiss = onDismiss,
        confirmAction = DialogAction(
            label = stringResource(R.string.ok),
            onClick = {
                onConfirm(YearMonth.of(year, month))
                onDismiss()
            }
        ),
        dismissAction = DialogAction(
            label = stringResource(R.string.cancel),
            onClick = onDismiss
        )
    ) {
        Column {
            // Year navigation
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrows change the working year by one per tap; no lower or upper limit is
                // applied here.
                IconButton(onClick = { year-- }) {
                    Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Previous Year")
                }
                Text(
                    text = year.toString(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(onClick = { year++ }) {
                    Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Next Year")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Three month buttons per row
            repeat(4) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Example: row 2, column 1 gives index 2 × 3 + 1 + 1 = 8, with label
                    // monthNames[7]. Four rows of three cover the months 1 to 12 exactly once.
                    repeat(3) { col ->
                        val index = row * 3 + col + 1
                        val isSelected = month == index
                        // The selected month gets a filled button and the others an outlined one.
                        // Both set month the same way, so a tap just moves the highlight.
                        if (isSelected) {
                            Button(
                                onClick = { month = index },
                                modifier = Modifier.weight(1f).height(44.dp),
                                shape = MaterialTheme.shapes.medium,
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text(text = monthNames[index - 1])
                            }
                        } else {
                            OutlinedButton(
                                onClick = { month = index },
                                modifier = Modifier.weight(1f).height(44.dp),
                                shape = MaterialTheme.shapes.medium,
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text(text = monthNames[index - 1])
                            }
                        }
                    }
                }
            }
        }
    }
}

// Customer card: label row with the required badge, then a clickable buyer card.
@Composable
fun CustomerSelectionField(
    selectedCustomer: Contact?,
    isRequired: Boolean,
    onClick: () -> Unit,
    showMissing: Boolean = false,
    warned: Boolean = false
) {
    // Read once here for the amber border of the card below.
    val amber = rememberBandColors(BandTone.AMBER)
    Column {
        // Header row with label and "required" badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.customer),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The badge appears only for a required customer and switches to the error colour once
            // showMissing is true. Tablet-sized screens get the larger label style.
            if (isRequired) {
                Text(
                    text = stringResource(R.string.required),
                    style = if (isTabletScreen()) MaterialTheme.typography.labelMedium
                        else MaterialTheme.typography.labelSmall,
                    color = if (showMissing) fieldErrorText() else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Keying on these values discards and rebuilds the card whenever the warning, the missing
        // state or the selected customer id changes. Any state remembered inside the card goes
        // with it.
        key(warned, showMissing, selectedCustomer?.id) {
            // Clickable card: red border when a required customer is missing, amber when warned.
            val customerBorder = when {
                // Checked first, so a missing required customer wins over a warning. Amber also
                // needs a selected customer; every other case gets the neutral outline.
                showMissing && isRequired && selectedCustomer == null ->
                    BorderStroke(1.dp, MaterialTheme.colorScheme.error)
                warned && selectedCustomer != null ->
                    BorderStroke(1.dp, amber.glyph)
                else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            }
            // The whole card is one click target that opens customer selection; the chevron at its
            // end is decorative.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surface,
                border = customerBorder
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Person icon in container
                        Surface(
                            modifier = Modifier.size(40.dp),
                            shape = MaterialTheme.shapes.extraLarge,
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Default.Person,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        
                        // With a customer, the card shows the name and a summary line. Without
                        // one, it shows a two-line not-selected prompt.
                        if (selectedCustomer != null) {
                            Column {
                                Text(
                                    text = selectedCustomer.name,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                // Buyer summary line under the name, when there is one.
                                val summary = buyerSummaryLine(selectedCustomer)
                                // An empty summary adds no line, so the card stays one line high
                                // for a buyer without summary data.
                                if (summary.isNotEmpty()) {
                                    Text(
                                        text = summary,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        } else {
                            Column {
                                Text(
                                    text = stringResource(R.string.not_selected),
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                Text(
                                    text = stringResource(R.string.select_customer),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    
                    // Chevron
                    Icon(
                        imageVector = AppIcons.chevronRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * A stateless labelled note input. The caller keeps the text, gets each change through
 * onValueChange and passes it back in as value.
 */
@Composable
fun NoteField(
    value: String,
    onValueChange: (String) -> Unit
) {
    Column {
        Text(
            text = stringResource(R.string.note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // Multi-line and at least three lines tall; the keyboard's action key is set to Done.
        AtlasTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = stringResource(R.string.add_note),
            singleLine = false,
            minLines = 3,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            )
        )
    }
}

/** Buyer edit notice: check/warning glyph with title and optional detail, no background tint. */
@Composable
private fun BuyerEditNoticeLine(notice: BuyerEditNotice) {
    // notice.warning picks the glyph, its tint and both text colours together: the amber set for a
    // warning, and the success tint with default text colours otherwise.
    val amber = rememberBandColors(BandTone.AMBER)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = if (notice.warning) AppIcons.warning else AppIcons.check,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(16.dp),
            tint = if (notice.warning) amber.glyph else AtlasColors.success
        )
        Column {
            Text(
                text = notice.title,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = if (notice.warning) amber.ink else MaterialTheme.colorScheme.onSurface
            )
            // The detail line is left out when detail is null, so a notice can be a single title
            // line.
            notice.detail?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (notice.warning) amber.ink else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** Soft primary note under the customer field for a reduced-VAT diplomat buyer: prices are
 *  shown already ex-VAT (0%). */
@Composable
private fun DiplomatRateNote() {
    // The fill uses primary at 10% alpha and the border uses it at 30%. Both use the same shape,
    // so the border follows the rounded background.
    val primary = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(12.dp)
    // background and border are applied before padding, so the padding insets the icon and text
    // inside the tinted, bordered area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primary.copy(alpha = 0.10f), shape)
            .border(1.dp, primary.copy(alpha = 0.30f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = AppIcons.info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = primary
        )
        // A fixed literal, not a string resource, so it does not follow the app's language
        // setting.
        Text(
            text = "PDV 0% (član 25) — cijene su umanjene za PDV",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Used both between cells in a row and between the two rows of the fallback layout. It enters both
 * width checks below, so changing it moves both thresholds; compact starts below 2 × 114 + 12 =
 * 240dp.
 */
private val DATE_CELL_GAP = 12.dp
// Minimum width of a date cell that still fits the calendar icon.
private val DATE_CELL_ICON_MIN_WIDTH = 114.dp

/** True if three date cells fit across [rowWidth]. */
fun paymentDatesThreeAcross(rowWidth: Dp): Boolean =
    (rowWidth - DATE_CELL_GAP * 2) / 3f >= DATE_CELL_ICON_MIN_WIDTH

/** True if the two-across row is too tight for an icon: both date cells drop their icon. */
fun paymentDatesCompact(rowWidth: Dp): Boolean =
    !paymentDatesThreeAcross(rowWidth) &&
        (rowWidth - DATE_CELL_GAP) / 2f < DATE_CELL_ICON_MIN_WIDTH

/**
 * Formats the date with formatDocDate and hands the text to the shared cell renderer.
 */
@Composable
fun DateField(
    label: String,
    date: LocalDate,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    DateValueField(label, formatDocDate(date), onClick, compact, modifier)
}

@Composable
fun TaxPeriodField(
    label: String,
    yearMonth: YearMonth,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // The YearMonth is passed as its ISO text form (four-digit year, hyphen, two-digit month), so
    // formatTaxPeriod receives a string rather than a YearMonth.
    DateValueField(label, formatTaxPeriod(yearMonth.toString()), onClick, compact, modifier)
}

/**
 * The shared cell for all three date fields: a label above a bordered, clickable box that holds an
 * optional calendar icon and a single-line value.
 */
@Composable
private fun DateValueField(
    label: String,
    value: String,
    onClick: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // Label and value are each limited to one ellipsized line, so a long label or formatted
        // value never makes a cell taller than its neighbours in the row.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Spacer(modifier = Modifier.height(8.dp))

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // Compact cells drop the icon and use tighter horizontal padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Compact cells drop the icon, and the padding above shrinks from 10dp to 8dp,
                // leaving more room for the value text.
                if (!compact) {
                    Icon(
                        imageVector = AppIcons.calendar,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // With softWrap off, a value too long for the cell is cut with an ellipsis instead
                // of wrapping.
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun getActionButtonText(type: InvoiceType): String {
    // The when must cover every InvoiceType because it has no else branch, so adding a new type
    // stops this from compiling until a label is added.
    return when (type) {
        InvoiceType.INVOICE -> stringResource(R.string.issue_invoice)
        InvoiceType.ADVANCE -> stringResource(R.string.issue_advance)
        InvoiceType.PROFORMA -> stringResource(R.string.issue_proforma)
    }
}
