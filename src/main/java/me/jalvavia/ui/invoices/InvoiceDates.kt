package me.jalvavia.ui.invoices

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.parseIsoInstant

/** The on-screen document date format: `dd.MM.yyyy.`. */
val DOC_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy.")

/** The same `dd.MM.yyyy.` date followed by the time of day. */
private val DOC_MOMENT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. · HH:mm")

/**
 * The app's zone (SettingsManager.appZoneId), used for wall-clock reads of API instants
 * instead of the device zone.
 */
private fun appZone(): ZoneId = JalvaViaApplication.getInstance().settingsManager.getAppZoneId()

/** Formats a LocalDate as `dd.MM.yyyy.`. */
fun formatDocDate(date: LocalDate): String = date.format(DOC_DATE)

/**
 * A full instant → `dd.MM.yyyy. · HH:mm`, read in [zone]. Null or unparsable → "—".
 */
fun formatDocMoment(s: String?, zone: ZoneId): String =
    parseIsoInstant(s, zone)?.atZone(zone)?.format(DOC_MOMENT) ?: "—"

/**
 * An instant → `dd.MM.yyyy.` only, the day read in [zone]. Null or unparsable → "—".
 */
fun formatDocDay(s: String?, zone: ZoneId): String =
    parseIsoInstant(s, zone)?.atZone(zone)?.toLocalDate()?.let(::formatDocDate) ?: "—"

/**
 * An issue instant → `dd.MM.yyyy. · HH:mm`, read in the app's zone rather than the device zone.
 */
fun formatIssued(iso: String?): String = formatDocMoment(iso, appZone())

/**
 * Format a plain-date string (its first 10 characters parsed as a LocalDate) via [formatDocDate];
 * falls back to the raw value when it cannot be parsed.
 */
fun formatPlainDate(value: String): String =
    runCatching { formatDocDate(LocalDate.parse(value.take(10))) }
        .getOrDefault(value)

/**
 * "yyyy-MM" → "MM/yyyy". Falls back to the raw value when it cannot be parsed.
 */
fun formatTaxPeriod(value: String): String =
    runCatching {
        // YearMonth.parse accepts only the ISO year-month form such as "2024-03" (shown as
        // "03/2024"); a value with a day part or surrounding spaces throws, and the raw value is
        // then returned unchanged.
        java.time.YearMonth.parse(value).format(java.time.format.DateTimeFormatter.ofPattern("MM/yyyy"))
    }.getOrDefault(value)
