package me.jalvavia.util.printer

/**
 * The one place the message copy for a printer problem lives. Pure (no Android deps),
 * so every condition maps to exactly one sentence.
 *
 * For a sale or storno failure the wording always says the receipt is fiscalized and
 * still valid.
 */
object PrintNotices {

    // Shared nugget lines for the sale and storno notices.
    private const val KEPT =
        "Račun je fiskalizovan i sačuvan — odštampaće se sam kad štampač proradi."
    /**
     * Nugget for the three amber sale conditions; KEPT is used for NOT_RESPONDING.
     */
    private const val VALID =
        "Račun je fiskalizovan i važeći."
    /**
     * Amber storno counterpart of VALID; it adds that a closed storno waits in the list of
     * unprinted receipts.
     */
    private const val STORNO_VALID =
        "Storno je fiskalizovan i važeći. Ako zatvorite, čeka u listi neodštampanih računa."

    /**
     * The banner + nugget for a failed *sale* receipt print, per condition. [message] is
     * the driver's own error text (may be null), used only when there is no condition.
     */
    fun forSale(condition: PrinterCondition?, message: String?): PrintNoticeCopy = when (condition) {
        // Only the null branch reads [message]; a null or blank message, e.g. "  ", falls back to
        // the fixed sentence.
        null -> PrintNoticeCopy(
            title = "Štampanje nije uspjelo",
            body = message?.takeIf { it.isNotBlank() } ?: "Štampač nije odštampao račun.",
            nugget = "Račun je fiskalizovan i sačuvan — možete ga ponovo odštampati.",
            tone = PrintNoticeTone.RED,
        )
        PrinterCondition.PAPER_OUT -> PrintNoticeCopy(
            title = "Nema papira u štampaču",
            body = "Ubacite novu rolnu — račun će se odštampati sam čim štampač dobije papir.",
            nugget = VALID,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.COVER_OPEN -> PrintNoticeCopy(
            title = "Poklopac štampača je otvoren",
            body = "Zatvorite poklopac — račun će se odštampati sam.",
            nugget = VALID,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.OVERHEATED -> PrintNoticeCopy(
            title = "Štampač je pregrijan",
            body = "Sačekajte minut da se ohladi — račun će se odštampati sam.",
            nugget = VALID,
            tone = PrintNoticeTone.AMBER,
        )
        // Unlike the amber conditions this uses KEPT, telling the user the receipt prints by
        // itself once the printer works again.
        PrinterCondition.NOT_RESPONDING -> PrintNoticeCopy(
            title = "Štampač ne odgovara",
            body = "Isključite pa ponovo uključite uređaj (dugo držite dugme za napajanje). " +
                "Ako je nestalo papira, prvo ubacite rolnu.",
            nugget = KEPT,
            tone = PrintNoticeTone.RED,
        )
    }

    /**
     * The banner + nugget for a failed *storno* receipt. The queue sentence adds the
     * heads-up that the storno waits in the list of unprinted receipts.
     */
    fun forStorno(condition: PrinterCondition?, message: String?): PrintNoticeCopy = when (condition) {
        // Same fallback rule as forSale: a blank or null [message] gives the fixed storno
        // sentence.
        null -> PrintNoticeCopy(
            title = "Štampanje nije uspjelo",
            body = message?.takeIf { it.isNotBlank() } ?: "Štampač nije odštampao storno račun.",
            nugget = "Storno je fiskalizovan i sačuvan — možete ga ponovo odštampati.",
            tone = PrintNoticeTone.RED,
        )
        PrinterCondition.PAPER_OUT -> PrintNoticeCopy(
            title = "Nema papira u štampaču",
            body = "Ubacite novu rolnu — storno račun će se odštampati sam.",
            nugget = STORNO_VALID,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.COVER_OPEN -> PrintNoticeCopy(
            title = "Poklopac štampača je otvoren",
            body = "Zatvorite poklopac — storno račun će se odštampati sam.",
            nugget = STORNO_VALID,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.OVERHEATED -> PrintNoticeCopy(
            title = "Štampač je pregrijan",
            body = "Sačekajte minut da se ohladi — storno račun će se odštampati sam.",
            nugget = STORNO_VALID,
            tone = PrintNoticeTone.AMBER,
        )
        // Same sentence as KEPT with the storno as subject.
        PrinterCondition.NOT_RESPONDING -> PrintNoticeCopy(
            title = "Štampač ne odgovara",
            body = "Isključite pa ponovo uključite uređaj (dugo držite dugme za napajanje). " +
                "Ako je nestalo papira, prvo ubacite rolnu.",
            nugget = "Storno je fiskalizovan i sačuvan — odštampaće se sam kad štampač proradi.",
            tone = PrintNoticeTone.RED,
        )
    }

    /**
     * The line for a *manual* reprint failure. No nugget — just what happened, how to
     * fix it and the button to press again. [button] is the name of that button.
     */
    fun forManualPrint(
        condition: PrinterCondition?,
        message: String?,
        button: String,
    ): PrintNoticeCopy = when (condition) {
        // Manual copy never carries a nugget; only here can [message] replace the body, when it is
        // not blank.
        null -> PrintNoticeCopy(
            title = "Štampanje nije uspjelo",
            body = message?.takeIf { it.isNotBlank() } ?: "Štampač nije odštampao. Pokušajte ponovo.",
            nugget = null,
            tone = PrintNoticeTone.RED,
        )
        // Every branch but null inserts [button] verbatim between „ and “, so it should be the
        // button's visible label.
        PrinterCondition.PAPER_OUT -> PrintNoticeCopy(
            title = "Nema papira u štampaču",
            body = "Ubacite novu rolnu, pa ponovo pritisnite „$button“.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.COVER_OPEN -> PrintNoticeCopy(
            title = "Poklopac štampača je otvoren",
            body = "Zatvorite poklopac, pa ponovo pritisnite „$button“.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.OVERHEATED -> PrintNoticeCopy(
            title = "Štampač je pregrijan",
            body = "Sačekajte minut da se ohladi, pa ponovo pritisnite „$button“.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.NOT_RESPONDING -> PrintNoticeCopy(
            title = "Štampač ne odgovara",
            body = "Isključite i ponovo uključite uređaj (dugo držite dugme za napajanje), " +
                "pa pritisnite „$button“.",
            nugget = null,
            tone = PrintNoticeTone.RED,
        )
    }

    /**
     * The printer test: one plain-language remedy line.
     */
    fun testInstruction(condition: PrinterCondition): String = when (condition) {
        // No else branch: adding a PrinterCondition breaks compilation here and in the other
        // exhaustive mappers until it gets its own line.
        PrinterCondition.PAPER_OUT -> "Ubacite novu rolnu i pokrenite test ponovo."
        PrinterCondition.COVER_OPEN -> "Zatvorite poklopac i pokrenite test ponovo."
        PrinterCondition.OVERHEATED -> "Sačekajte da se ohladi i pokrenite test ponovo."
        PrinterCondition.NOT_RESPONDING ->
            "Isključite i ponovo uključite uređaj, pa pokrenite test ponovo."
    }

    /**
     * The short status-pill label, in upper case.
     */
    fun pillLabel(condition: PrinterCondition): String = when (condition) {
        // The upper case is written into the strings; nothing here converts it.
        PrinterCondition.PAPER_OUT -> "NEMA PAPIRA"
        PrinterCondition.COVER_OPEN -> "POKLOPAC OTVOREN"
        PrinterCondition.OVERHEATED -> "PREGRIJAN"
        PrinterCondition.NOT_RESPONDING -> "NE ODGOVARA"
    }

    /**
     * The banner for a *standing* condition while receipts wait in the queue.
     * [PrinterCondition.NOT_RESPONDING] is shown in red, the others in amber.
     */
    fun forQueue(condition: PrinterCondition): PrintNoticeCopy = when (condition) {
        PrinterCondition.PAPER_OUT -> PrintNoticeCopy(
            title = "Štampač javlja: nema papira",
            body = "Ubacite novu rolnu — računi će se odštampati sami.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.COVER_OPEN -> PrintNoticeCopy(
            title = "Štampač javlja: poklopac je otvoren",
            body = "Zatvorite poklopac — računi će se odštampati sami.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        PrinterCondition.OVERHEATED -> PrintNoticeCopy(
            title = "Štampač je pregrijan",
            body = "Sačekajte da se ohladi — računi će se odštampati sami.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        // The only red queue banner; its nugget stays null like every queue notice.
        PrinterCondition.NOT_RESPONDING -> PrintNoticeCopy(
            title = "Štampač ne odgovara",
            body = "Isključite pa ponovo uključite uređaj. Računi će se odštampati sami " +
                "kad štampač proradi.",
            nugget = null,
            tone = PrintNoticeTone.RED,
        )
    }

    /**
     * The observed wording: the copy asks to check that the receipt came out and to
     * reprint it if it did not. Every condition other than
     * [PrinterCondition.COVER_OPEN] gets the paper line.
     */
    fun forObservedPrint(condition: PrinterCondition): PrintNoticeCopy = when (condition) {
        PrinterCondition.COVER_OPEN -> PrintNoticeCopy(
            title = "Štampač javlja da je poklopac otvoren",
            body = "Provjerite da li je račun izašao. Ako nije, zatvorite poklopac i " +
                "odštampajte ga ponovo.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
        else -> PrintNoticeCopy(
            title = "Štampač javlja da nema papira",
            body = "Provjerite da li je račun izašao. Ako nije, ubacite rolnu i odštampajte " +
                "ga ponovo.",
            nugget = null,
            tone = PrintNoticeTone.AMBER,
        )
    }

    /**
     * The bare cause phrase for inline composition.
     */
    fun shortCause(condition: PrinterCondition): String = when (condition) {
        PrinterCondition.PAPER_OUT -> "nema papira"
        PrinterCondition.COVER_OPEN -> "poklopac otvoren"
        PrinterCondition.OVERHEATED -> "štampač pregrijan"
        PrinterCondition.NOT_RESPONDING -> "štampač ne odgovara"
    }

    /**
     * The Settings row-status tail that follows the printer's name.
     */
    fun settingsTail(condition: PrinterCondition): String = when (condition) {
        PrinterCondition.PAPER_OUT -> "javlja da nema papira"
        PrinterCondition.COVER_OPEN -> "javlja da je poklopac otvoren"
        PrinterCondition.OVERHEATED -> "javlja da je pregrijan"
        PrinterCondition.NOT_RESPONDING -> "ne odgovara"
    }

    /**
     * The lowercase reason phrase for a failed row, mapped from its raw last error.
     * Unknown or missing errors fall back to the generic phrase.
     */
    fun failedRowReason(lastError: String?): String {
        // A null error becomes empty, matches no marker and falls to the generic phrase.
        // lowercase() is locale-invariant, so matching does not change with the device locale.
        val raw = (lastError ?: "").lowercase()
        return when {
            // Checked first and only as a prefix, so an expired row reads as a deadline miss even
            // if the rest of its error names a cause.
            raw.startsWith("expired") -> "nije odštampan u roku od 24 h"
            // These markers win over the paper, cover and heat checks below, so an error holding
            // both a timeout and a paper word reports the printer as not responding.
            raw.contains("ne odgovara") || raw.contains("istek") ||
                raw.contains("sdk") || raw.contains("timeout") -> "štampač nije odgovarao"
            // Substring match on the stem, so "papir" and "papira" both hit.
            raw.contains("papir") -> "nije bilo papira"
            raw.contains("poklopac") -> "poklopac je bio otvoren"
            // "pregrij" matches "pregrijan" and its other inflected forms.
            raw.contains("pregrij") -> "štampač je bio pregrijan"
            else -> "štampanje nije uspjelo"
        }
    }
}
