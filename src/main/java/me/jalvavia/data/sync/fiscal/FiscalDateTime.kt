/*
 * Produces the timestamps, fiscal date, invoice number and QR verification link for fiscalization,
 * all computed in the Podgorica time zone rather than the device's. The offset timestamp, the
 * plain date and the invoice year all read the same zone. generateQrUrl only joins values that are
 * already formatted. No mutable state is held, so call order does not matter.
 */
package me.jalvavia.data.sync.fiscal

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Standard dateTimeCreated format: `YYYY-MM-DDTHH:mm:ss+HH:mm`.
 * MUST NOT use `Instant.toString()` since that always outputs Z
 */
object FiscalDateTime {

    /**
     * Shared zone for every conversion here, so year, date and offset agree whatever the device
     * zone is.
     */
    private val ME_TZ = TimeZone.getTimeZone("Europe/Podgorica")

    fun formatWithOffset(date: Date = Date()): String {
        val cal = Calendar.getInstance(ME_TZ).apply { time = date }
        val year   = cal.get(Calendar.YEAR)
        val month  = "%02d".format(cal.get(Calendar.MONTH) + 1)
        val day    = "%02d".format(cal.get(Calendar.DAY_OF_MONTH))
        val hour   = "%02d".format(cal.get(Calendar.HOUR_OF_DAY))
        val minute = "%02d".format(cal.get(Calendar.MINUTE))
        val second = "%02d".format(cal.get(Calendar.SECOND))
        // Offset in minutes from GMT, including DST
        val offsetMin = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60_000
        val offsetSign = if (offsetMin >= 0) "+" else "-"
        // Summer example: ZONE_OFFSET 3,600,000 ms plus DST_OFFSET 3,600,000 ms gives 120 minutes,
        // so oh is "02", om is "00" and the suffix is "+02:00".
        val oh = "%02d".format(kotlin.math.abs(offsetMin) / 60)
        val om = "%02d".format(kotlin.math.abs(offsetMin) % 60)
        return "$year-$month-${day}T$hour:$minute:$second$offsetSign$oh:$om"
    }
    /** Fiscal date (YYYY-MM-DD) in Podgorica timezone. */
    fun getFiscalDate(date: Date = Date()): String {
        // SimpleDateFormat holds mutable state, so a new one is created on each call instead of
        // being shared.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = ME_TZ
        return sdf.format(date)
    }
    /**
     * Builds the invoice number: `<businessUnitCode>/<ordinal>/<year>/<tcrCode>`.
     */
    fun buildInvoiceNumber(
        businessUnitCode: String,
        ordinal: Int,
        tcrCode: String,
        date: Date = Date(),
    ): String {
        // The year is taken in the Podgorica zone, so an instant at 23:30 UTC on the year's last
        // day already counts toward the next year.
        val year = Calendar.getInstance(ME_TZ).apply { time = date }.get(Calendar.YEAR)
        return "$businessUnitCode/$ordinal/$year/$tcrCode"
    }
    /**
     * Builds the Public Revenue Administration verification URL encoded in the QR code.
     */
    fun generateQrUrl(
        isTestMode: Boolean,
        ikof: String,
        companyPib: String,
        issueDatetime: String,
        ordinal: Int,
        businessUnitCode: String,
        tcrCode: String,
        softCode: String,
        totalPrice: String,
    ): String {
        val host = if (isTestMode) "https://efitest.tax.gov.me" else "https://mapr.tax.gov.me"

        val params = mapOf(
            "iic" to ikof,
            "tin" to companyPib,
            "crtd" to issueDatetime,
            "ord" to ordinal.toString(),
            "bu" to businessUnitCode,
            "cr" to tcrCode,
            "sw" to softCode,
            "prc" to totalPrice,
        )

        // mapOf keeps insertion order, so parameters appear as listed; only values are
        // URL-encoded, not keys.
        val query = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }

        return "$host/ic/#/verify?$query"
    }
}
