package me.jalvavia.ui.reports

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

import me.jalvavia.util.PosBusinessDay

/**
 * A date+time window for filtering stored timestamps.
 *
 * Bounds are minute-granular instants in [PosBusinessDay.ME_ZONE]; an entry is
 * inside when `from <= instant < until`.
 */
internal class ReportTimeWindow(
    startDate: LocalDate,
    startTime: LocalTime,
    endDate: LocalDate,
    endTime: LocalTime,
) {
    /**
     * Seconds are dropped, so a start of 09:15:42 becomes 09:15:00 and an entry at 09:15:10
     * counts.
     */
    private val from: Instant = startDate.atTime(startTime.truncatedTo(ChronoUnit.MINUTES))
        .atZone(PosBusinessDay.ME_ZONE).toInstant()

    // +1 minute so the named end minute is included in the exclusive bound.
    private val until: Instant = endDate.atTime(endTime.truncatedTo(ChronoUnit.MINUTES))
        .plusMinutes(1).atZone(PosBusinessDay.ME_ZONE).toInstant()

    /**
     * Null when [storedTimestamp] does not parse as an offset instant, rather
     * than throwing.
     */
    fun contains(storedTimestamp: String): Boolean? {
        val instant = try {
            // A timestamp without an offset fails to parse and gives null.
            OffsetDateTime.parse(storedTimestamp).toInstant()
        } catch (_: DateTimeParseException) {
            return null
        }
        // An end of 17:30 gives an exclusive bound of 17:31, so 17:30:59 is inside and 17:31:00 is
        // not.
        return !instant.isBefore(from) && instant.isBefore(until)
    }
}
