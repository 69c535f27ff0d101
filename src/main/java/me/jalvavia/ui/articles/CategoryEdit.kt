package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

/**
 * What the category sheet is editing: a new category, or an existing one.
 */
sealed interface CategoryEdit {
    data object New : CategoryEdit

    data class Existing(val category: Category) : CategoryEdit
}
