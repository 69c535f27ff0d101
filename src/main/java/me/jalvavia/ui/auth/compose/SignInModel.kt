/*
 * Pure helpers for the sign-in screen that turn terminal and company records into display text and
 * groupings, and turn a failed login into a user message. For terminals, the server's inactive
 * code is parsed into InactiveReason and combined with platform and kitchen flags into
 * UnusableReason, which drives both the per-card detail line and the folded summary line.
 * terminalSections groups terminals by named warehouse. For companies, the name, subtitle,
 * initials and look-alike detection all build on companyDisplayName and companySubtitle. Login
 * failures are first classified by HTTP status and then mapped to text, and no function keeps any
 * state.
 */
package me.jalvavia.ui.auth.compose

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.auth.Company
import me.jalvavia.util.NameOrder
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.countMe

/** Najmanji broj prikazanih PIN polja. */
internal const val PIN_MIN_SLOTS = 4

/** Najveći broj znamenki PIN-a, ujedno i najviše prikazanih polja. */
internal const val PIN_MAX_DIGITS = 12

/** Broj PIN polja u redu — koliko je upisano, ali barem [PIN_MIN_SLOTS] i najviše [PIN_MAX_DIGITS]. */
internal fun pinSlotCount(typed: Int): Int =
    typed.coerceAtLeast(PIN_MIN_SLOTS).coerceAtMost(PIN_MAX_DIGITS)

/** Skraćeni prikaz ID-a uređaja: prvih 8 i zadnja 4 znaka. */
internal fun shortDeviceId(id: String): String =
    if (id.length > 14) "${id.take(8)}…${id.takeLast(4)}" else id

/** Tri točke zamjenjuje tipografskim znakom trotočja. */
internal fun String.typographicEllipsis(): String = replace("...", "…")

/** Terminal je upotrebljiv na ovom uređaju ako je aktivan i tipa `capacitor` ili `web`. */
internal fun isUsableOnThisDevice(terminal: Terminal): Boolean =
    terminal.isActive && (terminal.platformType == "capacitor" || terminal.platformType == "web")

/** Mapira kratki kod sa servera na razlog. Prazno/nepoznato znači null. */
internal fun parseInactiveReason(raw: String?): InactiveReason? = when (raw?.trim()?.lowercase()) {
    "deleted" -> InactiveReason.DELETED
    "license_expired" -> InactiveReason.LICENCE_EXPIRED
    "not_yet_active" -> InactiveReason.NOT_YET_ACTIVE
    else -> null
}

/**
 * Reads the terminal's raw inactive code and returns null when the code is missing or unknown.
 */
internal fun terminalInactiveReason(terminal: Terminal): InactiveReason? = parseInactiveReason(terminal.inactiveReason)

/**
 * Order of the branches matters: an active capacitor or web terminal returns null even when it
 * carries the kitchen flag, and the kitchen check comes before the platform check.
 */
internal fun unusableReason(
    terminal: Terminal,
    inactive: InactiveReason? = terminalInactiveReason(terminal),
): UnusableReason? = when {
    isUsableOnThisDevice(terminal) -> null
    terminal.isKitchenTerminal == true -> UnusableReason.KITCHEN
    terminal.platformType != "capacitor" && terminal.platformType != "web" -> UnusableReason.DESKTOP
    // Reached only for non-kitchen capacitor or web terminals that are not usable; for example an
    // inactive web terminal with code "deleted" gives DELETED, while one with "license_expired"
    // gives INACTIVE.
    inactive == InactiveReason.DELETED -> UnusableReason.DELETED
    else -> UnusableReason.INACTIVE
}

/**
 * Sažetak razloga zbog kojih terminali nisu upotrebljivi, odvojen zarezima
 * i s velikim početnim slovom.
 */
