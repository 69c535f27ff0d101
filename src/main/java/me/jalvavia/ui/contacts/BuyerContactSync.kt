/*
 * Works out where a buyer edit is saved, what it changes and how the result is reported.
 * PARTNER_FIELDS drives both partnerPatch and partnerChanges, and both compare through value(), so
 * the PATCH body and the diff rows always list the same fields. resolveBuyerSaveTarget chooses
 * Partners or invoice-only before saving. After a failed save, classifyPartnerSaveFailure sorts
 * the status into keep-the-form-open or invoice-only with a reason. partnerNotUpdatedDescription
 * and buyerEditNotice turn that reason into text, while appliedTo and buyerSummaryLine convert
 * form edits into a Contact and summarise it.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.countryDisplayName

const val IDENTIFICATION_TYPE_HINT =
    "PIB i JMBG važe samo za crnogorske brojeve — za stranog partnera izaberite PDV broj (VAT), pasoš ili ličnu kartu."

const val NO_CREATE_PARTNER_REASON = "Nemate dozvolu za dodavanje partnera."

const val NO_UPDATE_PARTNER_REASON = "Nemate dozvolu za izmjenu partnera."

const val PARTNER_NOT_UPDATED_TITLE = "Izmjene sačuvane samo na ovom računu"

const val PARTNER_OFFLINE_NOTE =
    "Terminal radi bez interneta — partner se može sačuvati tek kad se veza vrati. Izmjene ostaju u formi dok je otvorena."

const val PARTNER_OFFLINE_REFUSED = "Nema internet veze — partner nije sačuvan."

const val SAVES_TO_PARTNER_NOTE =
    "Izmjene se čuvaju na ovom računu i kod kupca u Partnerima."

/**
 * The list order sets the order of PATCH keys (toMap keeps insertion order) and of diff rows. A
 * field left out here is never sent or shown as changed. The identification type is compared by
 * enum name, with "" when it is unset.
 */
private val PARTNER_FIELDS: List<PartnerField> = listOf(
    PartnerField("Ime/Naziv", "name") { it.name },
    PartnerField("Država", "country") { it.country },
    PartnerField("Tip identifikacije", "identificationType") { it.identificationType?.name ?: "" },
    PartnerField("Identifikacioni broj", "identificationNumber") { it.identificationNumber },
    PartnerField("PDV broj", "secondaryVatNumber") { it.secondaryVatNumber },
    PartnerField("Ulica i broj", "street") { it.street },
    PartnerField("Grad", "city") { it.city },
    PartnerField("Poštanski broj", "postalCode") { it.postalCode },
    PartnerField("Telefon", "phone") { it.phone },
    PartnerField("Email", "email") { it.email },
    PartnerField("Dodatni email", "secondaryEmail") { it.secondaryEmail },
    PartnerField("Žiro račun", "bankAccount") { it.bankAccount },
    PartnerField("Diplomatska kartica", "taxCardNumber") { it.taxCardNumber },
    PartnerField("Napomena", "notes") { it.notes },
)

/** Napomena zašto izmjena kupca važi samo za ovaj račun. */
fun invoiceOnlyNote(reason: InvoiceOnlyReason): String = when (reason) {
    InvoiceOnlyReason.OFFLINE ->
        "Terminal radi bez interneta — izmjena kupca važi samo za ovaj račun. U Partnerima ga izmijenite kad se veza vrati."
    InvoiceOnlyReason.NO_PERMISSION ->
        "Nemate dozvolu za izmjenu Partnera — izmjena kupca važi samo za ovaj račun."
}

/** Gdje se čuva izmjena kupca: u Partnerima ili samo na računu (bez dozvole ili bez veze). */
fun resolveBuyerSaveTarget(canUpdatePartner: Boolean, isOffline: Boolean): BuyerSaveTarget = when {
    // Permission is checked before connectivity, so an offline user without permission gets
    // NO_PERMISSION, not OFFLINE.
    !canUpdatePartner -> BuyerSaveTarget.InvoiceOnly(InvoiceOnlyReason.NO_PERMISSION)
    isOffline -> BuyerSaveTarget.InvoiceOnly(InvoiceOnlyReason.OFFLINE)
    else -> BuyerSaveTarget.Partner
}

