package me.jalvavia.data.sales

import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceRequest

/**
 * Ko je kupac zaključnog računa: kupac iz naloga ako svi nalozi nose istog, inače operaterov odabir.
 */
fun chooseSummaryBuyer(
    ordersContactIds: List<Int?>,
    picked: Contact?,
): SummaryBuyerChoice {
    // Samo ako svi nalozi s kupcem nose ISTOG kupca, on se uzima iz naloga.
    return chooseSummaryBuyerFor(
        ordersContactId = ordersContactIds.filterNotNull().distinct().singleOrNull(),
        picked = picked,
    )
}

/**
 * A null ordersContactId covers both cases, no order carrying a buyer and orders carrying
 * different buyers. Either way the operator's pick decides.
 */
private fun chooseSummaryBuyerFor(
    ordersContactId: Int?,
    picked: Contact?,
): SummaryBuyerChoice = when {
    // Kupac iz naloga ima prednost; odabrani kupac se zadržava samo ako je isti.
    ordersContactId != null -> SummaryBuyerChoice(SummaryBuyerSource.ORDERS, ordersContactId,
        picked?.takeIf { it.id == ordersContactId },
        pickedIgnored = picked != null && picked.id != ordersContactId,
    )
    // Nema naloga s kupcem — uzima se kupac kojeg je operater odabrao.
    picked != null -> SummaryBuyerChoice(SummaryBuyerSource.PAYMENT, picked.id, picked, pickedIgnored = false)
    else -> SummaryBuyerChoice(SummaryBuyerSource.NONE, null, null, pickedIgnored = false)
}

/**
 * Na zahtjev zaključnog računa zapiše kupca izabranog [contactId]-ja.
 *
 * Ako je [contact] baš taj kupac, upisuje se cijeli kontakt; inače samo
 * [InvoiceRequest.contactId] i [knownCard] (očišćen, ili prazan) kao broj kartice.
 */
fun applySummaryBuyer(
    req: InvoiceRequest,
    contactId: Int?,
    contact: Contact?,
    knownCard: String? = null,
): SummaryBuyerWritten = when {
    contactId == null -> SummaryBuyerWritten.NONE
    // Only a contact whose id matches is written whole, so a different contact's details never
    // land under contactId.
    contact != null && contact.id == contactId -> {
        applyContactBuyer(req, contact)
        SummaryBuyerWritten.WHOLE_CONTACT
    }
    else -> {
        req.contactId = contactId
        // The card is trimmed and a blank value becomes an empty string, never null: " 123 " gives
        // "123" and "  " gives "".
        req.customerTaxCardNumber = knownCard?.trim()?.takeIf(String::isNotEmpty).orEmpty()
        SummaryBuyerWritten.CONTACT_ID_ONLY
    }
}

/**
 * Poruka odbijanja kad je kupac diplomata, a porudžbine stola su već išle sa PDV-om.
 *
 * **null = nema razloga za stop.**
 */
fun diplomatSummaryRefusal(buyer: Contact?, ordersWentWithVat: Boolean): String? =
    ("Diplomata se bira prije prve porudžbine — porudžbine ovog stola su već fiskalizovane " +
        "sa PDV-om. Stornirajte ih i pošaljite ponovo uz diplomatu.")
        .takeIf { DiplomatPricing.isDiplomat(buyer) && ordersWentWithVat }

/**
 * Da li se na osnovu kupca porudžbina stola predodabira kupac.
 *
 * Razrješava se samo kad sve porudžbine nose istog (ne-null) kupca, kupac još nije
 * odabran i porudžbine nisu išle sa PDV-om.
 */
fun tableDiplomatPreselect(
    ordersContactIds: List<Int?>,
    ordersWentWithVat: Boolean,
    buyerChosen: Boolean,
): TableDiplomatPreselect {
    // Unlike chooseSummaryBuyer, nulls are not filtered here. [5, 5] resolves 5, while [5, null],
    // [null] or an empty list skip with no reason.
    val contactId = ordersContactIds.firstOrNull()
        ?.takeIf { first -> ordersContactIds.all { it == first } }
        ?: return TableDiplomatPreselect.Skip(reason = null)
    // The chosen-buyer check comes first, so when both conditions apply the reason names the
    // chosen buyer.
    return when {
        buyerChosen -> TableDiplomatPreselect.Skip(
            reason = "a buyer is already chosen — it stays",
        )
        ordersWentWithVat -> TableDiplomatPreselect.Skip(
            reason = "the ORDERs went at full VAT — no diplomat to carry on",
        )
        else -> TableDiplomatPreselect.Resolve(contactId)
    }
}

/**
 * Razriješeni profil [contactId]-ja koji treba odabrati, ili `null` ako nije nađen, kupac je
 * već odabran, id se ne poklapa ili partner nije diplomata.
 */
fun tableDiplomatToChoose(contactId: Int, resolved: Contact?, buyerChosen: Boolean): Contact? = when {
    // The buyer-chosen check is repeated here, and a profile is returned only for the requested
    // id.
    resolved == null || buyerChosen -> null
    resolved.id != contactId -> null
    !DiplomatPricing.isDiplomat(resolved) -> null
    else -> resolved
}
