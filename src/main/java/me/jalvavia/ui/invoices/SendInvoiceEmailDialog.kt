/*
 * Builds the compose screen for emailing an invoice PDF: recipient rows, subject, message, PDF
 * format and an attachment chip. It renders as a bottom sheet, or as a step popup when a close
 * callback is given. Pure helpers produce the default subject, body, title and attachment name.
 * The composable seeds its state from those helpers and from the invoice as passed in. A launched
 * effect then re-reads the invoice and firm settings and replaces rows and texts only where the
 * operator has not edited them. Both layouts place one shared field block and one shared send
 * button, which passes trimmed, valid, case-insensitively de-duplicated addresses to onConfirm.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.DialogCloseChip
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.LabeledTextField
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SHORT_DIALOG_WINDOW
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.keyboardLiftForPopup
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.util.isValidEmail
import me.jalvavia.util.log.FileLogger

/**
 * Spoken text of the proforma note; it matches the styled visible text in ProformaEmailNote, so a
 * screen reader reads it as one sentence.
 */
internal const val PROFORMA_EMAIL_NOTE =
    "Napomena: ovo je predračun, ne fiskalni račun."

/**
 * Each row gets a random UUID as its id. Editing, removal and focus tracking all match rows by id,
 * so two rows holding the same address stay distinct. A null source marks a row the operator added
 * by hand.
 */
private fun newRow(value: String = "", source: RecipientSource? = null): RecipientRow =
    RecipientRow(id = UUID.randomUUID().toString(), value = value, source = source)

/** One row per prefilled address, or a single empty editable row. */
private fun rowsFor(prefill: List<PrefilledRecipient>): List<RecipientRow> =
    prefill
        .map { newRow(value = it.address, source = it.source) }
        .ifEmpty { listOf(newRow()) }

/**
 * Joins "word number" and the firm with " - ", dropping blank parts. For example ("7", "Firma",
 * "Račun") gives "Račun 7 - Firma", and a blank firm gives just "Račun 7".
 */
internal fun invoiceEmailSubject(
    number: String,
    firma: String,
    word: String = "Račun",
): String =
    listOf("$word $number", firma)
        .filter { it.isNotBlank() }
        .joinToString(" - ")

internal fun invoiceEmailBody(
    number: String,
    firma: String,
    word: String = "Račun",
): String =
    buildString {
        // The number follows the lowercased word, so word "Račun" and number "7" give "u prilogu
        // je račun 7." on the second paragraph.
        append("Poštovani,\n\n")
        append("u prilogu je ${word.lowercase()} $number.\n\n")
        append("Srdačan pozdrav.")
        // The firm name becomes a last signature line only when it is not blank; otherwise the
        // body ends at the greeting.
        if (firma.isNotBlank()) append("\n$firma")
    }

/**
 * The word is lowercased before matching, so "Narudžba" with number "7" gives "Pošalji narudžbu
 * 7". Any other word, such as "Račun", passes through as "Pošalji račun 7".
 */
internal fun invoiceEmailTitle(
    number: String,
    word: String = "Račun",
): String {
    // Serbian inflection: the direct object after "Pošalji" is "narudžbu".
    val lower = when (val lower = word.lowercase()) {
        "narudžba" -> "narudžbu"
        else -> lower
    }

    return "Pošalji $lower $number"
}

/** File name shown on the attachment chip. */
internal fun invoiceAttachmentName(invoiceNumber: String?, invoiceId: Int): String {
    // A null or empty invoice number falls back to the numeric id, so number null with id 5 gives
    // "Racun-5.pdf".
    val base = invoiceNumber?.takeIf { it.isNotEmpty() } ?: invoiceId.toString()
    // Every character outside ASCII letters, digits, underscore, dot and hyphen becomes an
    // underscore, including letters such as č. For example "INV 7/A" becomes "INV_7_A", giving
    // "Racun-INV_7_A.pdf".
    val safe = base.replace(Regex("[^A-Za-z0-9_.-]"), "_")
    return "Racun-$safe.pdf"
}

