package me.jalvavia.util

private val STO_PREFIX = Regex("", RegexOption.IGNORE_CASE)

/** Trims the label and adds the table prefix unless [STO_PREFIX] already matches it. */
fun stoLabel(label: String): String {
    val t = label.trim()
    return if (STO_PREFIX.containsMatchIn(t)) t else "" + t
}
