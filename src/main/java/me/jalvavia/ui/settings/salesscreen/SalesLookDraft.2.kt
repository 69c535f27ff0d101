package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.ui.sales.compose.SalesLook

/**
 * A per-field view of a draft [SalesLook]: a generic getter/setter keyed by [LookField], so
 * differently-typed knobs can be read and replaced through one call.
 */
internal infix fun SalesLook.get(field: LookField): Any? = when (field) {
    // Exhaustive over LookField with no else branch, so adding an enum entry fails to compile here
    // until it is mapped.
    LookField.TABLET_LAYOUT -> tabletLayout
    LookField.CATEGORY_TABS -> categoryTabsStyle
    LookField.GROUPS_FLAT -> groupsFlat
    LookField.PORTRAIT_CART -> portraitCartMode
    LookField.PRODUCTS_VIEW -> productsViewMode
    LookField.GRID_COLUMNS -> gridColumns
    LookField.TABLET_GRID_COLUMNS -> tabletGridColumns
    LookField.GROUP_ROWS -> groupRows
    LookField.GROUP_SCALE -> groupScale
    LookField.PANEL_RATIO -> panelRatio
    LookField.ONLY_MAIN_CATEGORIES -> showOnlyMainCategories
    LookField.LARGE_CATEGORY_TILES -> largeCategoryTiles
    LookField.CATEGORY_TILE_FRAME -> categoryTileFrame
    LookField.PORTRAIT_VIEW -> portraitProductsViewMode
    LookField.PORTRAIT_SELECTION -> portraitSelectionMode
    LookField.UI_SCALE -> uiScale
    LookField.TILE_SCHEME -> tileScheme
    LookField.UPPERCASE -> uppercaseNames
    LookField.PRICE_COLOR -> priceTextColor
    LookField.TILE_BUTTON_SCALE -> tileButtonScale
    LookField.TILE_TEXT_SCALE -> tileTextScale
    LookField.BORDER_STRENGTH -> borderStrength
    LookField.BORDER_OPACITY -> borderOpacity
    LookField.GLOBAL_COLOR -> globalProductColor
    LookField.CATEGORY_COLORS -> categoryColors
}

/**
 * Returns a new copy and leaves the receiver unchanged. The value must already have the exact type
 * that get returns for the same field. An Int passed for GROUP_SCALE, or null for any field, fails
 * the cast with an exception instead of being converted.
 */
internal infix fun SalesLook.with(field: LookField, value: Any?): SalesLook = when (field) {
    // Passing back what get returned for the same field produces a look equal to the receiver.
    LookField.TABLET_LAYOUT -> copy(tabletLayout = value as Boolean)
    LookField.CATEGORY_TABS -> copy(categoryTabsStyle = value as Boolean)
    LookField.GROUPS_FLAT -> copy(groupsFlat = value as Boolean)
    LookField.PORTRAIT_CART -> copy(portraitCartMode = value as Boolean)
    LookField.PRODUCTS_VIEW -> copy(productsViewMode = value as SettingsManager.ProductsViewMode)
    LookField.GRID_COLUMNS -> copy(gridColumns = value as Int)
    LookField.TABLET_GRID_COLUMNS -> copy(tabletGridColumns = value as Int)
    LookField.GROUP_ROWS -> copy(groupRows = value as Int)
    LookField.GROUP_SCALE -> copy(groupScale = value as Float)
    LookField.PANEL_RATIO -> copy(panelRatio = value as SettingsManager.TabletPanelRatio)
    LookField.ONLY_MAIN_CATEGORIES -> copy(showOnlyMainCategories = value as Boolean)
    LookField.LARGE_CATEGORY_TILES -> copy(largeCategoryTiles = value as Boolean)
    LookField.CATEGORY_TILE_FRAME -> copy(categoryTileFrame = value as CategoryTileFrame)
    LookField.PORTRAIT_VIEW -> copy(portraitProductsViewMode = value as SettingsManager.PortraitCartProductsViewMode)
    LookField.PORTRAIT_SELECTION -> copy(portraitSelectionMode = value as SettingsManager.PortraitCartSelectionMode)
    LookField.UI_SCALE -> copy(uiScale = value as Float)
    LookField.TILE_SCHEME -> copy(tileScheme = value as SettingsManager.TabletGridColorScheme)
    LookField.UPPERCASE -> copy(uppercaseNames = value as Boolean)
    LookField.PRICE_COLOR -> copy(priceTextColor = value as Int)
    LookField.TILE_BUTTON_SCALE -> copy(tileButtonScale = value as Float)
    LookField.TILE_TEXT_SCALE -> copy(tileTextScale = value as Float)
    LookField.BORDER_STRENGTH -> copy(borderStrength = value as Int)
    LookField.BORDER_OPACITY -> copy(borderOpacity = value as Float)
    LookField.GLOBAL_COLOR -> copy(globalProductColor = value as SettingsManager.ProductItemColor)
    // Erasure means this cast only checks that value is a Map. Keys or entries of the wrong type
    // pass here and fail later, where they are read.
    LookField.CATEGORY_COLORS -> @Suppress("UNCHECKED_CAST") copy(categoryColors = value as Map<Int, SettingsManager.ProductItemColor>)
}
