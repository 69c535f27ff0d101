@file:JvmName("SupportStoreKt")

package me.jalvavia.ui.support

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The calendar day an instant fell on, in the given zone. */
fun localDay(atMillis: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(atMillis).atZone(zone).toLocalDate()

/** "Pitanje poslato u 09:12" — the clock the line carries for the rest of the day. */
fun supportSentClock(atMillis: Long, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(atMillis).atZone(zone))

/** The Settings row's every moving part, derived in one place. */
fun askLineLook(kind: SupportRecipientKind, sentAtClock: String?, offline: Boolean): AskLineLook = when {
    // When the kind is NONE, the row stays hidden even if a question was sent today.
    kind == SupportRecipientKind.NONE -> AskLineLook(AskLineMode.HIDDEN, title = "")
    // Once a question is sent, the sent line replaces the ask line, whether or not the device is
    // offline.
    sentAtClock != null -> AskLineLook(
        mode = AskLineMode.SENT,
        title = "Pitanje poslato u $sentAtClock",
        subtitle = "Odgovor stiže na email firme",
    )
    else -> {
        val title = if (kind == SupportRecipientKind.FALLBACK) "Pitajte podršku" else "Pitajte distributera"
        if (offline) AskLineLook(AskLineMode.ASK, title, suffix = "kad se veza vrati", muted = true)
        else AskLineLook(AskLineMode.ASK, title)
    }
}

/**
 * The row's text; the suffix is joined after a "·" with non-breaking spaces, so it wraps as one
 * piece.
 */
fun askLineText(look: AskLineLook): String {
    val suffix = look.suffix
    // The only breakable space left is the one before "·". For example, "Pitajte podršku · kad se
    // veza vrati" can wrap only before the dot.
    return if (suffix != null) "${look.title} ·\u00A0${suffix.replace(' ', '\u00A0')}"
    else look.title
}

/** The one-line receipt: who answers, and that the answer comes to the company's email. */
fun supportSentByline(question: SentSupportQuestion): String =
    "${supportCardName(SupportContact(question.kind, question.name, phone = null, replyTo = null))} " +
        "odgovara na email firme."
