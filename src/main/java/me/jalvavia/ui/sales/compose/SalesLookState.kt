/*
 * Gathers every Sales look setting from SettingsManager into one SalesLook for the composables
 * that draw or preview the screen. Each setting flow is collected as Compose state, so a change in
 * any of them recomposes the caller and builds a fresh SalesLook. The category colour map is read
 * again only when its version counter or the schema changes. Rules that depend on several
 * settings, such as the mode, are left to SalesLook itself.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import me.jalvavia.data.local.SettingsManager

/**
 * Skuplja sva podešavanja izgleda ekrana prodaje u jedan [SalesLook];
 * boje kategorija se ponovo čitaju kad se promijeni verzija boja ili šema.
 */
@Composable
fun rememberSalesLook(sm: SettingsManager): SalesLook {
    // Each collectAsState subscribes for as long as this call stays in the composition and starts
    // from the flow's current value. Several local names differ from the SalesLook parameters they
    // feed.
    val tabletLayout by sm.tabletLayout.collectAsState()
    val categoryTabsStyle by sm.categoryTabsStyle.collectAsState()
    val groupsFlatCategories by sm.groupsFlatCategories.collectAsState()
    val portraitCartMode by sm.portraitCartMode.collectAsState()
    val portraitCartView by sm.portraitCartProductsViewMode.collectAsState()
    val portraitCartSelectionMode by sm.portraitCartSelectionMode.collectAsState()
    val productsViewMode by sm.productsViewMode.collectAsState()
    val gridColumns by sm.gridColumns.collectAsState()
    val tabGridColumns by sm.tabletGridColumns.collectAsState()
    val tabCategoryRows by sm.tabletCategoryRows.collectAsState()
    val tabCategoryScale by sm.tabletCategoryScale.collectAsState()
    val tabPanelRatio by sm.tabletPanelRatio.collectAsState()
    val showMainOnly by sm.showOnlyMainCategories.collectAsState()
    val largeCategoryTiles by sm.groupsLargeCategoryTiles.collectAsState()
    val groupsCategoryTileFrame by sm.groupsCategoryTileFrame.collectAsState()
    val tabletGridColorScheme by sm.tabletGridColorScheme.collectAsState()
    val tabletGridButtonScale by sm.tabletGridButtonScale.collectAsState()
    val tabletGridTextScale by sm.tabletGridTextScale.collectAsState()
    val tabletGridUppercaseProductNames by sm.tabletGridUppercaseNames.collectAsState()
    val productPriceTextColor by sm.productPriceTextColor.collectAsState()
    val globalProductColor by sm.globalProductColor.collectAsState()
    // Used only as a remember key below and never passed to SalesLook. Bumping this counter is
    // what forces the colour map to be read again, since the map itself is not observed.
    val categoryColorsVersion by sm.categoryColorsVersion.collectAsState()
    val borderStrength by sm.borderStrength.collectAsState()
    val borderTintOpacity by sm.borderOpacity.collectAsState()
    val uiScale by sm.uiScale.collectAsState()
    val buttonColors by sm.buttonColors.collectAsState()
    val showLogoutOnSalesScreen by sm.showLogoutOnSalesScreen.collectAsState()

    // Called on every recomposition, and its result keys the colour map, so a different schema
    // string rebuilds the map.
    val schema: String = sm.schemaProvider()
    // Keyed on both version and schema. For example, a version change from 3 to 4 with the same
    // schema runs categoryColors again, while recompositions caused by other settings reuse the
    // previous map.
    val categoryColors = remember(categoryColorsVersion, schema) {
        sm.categoryColors(schema)
    }

    // Some fields are renamed here: tabletGridColorScheme feeds tileScheme and the tablet category
    // rows and scale feed groupRows and groupScale.
    return SalesLook(
        tabletLayout = tabletLayout,
        categoryTabsStyle = categoryTabsStyle,
        groupsFlat = groupsFlatCategories,
        portraitCartMode = portraitCartMode,
        portraitProductsViewMode = portraitCartView,
        portraitSelectionMode = portraitCartSelectionMode,
        productsViewMode = productsViewMode,
        gridColumns = gridColumns,
        tabletGridColumns = tabGridColumns,
        groupRows = tabCategoryRows,
        groupScale = tabCategoryScale,
        panelRatio = tabPanelRatio,
        showOnlyMainCategories = showMainOnly,
        largeCategoryTiles = largeCategoryTiles,
        categoryTileFrame = CategoryTileFrame.of(groupsCategoryTileFrame),
        tileScheme = tabletGridColorScheme,
        tileButtonScale = tabletGridButtonScale,
        tileTextScale = tabletGridTextScale,
        uppercaseNames = tabletGridUppercaseProductNames,
        priceTextColor = productPriceTextColor,
        globalProductColor = globalProductColor,
        categoryColors = categoryColors,
        borderStrength = borderStrength,
        borderOpacity = borderTintOpacity,
        uiScale = uiScale,
        buttonColors = buttonColors,
        showLogoutButton = showLogoutOnSalesScreen,
    )
}