/** Normalizovana vrijednost polja jednog kupca (zemlja uvijek na velikim slovima). */
private fun value(field: PartnerField, edits: ContactEdits): String {
    // Trimming makes whitespace-only edits count as no change: " Bar " equals "Bar". Uppercasing
    // the country makes "mne" equal "MNE".
    val v = field.read(edits).trim()
    return if (field.key == "country") v.uppercase() else v
}

/** PATCH tijelo: samo polja koja su se stvarno promijenila u odnosu na učitano. */
fun partnerPatch(saved: ContactEdits, draft: ContactEdits): Map<String, String> =
    PARTNER_FIELDS
        .mapNotNull { field ->
            val next = value(field, draft)
            // The trimmed, normalised value is sent, not the raw draft. A cleared field is sent as
            // "" instead of being left out: saved city "Bar" with draft "" gives "city" to "".
            if (value(field, saved) == next) null else field.key to next
        }
        .toMap()

/** Prikazna vrijednost za red razlike (čitljivi nazivi, pa skraćivanje dugih). */
private fun displayed(key: String, value: String): String = when {
    // Checked first, so an empty country or type never reaches the lookups below and shows as a
    // dash.
    value.isEmpty() -> "—"
    // Falls back to the raw code when the lookup returns an empty name.
    key == "country" -> countryDisplayName(value).ifEmpty { value }
    key == "identificationType" -> IdentificationType.entries
        .firstOrNull { it.name == value }?.getShortName() ?: value
    // Only reached for fields other than country and type. A 45-character note becomes its first
    // 39 characters plus "…", which is 40 characters in all.
    value.length > 40 -> value.take(39) + "…"
    else -> value
}

/** Strukturisane razlike zbog kojih se partner na serveru stvarno mijenja. */
fun partnerChanges(saved: ContactEdits, draft: ContactEdits): List<PartnerChange> =
    PARTNER_FIELDS.mapNotNull { field ->
        val from = value(field, saved)
        val to = value(field, draft)
        // Same comparison as partnerPatch, so each row here matches one key in the PATCH body.
        if (from == to) null
        else PartnerChange(field.label, displayed(field.key, from), displayed(field.key, to))
    }

/** Jednolinijska tekstualna varijanta razlika. */
fun partnerChangeLine(changes: List<PartnerChange>): String? = changes.takeIf {
    it.isNotEmpty()
}?.joinToString(" · ", prefix = "U Partnerima se mijenja: ") { "${it.label} ${it.from} → ${it.to}" }

/**
 * Maps a reason from classifyPartnerSaveFailure to the detail text that buyerEditNotice shows
 * under PARTNER_NOT_UPDATED_TITLE.
 */
fun partnerNotUpdatedDescription(reason: PartnerNotUpdatedReason): String = when (reason) {
    PartnerNotUpdatedReason.NO_CONNECTION ->
        "Veza sa serverom je prekinuta — kupac u Partnerima nije izmijenjen."
    PartnerNotUpdatedReason.NO_PERMISSION ->
        "Nemate dozvolu za izmjenu Partnera — kupac u Partnerima nije izmijenjen."
    PartnerNotUpdatedReason.MISSING ->
        "Kupac više nije u Partnerima — izmjene važe samo za ovaj račun."
    PartnerNotUpdatedReason.SERVER ->
        "Server nije sačuvao partnera — kupac u Partnerima nije izmijenjen."
}

/**
 * Razvrstava neuspjelo čuvanje partnera po HTTP statusu: forma ostaje otvorena
 * ili se izmjena zadržava samo na računu.
 */
