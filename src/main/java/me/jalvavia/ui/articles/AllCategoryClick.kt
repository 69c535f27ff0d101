package me.jalvavia.ui.articles

internal class AllCategoryClick(
    private val onCategory: (CategoryPick) -> Unit,
) : () -> Unit {
    /**
     * Reports the "all categories" pick, whatever was picked before.
     */
    override fun invoke() {
        onCategory(CategoryPick.All)
    }
}
