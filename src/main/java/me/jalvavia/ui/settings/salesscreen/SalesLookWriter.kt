/*
 * Persists the chosen appearance settings of a sales-screen draft, then logs one summary line.
 * Each listed field maps to exactly one setter that reads the matching property of the draft, so
 * writes happen in the collection's order. Category colours also need a schema key from
 * schemaProvider at save time.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.util.log.FileLogger

/**
 * Writes the draft values of the given [fields] from [look] into [SettingsManager]; fields not
 * listed are left untouched.
 */
internal fun SettingsManager.saveLook(fields: Collection<LookField>, look: SalesLook) {
    // A duplicated field is written again with the same value. An empty collection writes nothing
    // but still logs a summary with zero changes and an empty key list.
    fields.forEach { field ->
        when (field) {
            LookField.TABLET_LAYOUT       -> setTabletLayout(look.tabletLayout)
            LookField.CATEGORY_TABS       -> setCategoryTabsStyle(look.categoryTabsStyle)
            LookField.GROUPS_FLAT         -> setGroupsFlatCategories(look.groupsFlat)
            LookField.PORTRAIT_CART       -> setPortraitCartMode(look.portraitCartMode)
            LookField.PRODUCTS_VIEW       -> setProductsViewMode(look.productsViewMode)
            LookField.GRID_COLUMNS        -> setGridColumns(look.gridColumns)
            LookField.TABLET_GRID_COLUMNS -> setTabletGridColumns(look.tabletGridColumns)
            LookField.GROUP_ROWS          -> setTabletCategoryRows(look.groupRows)
            LookField.GROUP_SCALE         -> setTabletCategoryScale(look.groupScale)
            LookField.PANEL_RATIO         -> setTabletPanelRatio(look.panelRatio)
            LookField.ONLY_MAIN_CATEGORIES -> setShowOnlyMainCategories(look.showOnlyMainCategories)
            LookField.LARGE_CATEGORY_TILES -> setGroupsLargeCategoryTiles(look.largeCategoryTiles)
            // The frame is written through its key property rather than as the frame value itself.
            LookField.CATEGORY_TILE_FRAME  -> setGroupsCategoryTileFrame(look.categoryTileFrame.key)
            LookField.PORTRAIT_VIEW       -> setPortraitCartProductsViewMode(look.portraitProductsViewMode)
            LookField.PORTRAIT_SELECTION  -> setPortraitCartSelectionMode(look.portraitSelectionMode)
            LookField.UI_SCALE            -> setUiScale(look.uiScale)
            LookField.TILE_SCHEME         -> setTabletGridColorScheme(look.tileScheme)
            LookField.UPPERCASE           -> setTabletGridUppercaseNames(look.uppercaseNames)
            LookField.PRICE_COLOR         -> setProductPriceTextColor(look.priceTextColor)
            LookField.TILE_BUTTON_SCALE   -> setTabletGridButtonScale(look.tileButtonScale)
            LookField.TILE_TEXT_SCALE     -> setTabletGridTextScale(look.tileTextScale)
            LookField.BORDER_STRENGTH     -> setBorderStrength(look.borderStrength)
            LookField.BORDER_OPACITY      -> setBorderOpacity(look.borderOpacity)
            LookField.GLOBAL_COLOR        -> setGlobalProductColor(look.globalProductColor)
            // Per-category colours are stored under the current schema's key; skipped when there is none.
            LookField.CATEGORY_COLORS     -> {
                // The provider is queried when this entry is reached, so the key reflects the
                // moment of saving.
                val layout = schemaProvider()
                // A null, empty or whitespace-only key takes the warning branch, and the colours
                // are dropped without any error reaching the caller.
                if (!layout.isNullOrBlank()) setCategoryColors(layout, look.categoryColors)
                else FileLogger.w("SalesScreenEditor", "[editor] category colours not saved — nobody is logged in, so the company is unknown")
            }
        }
    }
    // One summary line: what changed and the resulting mode and layout.
    val changed = fields.map { it.label }.distinct().size
    // The count uses distinct labels, while keys lists every field name with the default ", "
    // separator. For example, fields labelled A, A, B report 2 changes but three names.
    val keys = fields.joinToString { it.name }
    // Mode and layout come from the draft look, not from reading the settings back.
    FileLogger.i("SalesScreenEditor", "[editor] saved $changed change(s): $keys — mode now ${look.mode}, ${if (look.tabletLayout) "tablet" else "phone"} layout")
}
