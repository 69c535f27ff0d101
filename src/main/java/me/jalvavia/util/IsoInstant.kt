/*
 * Tries an instant parser, then an offset parser, then a local parser that takes only the first 19
 * characters (yyyy-MM-ddTHH:mm:ss) in zone. Each parser's exception is swallowed by runCatching.
 */
package me.jalvavia.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/** Parse an ISO-8601 timestamp, tolerant of offset ("+02:00") and "Z" suffixes as well as
 *  naive local wall-clock values ("2026-07-03T14:00:00"). Returns null for blank or
 *  unparseable input. [zone] interprets values that carry no offset. */
internal fun parseIsoInstant(s: String?, zone: ZoneId): Instant? {
    if (s.isNullOrBlank()) return null
    // Strict instant ("…Z" / "…+HH:MM").
    runCatching { return Instant.parse(s) }
    // Offset-aware wall-clock.
    runCatching { return OffsetDateTime.parse(s).toInstant() }
    // Naive local date-time — interpret in zone.
    runCatching { return LocalDateTime.parse(s.take(19)).atZone(zone).toInstant() }
    // Reached only when all three parses throw, so callers get null rather than an exception.
    return null
}
