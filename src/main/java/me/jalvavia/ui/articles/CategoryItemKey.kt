/*
 * Maps a category to a string key made of "c" plus its id.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

internal object CategoryItemKey : (Category) -> Any {
    override fun invoke(category: Category): Any = "c${category.id}"
}