/**
 * isSending locks every input and the dismiss controls and shows the button as busy. A non-null
 * onCloseDialog switches the whole layout from the bottom sheet to the step popup.
 */
@Composable
fun SendInvoiceEmailDialog(
    invoice: InvoiceListResponse,
    companyName: String? = null,
    isSending: Boolean,
    onConfirm: (recipients: List<String>, subject: String, body: String, pdfVersion: String) -> Unit,
    onDismiss: () -> Unit,
    /** When set, render as the step popup instead of the bottom sheet. */
    onCloseDialog: (() -> Unit)? = null,
) {
    val shortInvoiceNumber = invoice.getShortInvoiceNumber()
    // An explicit company name wins over the business unit's name. When both are null the firm
    // becomes empty, which drops it from the subject and the body signature.
    val resolvedCompanyName = (companyName ?: invoice.businessUnit?.name).orEmpty().trim()
    // documentWord feeds only the title, while buyerWord feeds the subject and body, so the header
    // and the email text can use different words.
    val documentWord = emailDocumentWord(invoice)
    // Buyer-facing word used in the subject and body.
    val buyerWord = buyerEmailDocumentWord(invoice)
    // Fallback texts for the two editable fields, replaced by the firm's own
    // template once it has been read (unless the operator already typed).
    val defaultSubject = remember(shortInvoiceNumber, resolvedCompanyName, buyerWord) {
        // Keyed on number, firm and word, so the defaults recompute when any of them change. The
        // editable state below still holds whatever default it first received.
        invoiceEmailSubject(shortInvoiceNumber, resolvedCompanyName, buyerWord)
    }
    val defaultBody = remember(shortInvoiceNumber, resolvedCompanyName, buyerWord) {
        invoiceEmailBody(shortInvoiceNumber, resolvedCompanyName, buyerWord)
    }
    // Recipient seed from the invoice as handed in; refined by the re-read below.
    val prefillRows = remember(invoice.id) {
        // Passing null for both the fresh invoice and the bookkeeping address means the seed rows
        // come only from the invoice as handed in, before any re-read.
        val emails = buyerEmails(null, invoice)
        rowsFor(
            emailRecipientPrefill(
                emails.customer,
                emails.secondary,
                null,
            ),
        )
    }
    // Keyed on invoice.id, so opening the dialog for another invoice starts again from that
    // invoice's seed rows.
    val recipients = remember(invoice.id) { mutableStateOf(prefillRows) }
    // Remembered without keys: the first default stays until the operator types or the firm
    // template replaces it in the effect below.
    val subject = remember { mutableStateOf(defaultSubject) }
    val message = remember { mutableStateOf(defaultBody) }

    // Re-read the invoice detail and the firm's settings, then rebuild the rows
    // and apply the firm's templates without overwriting operator edits.
    LaunchedEffect(invoice.id) {
        // coroutineScope suspends until the re-read finishes. Either half of the pair may be null,
        // and the code below handles both cases.
        val (templates, freshInvoice) = coroutineScope { rereadTemplatesAndInvoice(invoice) }
        val freshEmails = buyerEmails(freshInvoice, invoice)
        val detailRecipients = emailRecipientPrefill(
            freshEmails.customer,
            freshEmails.secondary,
            templates?.bookkeepingEmail,
        )
        // RecipientRow supports copy, so equality is structural over id, value and source. Any
        // typing, adding or removing makes the lists differ. Typing a value back to its original
        // counts as unedited again.
        val userEditedRows = recipients.value != prefillRows
        // Rows are rebuilt only when the operator has not touched them and the re-read addresses
        // or sources actually differ. Rebuilding creates fresh ids, which clears any focus match
        // on the old rows.
        if (!userEditedRows &&
            detailRecipients.map { it.address to it.source } !=
            recipients.value.map { it.value to it.source }
        ) recipients.value = rowsFor(detailRecipients)
        // Logged addresses come from the re-read prefill, even when the operator's edited rows
        // were kept on screen.
        val chosen = detailRecipients.joinToString { describePrefilledRecipient(it) }
        FileLogger.i(
            "SendInvoiceEmailDialog",
            "[email] recipients prefilled: ${chosen.ifEmpty { "none" }} (invoice re-read " +
                "${if (freshInvoice != null) "ok" else "failed — copy on screen"}, firm settings ${if (templates != null) "read" else "not read"})" +
                if (userEditedRows) " — the operator's edited rows kept" else "",
        )
        // Without firm settings nothing else changes: the Android defaults stay in subject and
        // message.
        val firm = templates ?: return@LaunchedEffect
        // A non-blank firm name from settings wins over the resolved company name for the template
        // tokens.
        val renderedFirm = firm.firmName?.trim()?.takeIf { it.isNotEmpty() } ?: resolvedCompanyName
        val firmMail = invoiceEmailTexts(
            firm,
            emailTokenValues(invoice, renderedFirm),
            defaultSubject,
            defaultBody,
        )
        // A field counts as typed only when it no longer equals the default. Text the operator
        // typed is kept, and a field still at its default takes the firm's version.
        val subjectTyped = firmMail.subjectFromFirm && subject.value != defaultSubject
        val messageTyped = firmMail.bodyFromFirm && message.value != defaultBody
        if (firmMail.subjectFromFirm && !subjectTyped) subject.value = firmMail.subject
        if (firmMail.bodyFromFirm && !messageTyped) message.value = firmMail.body
        FileLogger.i(
            "SendInvoiceEmailDialog",
            "[email] subject ${if (firmMail.subjectFromFirm) "from the firm's template" else "Android's own"}, " +
                "message ${if (firmMail.bodyFromFirm) "from the firm's template" else "Android's own"}" +
                if (subjectTyped || messageTyped) " — the operator's edits kept (subject=$subjectTyped message=$messageTyped)" else "",
        )
    }

    // Plain local state, not keyed on the invoice; "compact" is passed to onConfirm as the
    // pdfVersion argument.
    var formatId by remember { mutableStateOf("compact") }
    // Holds the id of the recipient row with focus, so a row is not flagged invalid while it is
    // being typed into.
    val focusedRowId = remember { mutableStateOf<String?>(null) }

    val trimmed = recipients.value.map { it.value.trim() }
    val filled = trimmed.filter { it.isNotEmpty() }
    val anyInvalid = filled.any { !isValidEmail(it) }
    val validRecipients = filled.filter { isValidEmail(it) }.distinctBy { it.lowercase() }
    // Send needs no running send, no invalid filled row, at least one valid address and a
    // non-blank subject. Empty rows never block it.
    val emailStepEnabled = !isSending && !anyInvalid && validRecipients.isNotEmpty() &&
        subject.value.isNotBlank()
    // Why the send is held, shown under the disabled button. Null while the
    // button is live or mid-send.
    val whyEmailStepDisabled: String? = when {
        // Checks run in order and only the first failing reason shows. With both a bad address and
        // a blank subject, only "Ispravite email adresa" appears.
        isSending -> null
        anyInvalid -> "Ispravite email adresu"
        validRecipients.isEmpty() -> "Unesite bar jednu email adresu"
        subject.value.isBlank() -> "Unesite naslov"
        else -> null
    }

    // Keyboard state is measured only in the popup. The sheet keeps its button above the keyboard
    // with imePadding instead.
    val keyboardUp: Boolean
    if (onCloseDialog != null) {
        val imeOpen = rememberKeyboardOpen()
        val imeLift = keyboardLiftForPopup()
        keyboardUp = imeOpen || imeLift > 0.dp
    } else {
        keyboardUp = false
    }
    // Whether "Pošalji" is pinned below the scrolling fields or scrolls with them.
    val sendPinned = if (onCloseDialog != null) {
        // With the keyboard up on a window shorter than SHORT_DIALOG_WINDOW this is false, and the
        // button moves into the scrolling column.
        emailStepSendPinned(
            keyboardOpen = keyboardUp,
            windowHeight = LocalConfiguration.current.screenHeightDp.dp,
        )
    } else {
        true
    }
    if (onCloseDialog != null) {
        // Remembered flag, so the unpinned layout is logged once per dialog even if the keyboard
        // opens and closes repeatedly.
        var loggedSendBelow by remember { mutableStateOf(false) }
        LaunchedEffect(sendPinned) {
            if (!sendPinned && !loggedSendBelow) {
                loggedSendBelow = true
                FileLogger.i(
                    "SendInvoiceEmailDialog",
                    "[email] keyboard up on a short window: Pošalji scrolls with the fields " +
                        "instead of being pinned (tablet step)",
                )
            }
        }
    }
    // Starts at Int.MAX_VALUE so no field counts as taller than the viewport before the scroll
    // column has been measured.
    var stepViewportHeight by remember { mutableIntStateOf(Int.MAX_VALUE) }
    // A composable lambda, so each call to wholeInView gets its own remembered requester, size and
    // focus state at that field's call site.
    val inView: @Composable (Modifier) -> Modifier = { modifier ->
        modifier.wholeInView(
            enabled = onCloseDialog != null,
            active = !sendPinned,
            viewportHeight = stepViewportHeight,
        )
    }

    // Field bodies, shared between the sheet and the step popup. A row is only
    // flagged invalid while it does not hold focus.
    val field: @Composable ColumnScope.() -> Unit = {
        if (invoice.invType == "PROFORMA") {
            ProformaEmailNote()
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onCloseDialog != null) {
                RecipientsSectionLabel()
            } else {
                FieldLabel("Primaoci")
            }
            recipients.value.forEach { row ->
                val value = row.value
                // Blank rows are never flagged, and the row holding focus is spared until focus
                // leaves it.
                val invalid = value.trim().isNotEmpty() && !isValidEmail(value) &&
                    focusedRowId.value != row.id
                Column(
                    modifier = inView(Modifier),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    val source = row.source
                    if (source != null) {
                        Text(
                            text = source.label,
                            modifier = Modifier.padding(start = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = if (onCloseDialog != null) FontWeight.Normal else FontWeight.Medium,
                            lineHeight = 16.sp,
                        )
                    }
                    AtlasTextField(
                        value = value,
                        onValueChange = { typed ->
                            recipients.value = recipients.value.map {
                                // Updates by id and keeps list order, so only the typed row
                                // changes and the others keep their values and sources.
                                if (it.id == row.id) it.copy(value = typed) else it
                            }
                        },
                        modifier = Modifier.onFocusChanged {
                            // Clears only when this row still owns the focus id. If another row
                            // already claimed focus, this row losing focus does not wipe that
                            // row's id.
                            if (it.isFocused) {
                                focusedRowId.value = row.id
                            } else if (focusedRowId.value == row.id) {
                                focusedRowId.value = null
                            }
                        },
                        placeholder = "email@kupca.me",
                        isError = invalid,
                        enabled = !isSending,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        labelContent = { Text("Email") },
                        trailingAction = if (recipients.value.size > 1) {
                            {
                                // The remove button appears only while more than one row exists,
                                // so the list can never drop to zero rows.
                                IconButton(
                                    onClick = {
                                        recipients.value = recipients.value
                                            .filter { it.id != row.id }
                                    },
                                    enabled = !isSending,
                                ) {
                                    Icon(
                                        imageVector = AppIcons.close,
                                        contentDescription = "Ukloni adresu",
                                    )
                                }
                            }
                        } else null,
                    )
                    if (invalid) {
                        Text(
                            text = "Neispravna email adresa",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Appends an empty row with no source, which shows no source label above its field.
            TextButton(
                onClick = { recipients.value = recipients.value + newRow() },
                enabled = !isSending,
                contentPadding = PaddingValues(horizontal = 4.dp),
                content = { Text("+ dodaj primaoca") },
            )
        }
        LabeledTextField(
            label = "Naslov",
            value = subject.value,
            onValueChange = {
                subject.value = it
            },
            modifier = inView(Modifier),
            supportingText = if (subject.value.isBlank()) "Unesite naslov" else null,
            enabled = !isSending,
            singleLine = false,
        )
        LabeledTextField(
            label = "Poruka",
            value = message.value,
            onValueChange = {
                message.value = it
            },
            modifier = inView(Modifier),
            enabled = !isSending,
            singleLine = false,
            minLines = 5,
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FieldLabel("Format")
            // The key recreates the selector whenever the chosen format or the sending flag
            // changes.
            key(formatId, isSending) {
                val formatOptions = listOf(
                    OptionItem("compact", "Kompaktan"),
                    OptionItem("a4", "A4"),
                )
                // The popup gives the selector a track colour from receiptStepSwitchTrack; the
                // sheet uses the selector's own default.
                if (onCloseDialog != null) {
                    OptionSelector(
                        options = formatOptions,
                        selected = formatId,
                        onSelect = {
                            if (!isSending) formatId = it
                        },
                        height = 40.dp,
                        backgroundColor = receiptStepSwitchTrack(),
                    )
                } else {
                    OptionSelector(
                        options = formatOptions,
                        selected = formatId,
                        onSelect = {
                            if (!isSending) formatId = it
                        },
                        height = 40.dp,
                    )
                }
            }
        }
        AttachmentChip(fileName = invoiceAttachmentName(invoice.invoiceNumber, invoice.id))
    }

    // The "Pošalji" button and the reason it is disabled, shared by both layouts.
    val sendButton: @Composable ColumnScope.() -> Unit = {
        PrimaryActionButton(
            text = "Pošalji",
            onClick = {
                onConfirm(
                    recipients.value
                        .map { it.value.trim() }
                        .filter { it.isNotEmpty() && isValidEmail(it) }
                        .distinctBy { it.lowercase() },
                    subject.value,
                    message.value,
                    formatId,
                )
            },
            enabled = emailStepEnabled,
            busy = isSending,
            leadingIcon = AppIcons.email,
        )
        if (whyEmailStepDisabled != null) {
            Text(
                text = whyEmailStepDisabled,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }

    // A close callback selects the step popup; without one the bottom sheet is used.
    if (onCloseDialog != null) {
        ReceiptDialogScaffold(
            title = invoiceEmailTitle(shortInvoiceNumber, documentWord),
            onDismiss = onDismiss,
            onClose = onCloseDialog,
            dismissEnabled = !isSending,
            actions = if (sendPinned) {
                {
                    // When pinned, the button sits in the scaffold's actions slot outside the
                    // scrolling column. Otherwise actions is null and the button is appended after
                    // the fields.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        sendButton()
                    }
                }
            } else {
                null
            },
        ) {
            // onSizeChanged comes before verticalScroll, so it measures the visible viewport
            // rather than the full content height. That height feeds the fits-in-view test in
            // wholeInView.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { stepViewportHeight = it.height }
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                field()
                // The unpinned button scrolls with the fields, so it can be reached above a
                // keyboard on a short window.
                if (!sendPinned) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        sendButton()
                    }
                }
            }
        }
    } else {
        AtlasBottomSheet(onDismiss, !isSending) {
            // Header: title + close chip.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The sheet title uses the same word as the popup title, documentWord, not the
                // buyer word used in the subject.
                Text(
                    text = invoiceEmailTitle(shortInvoiceNumber, documentWord),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.width(12.dp))
                // The close chip is dimmed and ignores taps while sending.
                Box(
                    modifier = Modifier.alpha(if (isSending) 0.38f else 1f),
                ) {
                    // The close chip stays drawn but does nothing while a send runs, matching the
                    // dimmed alpha on its box.
                    DialogCloseChip({ if (!isSending) onDismiss() })
                }
            }

            // Scrollable body: the fields.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 6.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The body column takes weight(1f, fill = false): it shrinks to its content but
                // can never push the pinned button below the sheet.
                field()
            }

            // Separates the scrolling fields from the pinned button row.
            HorizontalDivider(color = AtlasFormColors.divider)

            // Pinned controls: "Pošalji" + (opt) why-disabled hint.
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // In the sheet the button is always pinned. The column's navigation-bar and IME
                // padding keep it above the system bar and the keyboard.
                sendButton()
            }
        }
    }
}

