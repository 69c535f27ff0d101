/*
 * Each sort option pairs a display label with a field name and an ASC or DESC order string.
 */
package me.jalvavia.ui.articles

enum class ArticleSort(
    val label: String,
    val sortBy: String,
    val order: String,
) {
    NAME_ASC("Naziv A–Ž", "name", "ASC"),
    NAME_DESC("Naziv Ž–A", "name", "DESC"),
    SKU("Šifra", "sku", "ASC"),
    NEWEST("Najnovije", "createdAt", "DESC"),
}
