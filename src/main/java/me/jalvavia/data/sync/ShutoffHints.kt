package me.jalvavia.data.sync

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import me.jalvavia.data.model.cashdeposit.ShutoffHint

// Hour (Europe/Podgorica) of the daily morning run; from this hour on the next run is tomorrow's.
internal const val MORNING_RUN_HOUR = 5

// The shutoff calendar day is Europe/Podgorica local; the device may be anywhere.
private val PODGORICA: ZoneId = ZoneId.of("Europe/Podgorica")

/** `dd.MM.yyyy.` display format. */
private val DATE_DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy.")

/**
 * Bind condition for a cached hint: keep it only when it was stamped for a non-blank schema equal
 * to the current [schemaName], the current [terminalId] is a real (positive) slot, and the stored
 * terminal id matches it. A hint stored with id 0 therefore never binds.
 */
fun isShutoffHintForSession(
    keptForSchema: String?,
    keptForTerminalId: Int,
    schemaName: String?,
    terminalId: Int,
): Boolean =
    !keptForSchema.isNullOrBlank() &&
        keptForSchema == schemaName &&
        terminalId > 0 &&
        keptForTerminalId == terminalId

/**
 * Pick the cached hint from the check-written and hydration-written candidates by recency, with
 * hydration-only as the fallback. Hydration is excluded when offline mode is off. On equal stamps
 * CHECK wins.
 */
fun pickShutoffHint(
    offlineModeEnabled: Boolean,
    fromCheck: StampedShutoffHint?,
    fromHydration: StampedShutoffHint?,
): PickedShutoffHint? {
    // When offline mode is off, the hydration candidate is ignored even if it is newer.
    val hydration = fromHydration?.takeIf { offlineModeEnabled }
    val chosen: Pair<StampedShutoffHint, ShutoffHintSource>? = when {
        fromCheck == null -> hydration?.let { it to ShutoffHintSource.HYDRATION }
        // The comparison is strict, so equal stamps keep CHECK.
        hydration != null && fromCheck.atMillis < hydration.atMillis ->
            hydration to ShutoffHintSource.HYDRATION
        else -> fromCheck to ShutoffHintSource.CHECK
    }
    val pick = chosen ?: return null
    // If the chosen candidate has no hint, the result is null and the other candidate is not
    // tried.
    return PickedShutoffHint(pick.first.hint ?: return null, pick.second)
}

/**
 * The calendar day (Europe/Podgorica) of the next morning run: today before
 * [MORNING_RUN_HOUR], tomorrow from then on.
 */
fun nextMorningRunDay(now: ZonedDateTime): LocalDate {
    val podgorica = now.withZoneSameInstant(PODGORICA)
    val today = podgorica.toLocalDate()
    // From 05:00 exactly, the next run is tomorrow's.
    return if (podgorica.hour < MORNING_RUN_HOUR) today else today.plusDays(1)
}

/**
 * A debt hint whose day is older than yesterday (Europe/Podgorica) is stale; yesterday still counts.
 */
fun isStaleDebtDay(hintDay: LocalDate, now: ZonedDateTime): Boolean {
    val today = now.withZoneSameInstant(PODGORICA).toLocalDate()
    // If today is the 10th, a hint for the 9th is kept and one for the 8th is stale.
    return hintDay < today.minusDays(1)
}

/**
 * Build the kartica state from the chosen hint, or null when there is nothing to render (no
 * hint / unknown reason / unreadable date / stale debt / day already past).
 *
 * - daysLeft = whole days from today (Europe/Podgorica) to the effective day.
 * - Only DEBT cards carry the amount line and debt figure.
 */