/** The send button stays pinned unless the keyboard is open on a window
 *  shorter than [SHORT_DIALOG_WINDOW]. */
fun emailStepSendPinned(keyboardOpen: Boolean, windowHeight: Dp): Boolean =
    !keyboardOpen || windowHeight >= SHORT_DIALOG_WINDOW

@Composable
private fun RecipientsSectionLabel() {
    Text(
        text = "PRIMAOCI",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.7.sp,
        lineHeight = 16.sp,
    )
}

/**
 * The dark theme uses surfaceVariant for the selector track, and the light theme uses the form's
 * selector container colour.
 */
@Composable
private fun receiptStepSwitchTrack(): Color = if (AtlasFormColors.isDark()) {
    MaterialTheme.colorScheme.surfaceVariant
} else {
    AtlasFormColors.selectorContainer
}

/** In the step popup, scrolls a focused field fully into view after a short
 *  settle, as long as it fits the scrolling viewport. */
@Composable
private fun Modifier.wholeInView(enabled: Boolean, active: Boolean, viewportHeight: Int): Modifier {
    // In the sheet the modifier comes back unchanged, with no requester, state or effect created.
    // This is consistent because enabled is fixed by onCloseDialog for the life of the dialog.
    if (!enabled) return this
    val bringIntoView = remember { BringIntoViewRequester() }
    var size by remember { mutableIntStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    // The effect restarts on any key change, which cancels a pending delay. Focus moving again
    // within 200 ms therefore only scrolls for the latest state.
    LaunchedEffect(active, focused, size, viewportHeight) {
        // The scroll runs only with the send button unpinned and the field focused and measured.
        // It is skipped when the field is taller than the viewport, because such a field could not
        // be shown whole.
        if (!active || !focused || size == 0 || size > viewportHeight) return@LaunchedEffect
        // The 200 ms pause lets the layout settle, such as the keyboard opening, before the scroll
        // is requested.
        delay(200)
        bringIntoView.bringIntoView()
    }
    // hasFocus is true when any child holds focus, so focusing the text field inside a wrapped
    // column counts.
    return this
        .bringIntoViewRequester(bringIntoView)
        .onSizeChanged { size = it.height }
        .onFocusChanged { focused = it.hasFocus }
}

/**
 * Shown at the top of the fields only when invType is "PROFORMA".
 */
@Composable
private fun ProformaEmailNote() {
    val shape = RoundedCornerShape(12.dp)
    val text = buildAnnotatedString {
        append("Napomena: ovo je ")
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
            append("predračun")
        }
        append(", ne fiskalni račun.")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(WebTone.AMBER.c500.copy(alpha = 0.1f))
            .border(1.dp, WebTone.AMBER.c500.copy(alpha = 0.3f), shape)
            .semantics(mergeDescendants = true) {
                // Merged semantics replace the icon and styled pieces with one spoken sentence.
                contentDescription = PROFORMA_EMAIL_NOTE
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = AppIcons.warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = WebTone.AMBER.text,
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Read-only display of the attachment name with a fixed "PDF" badge. It is not tied to the chosen
 * format.
 */
@Composable
private fun AttachmentChip(fileName: String) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, AtlasFormColors.fieldBorder, shape)
            .semantics(mergeDescendants = true) {
                // The merged description reads as "Prilog: " followed by the file name, so the
                // icon and badge are not announced separately.
                contentDescription = "Prilog: $fileName"
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.attach,
            contentDescription = null,
            tint = colors.onSurfaceVariant,
            modifier = Modifier.size(16.dp),
        )
        // Takes the remaining width and wraps to at most two lines with an ellipsis, so a long
        // name never pushes the PDF badge out.
        Text(
            text = fileName,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.Medium,
            color = colors.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "PDF",
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(colors.surfaceVariant)
                .border(1.dp, AtlasFormColors.fieldBorder, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = 10.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            color = colors.onSurfaceVariant,
        )
    }
}
