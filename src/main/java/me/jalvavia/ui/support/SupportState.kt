package me.jalvavia.ui.support

/** Najveća dužina poruke podršci. */
const val SUPPORT_MESSAGE_MAX = 2000

/** Od koje dužine poruke se prikazuje brojač znakova. */
const val SUPPORT_MESSAGE_COUNTER_FROM = 1800

/** Podnaslov kartice kontakta kad nema interneta. */
const val SUPPORT_OFFLINE_CARD_LINE = "Nema internet veze — pošaljite kad se veza vrati"

/**
 * Može li se pritisnuti „Pošalji": obrazac se uređuje, kontakt je učitan i
 * prima poruke, poruka nije prazna i ima interneta.
 */
fun canSendSupport(state: SupportUiState, online: Boolean): Boolean {
    val contact = state.readyContact
    // Blank text counts as empty. A stale cached contact can still send if it can receive.
    return state.phase == SupportPhase.Editing &&
        contact != null && contact.canReceive && state.message.isNotBlank() &&
        online
}

/** Zašto „Pošalji" ne radi, kad je jedini razlog prazna poruka; inače `null`. */
fun supportSendBlocker(state: SupportUiState, online: Boolean): String? =
    when {
        // Outside Editing, or when offline, no hint is given.
        state.phase != SupportPhase.Editing || !online -> null
        // Ostale razloge prikazuje kartica kontakta.
        state.readyContact == null || state.noRecipient -> null
        // Reached only when editing, online, and a recipient that can receive is loaded.
        state.message.isBlank() -> "Napišite poruku"
        else -> null
    }

/** Tekst tastera za slanje, prema tome kome poruka ide. */
fun supportSendLabel(kind: SupportRecipientKind?): String =
    if (kind == SupportRecipientKind.FALLBACK) "Pošalji podršci" else "Pošalji distributeru"

/** Poruka o grešci posle neuspelog slanja; uz telefon se predlaže i poziv. */
fun sendErrorText(outcome: SupportSendOutcome, hasPhone: Boolean): String = when (outcome) {
    is SupportSendOutcome.Queued -> ""

    SupportSendOutcome.Offline ->
        "Nema internet veze. Poruka nije poslata — pošaljite je kada se veza vrati."

    is SupportSendOutcome.Http -> when (outcome.code) {
        409 -> "Za vašu firmu nije podešen distributer, pa poruku nije moguće poslati."
        // The reply to 429 suggests calling only when the loaded contact has a phone number.
        429 -> if (hasPhone) {
            "Danas je poslato previše poruka. Pokušajte sjutra ili pozovite distributera."
        } else {
            "Danas je poslato previše poruka. Pokušajte ponovo sjutra."
        }
        else -> "Poruka nije poslata. Pokušajte ponovo."
    }

    // Same text as an unrecognised HTTP code.
    SupportSendOutcome.Failed -> "Poruka nije poslata. Pokušajte ponovo."
}

/** „VAŠ DISTRIBUTER" / „PODRŠKA". */
fun supportCardLabel(kind: SupportRecipientKind): String = when (kind) {
    SupportRecipientKind.DISTRIBUTOR -> "VAŠ DISTRIBUTER"
    SupportRecipientKind.FALLBACK, SupportRecipientKind.NONE -> "PODRŠKA"
}

/** Ime kontakta; bez imena, opis prema vrsti primaoca. */
fun supportCardName(contact: SupportContact): String =
    contact.name ?: when (contact.kind) {
        SupportRecipientKind.FALLBACK -> "JalvaVia podrška"
        SupportRecipientKind.DISTRIBUTOR -> "Vaš distributer"
        SupportRecipientKind.NONE -> "Distributer nije podešen"
    }

fun supportCardSubtitle(contact: SupportContact, offline: Boolean = false): String = when {
    // A contact that cannot receive keeps its online subtitle even when offline.
    offline && contact.canReceive -> SUPPORT_OFFLINE_CARD_LINE
    else -> supportCardSubtitleOnline(contact)
}

/** Da li kartica kontakta treba da prikaže stanje bez interneta. */
fun supportCardOffline(state: SupportUiState, online: Boolean): Boolean =
    !online && !state.noRecipient

private fun supportCardSubtitleOnline(contact: SupportContact): String = when (contact.kind) {
    // A known phone number replaces the explanatory line for FALLBACK and DISTRIBUTOR.
    SupportRecipientKind.FALLBACK ->
        contact.phone ?: "Vaša firma nema distributera — pitanje stiže JalvaVia-u"
    SupportRecipientKind.DISTRIBUTOR ->
        contact.phone ?: "Pomaže oko kase, štampača i fiskalizacije"
    SupportRecipientKind.NONE ->
        "Za vašu firmu nije upisan distributer, pa pitanje odavde nije moguće poslati. Obratite se onome ko vam je postavio kasu."
}

/** Tekst potvrde posle slanja: ko odgovara i kako; uz telefon ide i poziv. */
fun supportSentText(contact: SupportContact): String {
    val who = supportCardName(contact)
    val answer = contact.replyTo?.let { "$who odgovara na email firme $it." }
        ?: "$who će vam se javiti."
    // Example: a DISTRIBUTOR contact with no name or replyTo but with a phone gives "Vaš
    // distributer će vam se javiti. Možete i pozvati."
    return if (contact.phone != null) "$answer Možete i pozvati." else answer
}

/** Linija ispod opcije o uređaju; terminal se izostavlja kad ga nema. */
fun supportDeviceSubtitle(versionName: String, terminalCode: String?): String {
    val terminal = terminalCode?.takeIf { it.isNotBlank() }?.let { "terminal $it" }
    // Blank terminal codes are dropped. For example, version "1.4" with no terminal gives "Verzija
    // 1.4, ID uređaja — bez podataka o kupcima".
    val parts = listOfNotNull("Verzija $versionName", terminal, "ID uređaja")
    return parts.joinToString(", ") + " — bez podataka o kupcima"
}

/** Brojač znakova, od 1800 nadalje. `null` skriva brojač. */
fun supportMessageCounter(message: String): String? =
    if (message.length >= SUPPORT_MESSAGE_COUNTER_FROM) "${message.length}/$SUPPORT_MESSAGE_MAX" else null
