package me.jalvavia.util

/**
 * Formats stored phone digits for display only.
 *
 * **Montenegro:** `+382 67 123 4567` (2+3+4 after the prefix) and `030 123 456` (2+3+3).
 * Returns [raw] unchanged when the format does not apply.
 */
fun formatPhoneForDisplay(raw: String): String {
    // Keeps '+' so the prefix can be matched; a '+' anywhere else later fails the all-digits check
    // and returns raw.
    val digits = raw.filter { it.isDigit() || it == '+' }
    val (prefix, local) = when {
        digits.startsWith("+382") -> "+382 " to digits.removePrefix("+382")
        digits.startsWith("00382") -> "+382 " to digits.removePrefix("00382")
        // "00" numbers other than 00382 are foreign and stay unformatted.
        digits.startsWith("0") && !digits.startsWith("00") -> "0" to digits.removePrefix("0")
        else -> return raw
    }
    if (local.length !in 8..9) return raw
    if (!local.all { it.isDigit() }) return raw
    // After the two-digit area code: 7 digits become 3+4, otherwise groups of 3
    val rest = local.drop(2)
    // "+382671234567": rest "1234567" becomes "+382 67 123 4567"; 8-digit locals split 3+3.
    val grouped = if (rest.length == 7) {
        listOf(rest.take(3), rest.drop(3))
    } else {
        rest.chunked(3)
    }.joinToString(" ")
    return prefix + local.take(2) + " " + grouped
}
