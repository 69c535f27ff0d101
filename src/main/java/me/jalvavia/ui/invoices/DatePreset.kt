package me.jalvavia.ui.invoices

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * A date-range preset — a pure function of the current calendar date, so the range it picks is
 * testable without a device clock. Weeks start on Monday
 * (`TemporalAdjusters.previousOrSame(MONDAY)`).
 */
internal enum class DatePreset(val label: String) {
    /** A single-day range: today. */
    TODAY("Danas"),

    /** A single-day range: yesterday. */
    YESTERDAY("Juče"),

    /** Week-to-date: this week's Monday through today. */
    THIS_WEEK("Ova sedmica"),

    /** First day of the month through today. */
    THIS_MONTH("Trenutni mjesec"),
    /**
     * This semicolon ends the entry list so the member function can follow.
     */
    ;

    /** The `[first, last]` calendar-day range this preset stands for (both ends inclusive), as of [today]. */
    fun range(today: LocalDate): Pair<LocalDate, LocalDate> = when (this) {
        TODAY -> today to today
        // minusDays rolls across month and year ends, so on a month's first day this is the
        // previous month's last day.
        YESTERDAY -> today.minusDays(1) to today.minusDays(1)
        // On a Monday this is just today; on a Sunday it spans seven days.
        THIS_WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to today
        // On the first of the month this collapses to today alone.
        THIS_MONTH -> today.withDayOfMonth(1) to today
    }
}
