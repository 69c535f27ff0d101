package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.article.Category

fun salesModeOf(
    tabletLayout: Boolean,
    categoryTabsStyle: Boolean,
    groupsFlat: Boolean,
    portraitCartMode: Boolean,
): SalesMode = when {
    // Portrait cart mode applies only without the tablet layout. A tablet with portraitCartMode on
    // falls through to the checks below.
    !tabletLayout && portraitCartMode -> SalesMode.CART_ALWAYS
    // groupsFlat has effect only together with categoryTabsStyle.
    categoryTabsStyle && groupsFlat -> SalesMode.GROUPS_FLAT
    categoryTabsStyle -> SalesMode.GROUPS
    else -> SalesMode.DROPDOWN
}

/** Po displayOrder (kategorije bez njega idu na kraj), zatim po nazivu bez obzira na velika slova. */
val catalogCategoryOrder: Comparator<Category> =
    compareBy<Category> { it.displayOrder ?: Int.MAX_VALUE }.thenBy { it.name.lowercase() }