fun shutoffCard(
    hint: PickedShutoffHint?,
    now: ZonedDateTime,
): ShutoffCard? {
    val stamped = hint ?: return null
    val h = stamped.hint ?: return null
    // Matching ignores case and surrounding whitespace, and any other reason yields no card.
    val reason = when (h.reason?.trim()?.uppercase()) {
        "DEBT" -> ShutoffReason.DEBT
        "LICENSE" -> ShutoffReason.LICENSE
        else -> return null
    }
    // Only the first ten characters, the yyyy-MM-dd part, are parsed, so a trailing time is
    // ignored. A parse failure drops the card instead of throwing.
    val parsed = h.date?.trim()?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        ?: return null

    // Debt only: drop stale days by the original day, then roll the day forward to the next
    // morning run. A LICENSE card keeps its own day.
    if (reason == ShutoffReason.DEBT && isStaleDebtDay(parsed, now)) return null
    // A DEBT day before the next morning run moves to that run's day. At 04:30 with yesterday's
    // day, the card shows today with daysLeft 0. At 05:00 it shows tomorrow with daysLeft 1.
    val effective =
        if (reason == ShutoffReason.DEBT) maxOf(parsed, nextMorningRunDay(now)) else parsed

    val today = now.withZoneSameInstant(PODGORICA).toLocalDate()
    val days = ChronoUnit.DAYS.between(today, effective).toInt()
    // Only a past LICENSE day can reach this, because a DEBT effective day is never before today.
    if (days < 0) return null

    // A value that is blank after trimming becomes null.
    val amount = if (reason == ShutoffReason.DEBT) h.amountLine?.trim()?.takeIf { it.isNotEmpty() } else null
    val debt = if (reason == ShutoffReason.DEBT) h.debtAmount?.trim()?.takeIf { it.isNotEmpty() } else null

    return ShutoffCard(
        reason = reason,
        daysLeft = days,
        dateDisplay = effective.format(DATE_DISPLAY),
        amountLine = amount,
        source = stamped.source,
        debtAmount = debt,
        movedToNextRun = effective != parsed,
    )
}

/** DEBT turns red from one day left, LICENSE only on its final day; amber otherwise. */
fun shutoffTone(reason: ShutoffReason, daysLeft: Int): ShutoffTone = when (reason) {
    ShutoffReason.DEBT -> if (daysLeft <= 1) ShutoffTone.RED else ShutoffTone.AMBER
    ShutoffReason.LICENSE -> if (daysLeft <= 0) ShutoffTone.RED else ShutoffTone.AMBER
}

fun shutoffTitle(reason: ShutoffReason, daysLeft: Int): ShutoffTitle = when (reason) {
    ShutoffReason.DEBT -> when {
        daysLeft <= 0 -> ShutoffTitle.DebtToday
        daysLeft == 1 -> ShutoffTitle.DebtTomorrow
        else -> ShutoffTitle.DebtInDays(daysLeft)
    }
    ShutoffReason.LICENSE -> if (daysLeft <= 0) ShutoffTitle.LicenseToday else ShutoffTitle.LicenseUntil
}

/**
 * Collapsed-line content: for DEBT the trimmed debt figure, else the amount line, else the
 * contact-distributor fallback; LICENSE always gets the fallback.
 */
fun shutoffCompactLine(
    reason: ShutoffReason,
    amountLine: String?,
    debtAmount: String? = null,
): ShutoffCompactLine = when {
    reason != ShutoffReason.DEBT -> ShutoffCompactLine.ContactDistributor
    // The debt figure wins over the amount line, and blank values count as absent.
    !debtAmount.isNullOrBlank() -> ShutoffCompactLine.DebtAmount(debtAmount.trim())
    !amountLine.isNullOrBlank() -> ShutoffCompactLine.Amount(amountLine)
    else -> ShutoffCompactLine.ContactDistributor
}

/** Range of the trimmed [amount] inside [text] for bolding; null when either is missing or not found. */
fun amountBoldRange(text: String?, amount: String?): IntRange? {
    if (text.isNullOrEmpty() || amount.isNullOrBlank()) return null
    val figure = amount.trim()
    // Only the first occurrence is bolded.
    val start = text.indexOf(figure)
    return if (start >= 0) start until start + figure.length else null
}

/** Plural for “dan”: singular when the number ends in 1 but not in 11, otherwise “dana”. */
fun dayWord(n: Int): DayWord {
    val mod10 = n % 10
    val mod100 = n % 100
    // For example, 1 and 21 give DAN, while 11, 111, 2 and 12 give DANA.
    return if (mod10 == 1 && mod100 != 11) DayWord.DAN else DayWord.DANA
}
