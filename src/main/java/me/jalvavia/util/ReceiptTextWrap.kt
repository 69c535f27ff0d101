/*
 * Wraps receipt text into lines no wider than maxWidth, as judged by the caller's measure
 * function. It keeps hard line breaks, fills each line greedily with words, and splits any word
 * that is too wide on its own. Every output line after the first gets the continuation indent.
 */
package me.jalvavia.util

/** Word-aware line wrapping for receipts. */
object ReceiptTextWrap {

    /**
     * @param measure width of a single-line string
     */
    fun wrap(
        text: String,
        maxWidth: Float,
        continuationIndent: String = "",
        measure: (String) -> Float,
    ): List<String> {
        val hardLines = text.replace("\r\n", "\n").split('\n')
        val result = mutableListOf<String>()
        for (raw in hardLines) {
            val words = raw.split(' ').filter { it.isNotEmpty() }
            // A blank or spaces-only source line gives one empty output line with no indent.
            if (words.isEmpty()) {
                result.add("")
                continue
            }
            var cur = ""
            for (word in words) {
                val candidate = when {
                    cur.isEmpty() -> word
                    else -> "$cur $word"
                }
                // The indent is measured along with the words, so later lines have less room than
                // the first.
                if (measure(indent(result, continuationIndent) + candidate) <= maxWidth) {
                    cur = candidate
                } else {
                    if (cur.isNotEmpty()) {
                        result.add(indent(result, continuationIndent) + cur)
                    }
                    cur = word
                    // Break a word that is too long on its own into pieces that fit.
                    while (cur.length > 1 && measure(indent(result, continuationIndent) + cur) > maxWidth) {
                        var cutAt = cur.length - 1
                        // Example: if only three characters of "ABCDEFG" fit, cutAt drops from 6
                        // to 3, so "ABC" is emitted and "DEFG" is kept.
                        while (cutAt > 1 && measure(indent(result, continuationIndent) + cur.substring(0, cutAt)) > maxWidth) {
                            cutAt--
                        }
                        result.add(indent(result, continuationIndent) + cur.substring(0, cutAt))
                        cur = cur.substring(cutAt)
                    }
                }
            }
            result.add(indent(result, continuationIndent) + cur)
        }
        return result
    }

    /**
     * Only the first output line gets no indent, because any earlier line, even a blank one, makes
     * the result non-empty.
     */
    private fun indent(result: List<String>, ind: String): String =
        if (result.isEmpty()) "" else ind

    /** True when label, gap and value fit on one row. */
    fun labelValueFits(
        labelWidth: Float,
        gap: Float,
        valueWidth: Float,
        available: Float,
    ): Boolean = labelWidth + gap + valueWidth <= available
}
