package me.jalvavia.util

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Bu yardımcı, gün sınırını **05:00** olarak uygular: 00:00–04:59 arası,
 * önceki takvim gününde 05:00’te başlayan iş gününün parçasıdır.
 */
object PosBusinessDay {
    const val POS_DAY_ROLLOVER_HOUR = 5

    /** Montenegro saat dilimi. */
    val ME_ZONE: ZoneId = ZoneId.of("Europe/Podgorica")

    /** [now]’daki instant’tan POS iş günü anahtarı (yyyy-MM-dd). */
    @JvmStatic
    fun key(now: LocalDateTime = LocalDateTime.now(ME_ZONE)): String = day(now).toString()

    /** [at] anındaki iş gününü döner: `at.hour < 5` ise önceki takvim günü, değilse aynı takvim günü. */
    @JvmStatic
    fun day(at: LocalDateTime): LocalDate =
        if (at.hour < POS_DAY_ROLLOVER_HOUR) at.toLocalDate().minusDays(1)
        else at.toLocalDate()
}
