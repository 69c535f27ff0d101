package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

/**
 * Maps a category to its name, as a reusable function object.
 */
internal object CategoryNameSelector : (Category) -> String {
    override fun invoke(category: Category): String = category.name
}
