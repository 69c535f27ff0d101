/*
 * Constant route keys for the article list, create, edit and categories destinations.
 */
package me.jalvavia.ui.articles

object ArticlesRoute {
    const val LIST = "articles_list"
    const val CREATE = "articles_create"
    const val EDIT = "articles_edit"
    const val CATEGORIES = "categories"
}