fun classifyPartnerSaveFailure(
    status: Int?,
    code: String?,
    serverMessage: String?,
): PartnerSaveFailure = when {
    // Nema odgovora servera.
    status == null -> PartnerSaveFailure.InvoiceOnly(null, PartnerNotUpdatedReason.NO_CONNECTION)
    // Dupli identifikacioni broj — forma ostaje otvorena.
    status == 409 -> PartnerSaveFailure.KeepOpen(
        status = 409,
        idNumberError = serverMessage ?: "Partner sa ovim identifikacionim brojem već postoji",
    )
    // Only this code is reported on the ID field, like a 409. Every other 400 goes to the form's
    // error.
    status == 400 -> if (code == "CONTACT_IDENTIFICATION_FORMAT_INVALID") {
        // Leaves error unset, so the message appears on the ID field. The server's own message is
        // preferred over the generic one.
        PartnerSaveFailure.KeepOpen(
            status = 400,
            idNumberError = serverMessage ?: "Identifikacioni broj nije ispravan",
        )
    } else {
        // Leaves idNumberError unset, so the form-level error carries the message.
        PartnerSaveFailure.KeepOpen(
            status = 400,
            error = serverMessage
                ?: "Podaci kupca nisu prihvaćeni. Provjerite polja i pokušajte ponovo.",
        )
    }
    // The form closes and the edit stays on this invoice only. A 404 is handled the same way, with
    // MISSING as the reason.
    status == 403 -> PartnerSaveFailure.InvoiceOnly(
        status,
        PartnerNotUpdatedReason.NO_PERMISSION,
    )
    status == 404 -> PartnerSaveFailure.InvoiceOnly(
        status,
        PartnerNotUpdatedReason.MISSING,
    )
    else -> PartnerSaveFailure.InvoiceOnly(status, PartnerNotUpdatedReason.SERVER)
}

/** Obavještenje nakon izmjene kupca; null kad nema šta prikazati. */
fun buyerEditNotice(outcome: BuyerEditOutcome): BuyerEditNotice? = when (outcome) {
    is BuyerEditOutcome.SavedToPartner ->
        if (outcome.changed) BuyerEditNotice(title = "Partner sačuvan") else null
    is BuyerEditOutcome.InvoiceOnly -> null
    is BuyerEditOutcome.PartnerNotUpdated -> BuyerEditNotice(
        title = PARTNER_NOT_UPDATED_TITLE,
        detail = partnerNotUpdatedDescription(outcome.reason),
        warning = true,
    )
}

/** Izmjene iz forme primijenjene na učitanog kupca (prazna polja postaju null). */
fun ContactEdits.appliedTo(base: Contact): Contact = base.copy(
    name = name,
    identificationNumber = identificationNumber.ifEmpty { null },
    identificationType = identificationType,
    secondaryVatNumber = secondaryVatNumber.ifEmpty { null },
    taxCardNumber = taxCardNumber.ifEmpty { null },
    street = street.ifEmpty { null },
    city = city.ifEmpty { null },
    postalCode = postalCode.ifEmpty { null },
    country = country.ifEmpty { "MNE" },
    phone = phone.ifEmpty { null },
    email = email.ifEmpty { null },
    secondaryEmail = secondaryEmail.ifEmpty { null },
    bankAccount = bankAccount.ifEmpty { null },
    notes = notes.ifEmpty { null },
)

/** Jednolinijski sažetak kupca: država pa identifikacija. */
fun buyerSummaryLine(buyer: Contact): String {
    // A null or blank country is treated as "MNE", which matches the default that appliedTo writes
    // for an empty country.
    val countryName = countryDisplayName(buyer.country?.ifBlank { "MNE" } ?: "MNE")
    val ident = when {
        // A tax card number takes precedence. When both it and an identification number are set,
        // only "kartica …" is shown.
        buyer.taxCardNumber?.trim()?.isNotEmpty() == true ->
            "kartica ${buyer.taxCardNumber.trim()}"
        buyer.identificationNumber?.trim()?.isNotEmpty() == true -> {
            val number = buyer.identificationNumber.trim()
            val type = buyer.identificationType
            // Without a type, the bare number is shown.
            if (type != null) "${type.getShortName()} $number" else number
        }
        else -> null
    }
    // An empty country name is dropped. With no identification, the result is just the country
    // name, or "" when that is empty too.
    return listOfNotNull(
        countryName.takeIf { it.isNotEmpty() },
        ident,
    ).joinToString(" · ")
}