internal fun foldedReasonsLine(
    terminals: List<Terminal>,
    reasonOf: (Terminal) -> InactiveReason? = ::terminalInactiveReason,
): String {
    // Pairs each unusable terminal's kind with its inactive reason, so usable terminals drop out
    // here; reasonOf is evaluated twice per unusable terminal.
    val reasons = terminals.mapNotNull { t -> unusableReason(t, reasonOf(t))?.let { it to reasonOf(t) } }
    val kinds = reasons.map { it.first }
    val desktop = kinds.count { it == UnusableReason.DESKTOP }
    val kitchen = kinds.count { it == UnusableReason.KITCHEN }
    val inactives = reasons.filter { it.first == UnusableReason.INACTIVE }.map { it.second }
    val expired = inactives.count { it == InactiveReason.LICENCE_EXPIRED }
    val notYet = inactives.count { it == InactiveReason.NOT_YET_ACTIVE }
    // INACTIVE terminals only ever carry an expired, not-yet-active or null reason, so this counts
    // the ones whose code was missing or unknown.
    val inactiveOther = inactives.size - expired - notYet
    // Counted by kind, so a deleted desktop or kitchen terminal is counted as desktop or kitchen,
    // not as deleted.
    val deleted = kinds.count { it == UnusableReason.DELETED }

    // Example: two desktop terminals, one expired and one with an unknown code give "Desktop
    // terminali, licenca istekla, neaktivan"; an all-usable list gives an empty string.
    val parts = listOfNotNull(
        when {
            // When both kinds are present the combined phrase drops the singular and plural
            // distinction.
            desktop > 0 && kitchen > 0 -> "Desktop i kuhinjski terminali"
            desktop > 0 -> if (desktop == 1) "Desktop terminal" else "Desktop terminali"
            kitchen > 0 -> if (kitchen == 1) "Kuhinjski terminal" else "Kuhinjski terminali"
            else -> null
        },
        if (expired != 0) if (expired == 1) "licenca istekla" else "istekle licence" else null,
        if (notYet != 0) if (notYet == 1) "još nije aktivan" else "još nisu aktivni" else null,
        if (inactiveOther != 0) if (inactiveOther == 1) "neaktivan" else "neaktivni" else null,
        if (deleted != 0) if (deleted == 1) "obrisan" else "obrisani" else null,
    )
    // Only the first character of the whole line is capitalised, so later parts stay lowercase.
    return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
}

/**
 * A terminal with several flags takes the first match in order main, fly, kitchen.
 */
internal fun terminalRole(terminal: Terminal): TerminalRole? = when {
    terminal.isMainTerminal == true -> TerminalRole.MAIN
    terminal.isFlyTerminal == true -> TerminalRole.FLY
    terminal.isKitchenTerminal == true -> TerminalRole.KITCHEN
    else -> null
}

/** "2026-06-04T..." → "4. 6. 2026." */
internal fun licenceDate(validUntil: String?): String? {
    // The first ten characters must hold a yyyy-MM-dd date; anything shorter gives null.
    if (validUntil == null || validUntil.length < 10) return null
    return try {
        LocalDate.parse(validUntil.substring(0, 10))
            .format(DateTimeFormatter.ofPattern("d. M. yyyy."))
            .replace(' ', '\u00A0') // datum se ne lomi na uskoj kartici
    } catch (_: Exception) {
        // An unparsable prefix such as "2026-13-01" yields null instead of throwing.
        null
    }
}

/** Detaljni red kartice terminala: stanje pa datum licence. */
internal fun terminalDetailLine(
    terminal: Terminal,
    inactive: InactiveReason? = terminalInactiveReason(terminal),
): String? {
    // DELETED and expired-licence cases return early, so they never get the "Licenca do" suffix
    // appended below.
    val state = when (unusableReason(terminal, inactive)) {
        UnusableReason.DELETED -> return "Obrisan"
        UnusableReason.KITCHEN -> "Kuhinjski ekran"
        UnusableReason.DESKTOP -> "Desktop terminal"
        UnusableReason.INACTIVE -> when (inactive) {
            // Falls back to the bare "Licenca istekla" when validUntil is missing or unparsable.
            InactiveReason.LICENCE_EXPIRED -> return licenceDate(terminal.validUntil)
                ?.let { "Licenca istekla $it" } ?: "Licenca istekla"
            InactiveReason.NOT_YET_ACTIVE -> "Još nije aktivan"
            else -> "Neaktivan"
        }
        // For usable terminals, fly takes precedence over the web note; otherwise only the licence
        // date, if any, is shown.
        null -> when {
            terminal.isFlyTerminal == true -> "Prodaje preko glavnog terminala"
            terminal.platformType == "web" -> "Web → postaje Android pri prijavi"
            else -> null
        }
    }
    // Returns null when neither a state nor a parsable date exists.
    return listOfNotNull(state, licenceDate(terminal.validUntil)?.let { "Licenca do $it" })
        .joinToString(" · ")
        .ifEmpty { null }
}

