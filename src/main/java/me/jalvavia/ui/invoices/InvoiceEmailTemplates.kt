package me.jalvavia.ui.invoices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.InvoiceListDocumentType
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.util.log.FileLogger

// ── The firm's invoice-email template ───────────────────────────────────────────────────────────────────────
//
// The firm's subject and body templates are read from the company service (`data.company`):
//
//   `invoiceEmailSubjectTemplate` — the subject pattern
//   `invoiceEmailBodyTemplate` — the body pattern
//
// The app fills in the `{TOKEN}`s itself from data it already has on the invoice. On any failure (request error,
// a missing or blank value) the defaults are used. `bookkeepingEmail` is read from the same response.

private const val TAG = "SendInvoiceEmailDialog"

/** Replaces the `{TOKEN}` placeholders (case-insensitive) in [template] with [values]. */
internal fun resolveEmailTemplate(template: String, values: EmailTokenValues): String =
    template
        .replace("{BROJ_RACUNA}", values.number, ignoreCase = true)
        .replace("{INTERNI_BROJ}", values.internalNumber, ignoreCase = true)
        .replace("{NAZIV_FIRME}", values.firmName, ignoreCase = true)
        .replace("{NAZIV_KUPCA}", values.buyerName, ignoreCase = true)
        .replace("{TIP_RACUNA}", values.documentType, ignoreCase = true)

/**
 * Resolve the subject + body for one email send — a null or blank template field is treated as absent,
 * so [defaultSubject]/[defaultBody] is used — and report whether the firm's subject and body were used.
 */
internal fun invoiceEmailTexts(
    templates: FirmEmailTemplates?,
    values: EmailTokenValues,
    defaultSubject: String,
    defaultBody: String,
): InvoiceEmailTexts {
    // Tokens are substituted before line breaks are flattened, so breaks inside substituted values
    // are flattened too. A subject that resolves to whitespace only becomes null, so the default
    // is used and firmSubjectUsed is false.
    val firmSubject = templates?.subject
        ?.takeIf { it.isNotBlank() }
        ?.let { resolveEmailTemplate(it, values) }
        // A mail subject is a one-liner — a stray line break from the template must not reach a header.
        ?.replace("\r\n", " ")
        ?.replace('\n', ' ')
        ?.trim()
        ?.ifEmpty { null }
    // Only the template is tested for blankness. A body that resolves to empty text, e.g. a lone
    // {INTERNI_BROJ} with no internal number, still counts as the firm's body.
    val firmBody = templates?.body
        ?.takeIf { it.isNotBlank() }
        ?.let { resolveEmailTemplate(it, values) }
    // The last argument is passed positionally and reports whether the firm's body was used.
    return InvoiceEmailTexts(
        subject = firmSubject ?: defaultSubject,
        body = firmBody ?: defaultBody,
        subjectFromFirm = firmSubject != null,
        firmBody != null,
    )
}
/**
 * The `{TIP_RACUNA}` value:
 *   `Order`, `Predračun`, `Korektivni račun`, `Avans`, `Knjižno odobrenje`, else `Račun`.
 * An order is recognised by the first payment method's `paymentType` or by `invType`; `invType` names the rest.
 */
internal fun webEmailDocumentType(invoice: InvoiceListResponse): String =
    when {
        // The order check comes first, so an ORDER first payment wins over any invType. Only the
        // first payment method is inspected.
        invoice.paymentMethods?.firstOrNull()?.paymentType == "ORDER" || invoice.invType == "ORDER" -> "Order"
        invoice.invType == "PROFORMA" -> "Predračun"
        invoice.invType == "ADVANCE" -> "Avans"
        invoice.invType == "CORRECTIVE" -> "Korektivni račun"
        invoice.invType == "CREDIT_NOTE" -> "Knjižno odobrenje"
        else -> "Račun"
    }

/**
 * The document noun used in emails: a corrective invoice is named in full, anything else takes [documentWord].
 */
internal fun emailDocumentWord(invoice: InvoiceListResponse): String {
    return if (invoice.invType == "CORRECTIVE") "Korektivni račun" else documentWord(invoice)
}

/** The document noun of [invoice]'s type; a type without one is a "Račun". */
internal fun documentWord(invoice: InvoiceListResponse): String =
    InvoiceListDocumentType.entries.firstOrNull { it.name == invoice.invType }?.getDisplayName() ?: "Račun"

/** The document noun shown to the buyer: a summary is sent as "Račun". */
internal fun buyerEmailDocumentWord(invoice: InvoiceListResponse): String {
    return when {
        // SUMMARY must be checked here because emailDocumentWord would otherwise name it through
        // documentWord.
        invoice.invType == "SUMMARY" -> "Račun"
        else -> emailDocumentWord(invoice)
    }
}

