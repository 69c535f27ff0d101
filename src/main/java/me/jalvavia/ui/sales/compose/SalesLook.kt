package me.jalvavia.ui.sales.compose

import me.jalvavia.data.local.SettingsManager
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

/**
 * Every Sales look-and-feel setting in one state object, so the POS and the preview ask one object
 * instead of re-deriving the same rules on each side ([groupsMode], [drawsLargeCategoryTiles]).
 */
data class SalesLook(
    // View mode & layout: the flag triple is carried directly; [mode] is derived from it.
    val tabletLayout: Boolean = false,
    val categoryTabsStyle: Boolean = false,
    val groupsFlat: Boolean = false,
    val portraitCartMode: Boolean = false,
    val portraitProductsViewMode: SettingsManager.PortraitCartProductsViewMode = SettingsManager.PortraitCartProductsViewMode.GRID,
    val portraitSelectionMode: SettingsManager.PortraitCartSelectionMode = SettingsManager.PortraitCartSelectionMode.SINGLE,
    // Product area / columns
    val productsViewMode: SettingsManager.ProductsViewMode = SettingsManager.ProductsViewMode.GRID,
    val gridColumns: Int = 3,
    val tabletGridColumns: Int = 4,
    val groupRows: Int = 0,
    val groupScale: Float = 1f,
    val panelRatio: SettingsManager.TabletPanelRatio = SettingsManager.TabletPanelRatio.RATIO_1_2,
    val showOnlyMainCategories: Boolean = false,
    // Category tiles
    val largeCategoryTiles: Boolean = false,
    val categoryTileFrame: CategoryTileFrame = CategoryTileFrame.NEUTRAL,
    val tileScheme: SettingsManager.TabletGridColorScheme = SettingsManager.TabletGridColorScheme.DEFAULT,
    val tileButtonScale: Float = 1f,
    val tileTextScale: Float = 1f,
    // Tile/item text & buttons
    val uppercaseNames: Boolean = false,
    val priceTextColor: Int = 0xFFE67E22.toInt(),
    val globalProductColor: SettingsManager.ProductItemColor = SettingsManager.ProductItemColor.DEFAULT,
    val categoryColors: Map<Int, SettingsManager.ProductItemColor> = emptyMap(),
    val borderStrength: Int = 2,
    val borderOpacity: Float = 0.5f,
    val uiScale: Float = 1f,
    val buttonColors: SettingsManager.ButtonColors = SettingsManager.ButtonColors(),
    val showLogoutButton: Boolean = false
) {
    /** The mode, derived from the flags — never stored. */
    val mode: SalesMode get() = salesModeOf(tabletLayout, categoryTabsStyle, groupsFlat, portraitCartMode)

    // ── Derived flags: the single place each "is this look active" rule is decided ──
    /** True in category-groups mode; on a phone the cart mode turns it off. */
    val groupsMode: Boolean get() = categoryTabsStyle && (tabletLayout || !portraitCartMode)
    /** Large category tiles are only ever drawn within groups mode, so the flag carries it. */
    val drawsLargeCategoryTiles: Boolean get() = largeCategoryTiles && groupsMode
    /** The resolved per-tile colour rule. */
    val tileColors: TileColors get() = TileColors(globalProductColor, categoryColors)
    /** The modes a given form factor can offer: a tablet offers every mode except CART_ALWAYS. */
    val availableModes: List<SalesMode>
        get() = if (tabletLayout) SalesMode.entries.filterNot { it == SalesMode.CART_ALWAYS }
                else SalesMode.entries

    /** This look with its flag triple rewritten to [mode]. A tablet keeps its cart flag; a phone's is cleared. */
    fun withMode(mode: SalesMode): SalesLook {
        // On a phone the cart flag must be cleared, or groupsMode stays false and a chosen GROUPS
        // look would not show. For example, a phone with portraitCartMode = true and
        // withMode(GROUPS) gets cart = false, so groupsMode becomes true. A tablet ignores the
        // cart flag in groupsMode, so keeping it costs nothing.
        val cart = tabletLayout && portraitCartMode
        // This when returns a value, so it must cover every SalesMode entry; a new entry will not
        // compile until it gets a branch here.
        return when (mode) {
            // Only the flag triple changes; columns, colours, scales and every other setting carry
            // over through copy.
            SalesMode.DROPDOWN -> copy(categoryTabsStyle = false, groupsFlat = false, portraitCartMode = cart)
            SalesMode.GROUPS -> copy(categoryTabsStyle = true, groupsFlat = false, portraitCartMode = cart)
            // GROUPS_FLAT differs from GROUPS only in groupsFlat; both need categoryTabsStyle for
            // groupsMode to hold.
            SalesMode.GROUPS_FLAT -> copy(categoryTabsStyle = true, groupsFlat = true, portraitCartMode = cart)
            // CART_ALWAYS leaves a tablet look unchanged; on a phone it only sets the cart flag.
            SalesMode.CART_ALWAYS -> if (tabletLayout) this else copy(portraitCartMode = true)
        }
    }
}
