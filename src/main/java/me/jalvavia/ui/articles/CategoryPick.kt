package me.jalvavia.ui.articles

/**
 * Category selection: all categories, none, or a single one by id.
 */
sealed interface CategoryPick {
    /**
     * All and None are separate choices; One carries a single id.
     */
    data object All : CategoryPick

    data object None : CategoryPick

    data class One(val id: Int) : CategoryPick
}