/**
 * Terminale grupiramo po skladištu s imenom. Kad se isto ime skladišta
 * pojavi više puta, oznaci se dodaje naziv poslovne jedinice.
 */
internal fun terminalSections(terminals: List<Terminal>): List<TerminalSection> {
    /**
     * Terminals whose warehouse is missing or has a blank name all share the null key.
     */
    val byWarehouse = terminals.groupBy { it.warehouse?.takeIf { w -> !w.name.isNullOrBlank() }?.id }
    /**
     * Each group's name is taken from its first terminal's warehouse and trimmed, then counted
     * across groups to find duplicate names.
     */
    val nameCounts = byWarehouse.keys.filterNotNull()
        .mapNotNull { byWarehouse.getValue(it).first().warehouse?.name?.trim() }
        .groupingBy { it }
        .eachCount()
    // Glavni terminal ide na vrh, ostali po fiskalnom kodu.
    val order = compareByDescending<Terminal> { it.isMainTerminal == true }
        .then(NameOrder.by { it.fiscalCode })

    /**
     * Builds a section label from a warehouse id; the null group has no warehouse name and gets no
     * label here.
     */
    fun labelOf(id: Int?): String? {
        if (id == null) return null
        val warehouse = byWarehouse.getValue(id).first().warehouse ?: return null
        val name = warehouse.name?.trim().orEmpty()
        val unit = warehouse.businessUnit?.name?.trim()?.takeIf { it.isNotEmpty() }
        val count = nameCounts[name]
        // Example: two warehouses both named "Glavno" in units A and B become "Glavno · A" and
        // "Glavno · B"; a duplicate name without a unit stays bare.
        return if (count != null && count > 1 && unit != null) "$name · $unit" else name
    }

    /**
     * Named sections are sorted by their final label through NameOrder.
     */
    val named = byWarehouse.keys.filterNotNull().sortedWith(NameOrder.by { id: Int -> labelOf(id) })
    /**
     * The unnamed group, if any, always comes last.
     */
    val ids = if (null in byWarehouse) named + null else named

    /**
     * The unnamed group is labelled "Ostalo" only when other sections exist; on its own it keeps a
     * null label.
     */
    return ids.map { id ->
        TerminalSection(
            label = labelOf(id) ?: if (ids.size > 1) "Ostalo" else null,
            terminals = byWarehouse.getValue(id).sortedWith(order),
        )
    }
}

/** Ime kompanije, a ako ga nema, naziv sheme. */
internal fun companyDisplayName(company: Company): String =
    company.name?.trim()?.takeIf { it.isNotEmpty() } ?: company.schemaName.orEmpty()

/** Više praznih redova zaredom svodi na jedan prijelom reda i obrezuje rubove. */
internal fun compactMessage(text: String): String = Regex("\\n\\s*\\n").replace(text, "\n").trim()

/**
 * Example: "1.4.0-staging" with flavor "staging" becomes "1.4.0 · staging"; blank or prod flavors
 * return the version unchanged.
 */
internal fun appVersionLabel(versionName: String, flavor: String): String {
    if (flavor.isBlank() || flavor == PROD_FLAVOR) return versionName

    // The suffix is removed only on an exact "-flavor" ending, otherwise the flavor is simply
    // appended.
    return versionName.removeSuffix("-$flavor") + " · $flavor"
}

/**
 * The three noun forms are passed to countMe, which picks one for n.
 */
internal fun companyCountLabel(n: Int): String = countMe(n, "kompanija", "kompanije", "kompanija")

/**
 * Inicijali za monogram iz imena kompanije: prva slova prvih dviju riječi,
 * ili prva dva znaka ako je riječ samo jedna. Prazno ime daje prazan niz.
 */
internal fun companyInitials(name: String): String {
    // Each word is stripped of everything except letters and digits, and words left empty are
    // dropped; for example "Novi (Grad) 7" gives "Novi", "Grad" and "7", hence "NG".
    val words = name.trim().split(Regex("\\s+")).map { w -> w.filter { it.isLetterOrDigit() } }
        .filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> ""
        // A single word shorter than two characters yields just its one character.
        words.size == 1 -> words[0].take(2)
        else -> "${words[0].first()}${words[1].first()}"
    }.uppercase()
}

/** Podnaslov kartice — PIB pa poslovne jedinice; null ako nema ničega. */
internal fun companySubtitle(company: Company): String? =
    listOfNotNull(
        company.taxNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { "PIB $it" },
        company.businessUnitNames?.trim()?.takeIf { it.isNotEmpty() },
    )
        .joinToString(" · ")
        .ifEmpty { null }

