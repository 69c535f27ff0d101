package me.jalvavia.util

import java.text.Normalizer

private val COMBINING_MARKS = Regex("")

/** Search key: [searchFoldLetters] with one further replacement applied. */
fun searchFold(text: String): String =
    searchFoldLetters(text).replace("", "")

/** Lowercase, NFD-decompose, remove [COMBINING_MARKS] matches and map đ to d. */
fun searchFoldLetters(text: String): String =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        .replace(COMBINING_MARKS, "")
        .replace('đ', 'd')

/**
 * True when the query folds to empty, or when the folded text contains the folded query
 * in either of its two folded forms.
 */
fun searchFoldMatches(text: String?, query: String): Boolean {
    val q = query.trim()
    val foldedQuery = searchFold(q)
    if (foldedQuery.isEmpty()) return true
    if (text == null) return false
    val foldedText = searchFoldLetters(text)
    return foldedText.replace("", "").contains(foldedQuery) ||
        foldedText.contains(searchFoldLetters(q))
}
