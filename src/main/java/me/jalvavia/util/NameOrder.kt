/*
 * Orders strings naturally: each trimmed string is split into alternating digit and non-digit
 * runs, digit runs compare by numeric value and other runs with a Serbian Latin collator; by()
 * applies this to any type through a name selector.
 */
package me.jalvavia.util

import java.text.Collator
import java.util.Locale

/**
 * Natural ordering of article names — 100 comes after 20, not before it (Sr-Latn-ME collation
 * with numeric awareness).
 */
object NameOrder : Comparator<String> {
    private val locale: Locale = Locale.forLanguageTag("sr-Latn-ME")
    private val collator: Collator = Collator.getInstance(locale).apply { strength = Collator.SECONDARY }
    private val chunks = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val x = chunks.findAll(a.trim()).map { it.value }.toList()
        val y = chunks.findAll(b.trim()).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            val comparison = if (x[i][0].isDigit() && y[i][0].isDigit()) {
                compareNumbers(x[i], y[i])
            } else {
                // Collator is not thread-safe.
                synchronized(collator) { collator.compare(x[i], y[i]) }
            }
            if (comparison != 0) return comparison
        }
        // All shared runs are equal, so the string with fewer runs sorts first: "a1" precedes
        // "a1b".
        return x.size.compareTo(y.size)
    }

    private fun compareNumbers(first: String, second: String): Int {
        val a = first.trimStart('0')
        val b = second.trimStart('0')
        // Without leading zeros a longer run is a bigger number: "20" vs "100" compares lengths 2
        // and 3, and "007" equals "7".
        return if (a.length != b.length) a.length.compareTo(b.length) else a.compareTo(b)
    }

    /**
     * Null names compare as empty strings, which have no runs and so sort before any non-blank
     * name.
     */
    fun <T> by(name: (T) -> String?): Comparator<T> = Comparator { x, y ->
        compare(name(x).orEmpty(), name(y).orEmpty())
    }
}