/**
 * ID-jevi kompanija koje se čitaju isto kao barem još jedna: isti naziv i
 * podnaslov, bez obzira na velika i mala slova.
 */
internal fun companiesReadingAlike(companies: List<Company>) =
    companies.groupBy { "${companyDisplayName(it).lowercase()}\u0000${companySubtitle(it).orEmpty().lowercase()}" }
        .values
        .filter { it.size > 1 }
        .flatten()
        .map { it.id }
        .toSet()

/** Red sa shemom kompanije, null ako shema nije zadana. */
internal fun companySchemaLine(company: Company): String? =
    company.schemaName?.trim()?.takeIf { it.isNotEmpty() }?.let { "Šema $it" }

/** Poruka kad nema internet veze. */
internal const val LOGIN_NO_NETWORK = "Nema internet veze — provjerite mrežu i pokušajte ponovo."

/**
 * Builds without a flavor or with this one show the plain version name in appVersionLabel.
 */
private const val PROD_FLAVOR = "prod"

internal const val LOGIN_WRONG_CREDENTIALS = "Pogrešan email ili lozinka."
internal const val LOGIN_SERVER_UNAVAILABLE = "Server trenutno nije dostupan. Pokušajte ponovo za nekoliko sekundi."
private const val LOGIN_REJECTED_FALLBACK = "Prijava nije uspjela. Provjerite podatke i pokušajte ponovo."
internal const val LOGIN_NOT_REACHED = "Prijava nije stigla do servera. Provjerite Wi-Fi ili mobilne podatke i pokušajte ponovo."
internal const val LOGIN_SECURE_CONNECTION_FAILED = "Sigurna veza nije uspostavljena. Provjerite Wi-Fi te datum i vrijeme na uređaju."

/**
 * Server texts that carry no real detail; compared exactly after trimming, so any other wording
 * passes through.
 */
private val GENERIC_SERVER_MESSAGES = setOf("Došlo je do greške. Pokušajte ponovo.")

/**
 * Example: 503 and 408 give UNAVAILABLE, while 401, 404 or any non-error status give REJECTED.
 */
internal fun classifyLoginFailure(httpStatus: Int?) = when {
    // A null status means no HTTP response was received at all.
    httpStatus == null -> LoginFailure.NO_ANSWER
    httpStatus >= 500 -> LoginFailure.UNAVAILABLE
    httpStatus == 408 -> LoginFailure.UNAVAILABLE
    else -> LoginFailure.REJECTED
}

/** Poruka kad odgovor servera nije stigao: posebna za SSL grešku, inače općenita. */
internal fun noAnswerMessage(errorType: NetworkErrorHandler.ErrorType?): String = when (errorType) {
    // Any other error type, including null, gets the general not-reached message.
    NetworkErrorHandler.ErrorType.SSL_ERROR -> LOGIN_SECURE_CONNECTION_FAILED
    else -> LOGIN_NOT_REACHED
}

/**
 * Poruka za neuspjelu prijavu. Poruka servera se koristi ako nije prazna ni
 * općenita; [errorType] se gleda samo kad odgovor nije stigao (vidi [noAnswerMessage]).
 */
internal fun loginFailureMessage(
    failure: LoginFailure,
    httpStatus: Int?,
    serverMessage: String?,
    errorType: NetworkErrorHandler.ErrorType? = null,
) = run {
    // Detail is null when the server message is missing, blank or one of the generic texts.
    val detail = serverMessage?.trim()?.takeIf { it.isNotEmpty() && it !in GENERIC_SERVER_MESSAGES }
    when (failure) {
        LoginFailure.REJECTED -> when (httpStatus) {
            // 401 always shows the credentials message, whatever the server sent.
            401 -> LOGIN_WRONG_CREDENTIALS
            else -> detail ?: LOGIN_REJECTED_FALLBACK
        }
        LoginFailure.UNAVAILABLE -> when {
            // Server detail is shown only for 5xx; a 408, or a 5xx without detail, shows the
            // generic unavailable text.
            httpStatus != null && httpStatus >= 500 && detail != null -> detail
            else -> LOGIN_SERVER_UNAVAILABLE
        }
        // Both the status and the server message are ignored here; only errorType chooses the
        // text.
        LoginFailure.NO_ANSWER -> noAnswerMessage(errorType)
    }
}