/** The token values for [invoice]; the buyer falls back to the contact name, then to "Anonimni kupac". */
internal fun emailTokenValues(
    invoice: InvoiceListResponse,
    firmName: String,
): EmailTokenValues {
    val documentType = webEmailDocumentType(invoice)
    // Falling back to the id keeps {BROJ_RACUNA} from being replaced by an empty value.
    val number = invoice.invoiceNumber ?: invoice.id.toString()
    // A missing internal number becomes "", so the token is removed rather than left in the text.
    val internal = invoice.internalNumber?.toString().orEmpty()
    val buyer = invoice.customerName?.trim()?.ifEmpty { null }
        ?: invoice.contact?.name?.trim()?.ifEmpty { null }
        ?: "Anonimni kupac"
    return EmailTokenValues(
        number = number,
        internalNumber = internal,
        firmName = firmName,
        buyerName = buyer,
        documentType = documentType,
    )
}

/**
 * The buyer's addresses. The customer address is the first non-blank of the fresh read's `customerEmail` and
 * `contact.email`, then the shown copy's; the secondary address comes from the fresh read's contact when there
 * is a fresh read, otherwise from the shown copy's contact.
 */
internal fun buyerEmails(
    live: InvoiceListResponse?,
    shown: InvoiceListResponse,
): BuyerEmails {
    // Each candidate is tested in this order, so a blank value on the fresh read falls through to
    // the next. Only the chosen value is trimmed.
    val customer =
        listOf(live?.customerEmail, live?.contact?.email, shown.customerEmail, shown.contact?.email)
            .firstOrNull { !it.isNullOrBlank() }?.trim()
    // Once a fresh read exists, the shown copy's secondary address is never consulted, even when
    // the fresh contact has none.
    val secondary = (if (live != null) live.contact else shown.contact)?.secondaryEmail?.trim()?.ifEmpty { null }
    return BuyerEmails(customer = customer, secondary = secondary)
}

/**
 * The pre-filled email recipients, each with the source it came from. Blank addresses are dropped and
 * duplicates (case-insensitive) keep only the first; the order is customer, secondary, bookkeeping.
 */
internal fun emailRecipientPrefill(
    customer: String?,
    secondary: String?,
    bookkeeping: String?,
): List<PrefilledRecipient> {
    // Keys are lowercased, but the kept recipient keeps its original casing. The same address in a
    // different case later in the list is dropped.
    val seen = HashSet<String>()
    return listOf(
        customer to RecipientSource.CUSTOMER,
        secondary to RecipientSource.SECONDARY,
        bookkeeping to RecipientSource.BOOKKEEPING,
    ).mapNotNull { (raw, source) ->
        val email = raw?.trim()?.ifEmpty { null } ?: return@mapNotNull null
        if (seen.add(email.lowercase())) PrefilledRecipient(email, source) else null
    }
}

/**
 * The firm's invoice-email templates, read for this send. Any failure is logged and answered with null,
 * so the defaults are used.
 */
internal suspend fun loadFirmEmailTemplates(): FirmEmailTemplates? =
    withContext(Dispatchers.IO) {
        try {
            // execute() blocks the calling thread, which is why this runs on Dispatchers.IO.
            val response = JalvaViaApplication.getInstance()
                .apiClient.companyService.getMyCompany().execute()
            val fetchedCompany = response.body()?.data?.company
            // A successful response without a company is treated like a failure, so the defaults
            // are used and no bookkeeping recipient is added.
            if (response.isSuccessful && fetchedCompany != null) {
                FirmEmailTemplates(
                    subject = fetchedCompany.invoiceEmailSubjectTemplate,
                    body = fetchedCompany.invoiceEmailBodyTemplate,
                    firmName = fetchedCompany.name,
                    bookkeepingEmail = fetchedCompany.bookkeepingEmail,
                )
            } else {
                FileLogger.w(TAG, "[email] the firm's settings were not read (HTTP ${response.code()}) — Android's own subject and message, no bookkeeping recipient")
                null
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "[email] the firm's settings were not read (${e::class.simpleName}) — Android's own subject and message, no bookkeeping recipient")
            null
        }
    }

/**
 * A fresh read of one invoice. A failure is logged and answered with null, so the recipients fall back to
 * the copy already on screen.
 */
internal suspend fun loadInvoiceForEmail(invoiceId: Int): InvoiceListResponse? =
    withContext(Dispatchers.IO) {
        try {
            val response = JalvaViaApplication.getInstance()
                .apiClient.invoiceService.getInvoiceById(invoiceId).execute()
            // A non-2xx response has a null body(), so error statuses fall into the null branch
            // without an isSuccessful check.
            val result = response.body()?.data
            if (result == null) {
                FileLogger.w(TAG, "[email] the invoice was not re-read (HTTP ${response.code()}) — recipients from the copy on screen")
            }
            result
        } catch (e: Exception) {
            FileLogger.w(TAG, "[email] the invoice was not re-read (${e::class.simpleName}) — recipients from the copy on screen")
            null
        }
    }

/** The firm's templates and a fresh read of [invoice], both fetched at once; either may be null. */
internal suspend fun CoroutineScope.rereadTemplatesAndInvoice(
    invoice: InvoiceListResponse,
): Pair<FirmEmailTemplates?, InvoiceListResponse?> {
    val templates = async { loadFirmEmailTemplates() }
    val fresh = async { loadInvoiceForEmail(invoice.id) }
    return templates.await() to fresh.await()
}

/** A prefilled recipient for the log: where it came from, not the address. */
internal fun describePrefilledRecipient(recipient: PrefilledRecipient): String =
    recipient.source.name.lowercase()
