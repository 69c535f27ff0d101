package me.jalvavia.ui.sales.compose

import me.jalvavia.data.local.SettingsManager

/**
 * Resolves the POS product-tile / group accent colours from settings:
 * a per-category override first, then a global colour, then the theme default
 * (null = no custom accent).
 */
data class TileColors(
    val global: SettingsManager.ProductItemColor = SettingsManager.ProductItemColor.DEFAULT,
    val byCategory: Map<Int, SettingsManager.ProductItemColor> = emptyMap(),
) {
    /** Effective colour for a tile, by its product's category id (null = no
     * category) — the per-category override, then the global colour, then default. */
    fun productColor(categoryId: Int?): SettingsManager.ProductItemColor {
        // A per-category DEFAULT counts as no override, so the tile falls through to the global
        // colour instead of being forced to the default.
        categoryId?.let { byCategory[it]?.takeIf { c -> c != SettingsManager.ProductItemColor.DEFAULT } }
            ?.let { return it }
        // Global may itself be DEFAULT; it is returned as is.
        return global
    }

    /** Accent for a tile-group header, from its category's override (default/none
     * → null, i.e. use the theme accent). */
    fun groupAccent(categoryId: Int): SettingsManager.ProductItemColor? =
        byCategory[categoryId]?.takeIf { it != SettingsManager.ProductItemColor.DEFAULT }
}
