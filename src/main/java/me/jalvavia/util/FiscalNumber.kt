/*
 * Shortens fiscal invoice numbers to their middle two slash-separated fields. shortFiscalNumber
 * does this for any four-part value, and shortenFiscalNumbersIn does it for full-format matches
 * inside longer text.
 */
package me.jalvavia.util

private val FullFiscalNumber = Regex(
    """\b[A-Za-z]{2}\d{3}[A-Za-z]{2}\d{3}/(\d+)/(\d{4})/[A-Za-z]{2}\d{3}[A-Za-z]{2}\d{3}\b"""
)

/** `ab123cd456/12/2024/ef789gh012` -> `12/2024`; other values are unchanged. */
fun shortFiscalNumber(invoiceNumber: String?): String? {
    if (invoiceNumber == null) return null
    val parts = invoiceNumber.split('/')
    return if (parts.size == 4 && parts[1].isNotBlank() && parts[2].isNotBlank()) {
        "${parts[1]}/${parts[2]}"
    } else {
        invoiceNumber
    }
}

fun shortenFiscalNumbersIn(text: String): String =
    FullFiscalNumber.replace(text) { "${it.groupValues[1]}/${it.groupValues[2]}" }
