package me.jalvavia.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Short order timestamps in Europe/Podgorica time: the clock time for the current
 * business day, with a prefix for older ones ("ju\u010de 22:10", "ned 17:45",
 * "17.07. 11:02", or "17.07.2023 11:02" for another year).
 */
object OrderStamp {
    private val WEEKDAYS_SHORT = listOf("pon", "uto", "sri", "\u010det", "pet", "sub", "ned")

    fun format(
        iso: String?,
        now: LocalDateTime = LocalDateTime.now(PosBusinessDay.ME_ZONE)
    ): String? {
        val then = toMeLocal(iso) ?: return null
        val clock = "%02d:%02d".format(Locale.ROOT, then.hour, then.minute)
        val day: LocalDate = PosBusinessDay.day(then)
        // Days are counted between business days, not calendar dates; zero or negative, as for
        // future stamps, shows the bare clock.
        val days = ChronoUnit.DAYS.between(day, PosBusinessDay.day(now))
        return if (days <= 0) clock else when {
            days == 1L -> "ju\u010de $clock"
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so the index matches the list
            // order.
            days < 7L -> "${WEEKDAYS_SHORT[day.dayOfWeek.value - 1]} $clock"
            // The year is compared on the raw timestamps, not on business days.
            then.year != now.year ->
                "%02d.%02d.%d %s".format(Locale.ROOT, then.dayOfMonth, then.monthValue, then.year, clock)
            else -> "%02d.%02d. %s".format(Locale.ROOT, then.dayOfMonth, then.monthValue, clock)
        }
    }

    private fun toMeLocal(iso: String?): LocalDateTime? {
        if (iso.isNullOrBlank()) return null
        // Tried as a UTC instant, then with an offset, then as local time cut to 19 characters,
        // which drops fractions. Null if all three fail.
        return runCatching { LocalDateTime.ofInstant(Instant.parse(iso), PosBusinessDay.ME_ZONE) }
            .recoverCatching { OffsetDateTime.parse(iso).atZoneSameInstant(PosBusinessDay.ME_ZONE).toLocalDateTime() }
            .recoverCatching {
                // No zone info at all is treated as Podgorica time.
                LocalDateTime.parse(iso.take(19))
            }
            .getOrNull()
    }
}
