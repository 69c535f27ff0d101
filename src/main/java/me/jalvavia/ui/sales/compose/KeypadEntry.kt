package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

/**
 * Editable keypad value — digits, ONE decimal separator, Backspace, Clear —
 * separator-insensitive. The buffer always stores '.' as the decimal
 * separator; the only comma↔dot conversion is `shown()` at the display edge.
 */
data class KeypadEntry(val text: String, val typed: Boolean = false) {

    fun press(key: String, limits: KeypadLimits): KeypadEntry {
        // An entry not yet typed is replaced by the first digit or separator rather than appended
        // to, so a prefilled "2.5" followed by "7" gives "7".
        val base = if (typed) text else ""
        // A locale-comma key is a decimal key — same branch, same send.
        val k = if (key == ",") "." else key
        return when (k) {
            "C" -> KeypadEntry("", typed = true)
            "⌫" -> KeypadEntry(text.dropLast(1), typed = true)
            "." -> {
                // A second separator, or any separator when decimals is 0, leaves the entry
                // unchanged.
                if (limits.decimals == 0 || base.contains('.')) return this
                KeypadEntry((base.ifEmpty { "0" }) + ".", typed = true)
            }
            else -> {
                // Leading zeros are stripped and one is restored before '.', so "0" then "0" stays
                // "0".
                val next = (base + k).trimStart('0').let { if (it.isEmpty() || it.startsWith('.')) "0$it" else it }
                // Reject (not truncate) input beyond the allowed decimals or the maximum.
                if (next.substringAfter('.', "").length > limits.decimals) return this
                if (BigDecimal(next) > limits.max) return this
                KeypadEntry(next, typed = true)
            }
        }
    }

    /** The keypad's one outbound conversion: canonical digits → comma decimal when [decimalComma]. */
    fun shown(decimalComma: Boolean): String {
        val value = text.ifEmpty { "0" }
        return if (decimalComma) commaDecimal(value) else value
    }
}
