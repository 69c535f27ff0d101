package me.jalvavia.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.util.log.FileLogger
import kotlin.math.roundToInt

/**
 * Each setting has a getter that reads prefs, a StateFlow seeded from that getter at construction,
 * and a setter that writes prefs and then publishes the new value. A flow only changes through its
 * setter here, so writes to this prefs file made elsewhere are not seen until a new instance is
 * built.
 */
class SettingsManager(
    context: Context
) {
    /**
     * This must stay above the flow properties, because initializers run in declaration order and
     * each flow reads prefs when it is created. Renaming the file leaves every saved value behind.
     */
    private val prefs = context.getSharedPreferences("atlas_pos_settings", Context.MODE_PRIVATE)

    /**
     * These strings are the stored identifiers. Renaming one makes its getter fall back to the
     * default for existing installs.
     */
    private object Keys {
        const val REPORT_SECTION_HEADER_SIZE = "report_section_header_size"
        const val REPORT_SECTION_HEADER_WEIGHT = "report_section_header_weight"
        const val REPORT_LARGE_TOTAL_SIZE = "report_large_total_size"
        const val REPORT_LARGE_TOTAL_WEIGHT = "report_large_total_weight"
        const val ADD_AS_SEPARATE_LINE_ITEMS = "add_as_separate_line_items"
        const val CHANGE_MODAL_ENABLED = "change_modal_enabled"
        const val SEGMENTS_ENABLED = "segments_enabled"
        const val KITCHEN_READY_ALERT_ENABLED = "kitchen_ready_alert"
        const val SHOW_LOGOUT_HOME = "show_logout_home"
        const val SHOW_LOGOUT_SALES = "show_logout_sales"
        const val SHOW_LOGOUT_CONFIRM = "show_logout_confirm"
        const val PORTRAIT_CART_MODE = "portrait_cart_mode"
        const val PORTRAIT_CART_PRODUCTS_VIEW_MODE = "portrait_cart_products_view_mode"
        const val PORTRAIT_CART_SELECTION_MODE = "portrait_cart_selection_mode"
        const val GLOBAL_PRODUCT_COLOR = "global_product_color"
        const val APP_TEXT_SCALE = "app_text_scale"
        const val BORDER_STRENGTH = "border_strength"
        const val BORDER_OPACITY = "border_opacity"
        const val UI_SCALE = "ui_scale"
        const val TABLET_LAYOUT = "tablet_layout"
        const val CATEGORY_TABS_STYLE = "category_tabs_style"
        const val GROUPS_FLAT_CATEGORIES = "groups_flat_categories"
        const val GROUPS_LARGE_CATEGORY_TILES = "groups_large_category_tiles"
        const val GROUPS_CATEGORY_TILE_FRAME = "groups_category_tile_frame"
    }

    // Legacy fiscal invoice size: 80% of the print font size, clamped to 8..20
    fun getLegacyInvoiceFiscalSize(): Int =
        (getPrintFontSize() * 8.0 / 10.0).roundToInt().coerceIn(8, 20)

    // Report section header font size, clamped to 8..20. Null = not set.
    private val _reportSectionHeaderSize = MutableStateFlow(getReportSectionHeaderSize())
    val reportSectionHeaderSize: StateFlow<Int?> = _reportSectionHeaderSize
    /**
     * The contains check runs first, so the fallback 11 is never returned: an unset key gives
     * null, not 11.
     */
    fun getReportSectionHeaderSize(): Int? =
        if (prefs.contains(Keys.REPORT_SECTION_HEADER_SIZE)) prefs.getInt(Keys.REPORT_SECTION_HEADER_SIZE, 11) else null
    fun setReportSectionHeaderSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove(Keys.REPORT_SECTION_HEADER_SIZE).apply()
            _reportSectionHeaderSize.value = null
        } else {
            // Only set clamps the value. For example, 25 is stored as 20 and 3 as 8, and the flow
            // publishes the clamped value, not the argument.
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt(Keys.REPORT_SECTION_HEADER_SIZE, clamped).apply()
            _reportSectionHeaderSize.value = clamped
        }
    }

    // Report section header font weight, clamped to 1..9. Null = not set.
    private val _reportSectionHeaderWeight = MutableStateFlow(getReportSectionHeaderWeight())
    val reportSectionHeaderWeight: StateFlow<Int?> = _reportSectionHeaderWeight
    /**
     * As with the header size, the fallback 7 is unreachable and an unset key gives null.
     */
    fun getReportSectionHeaderWeight(): Int? =
        if (prefs.contains(Keys.REPORT_SECTION_HEADER_WEIGHT)) prefs.getInt(Keys.REPORT_SECTION_HEADER_WEIGHT, 7) else null
    fun setReportSectionHeaderWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove(Keys.REPORT_SECTION_HEADER_WEIGHT).apply()
            _reportSectionHeaderWeight.value = null
        } else {
            // For example, 0 is stored as 1 and 12 as 9.
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt(Keys.REPORT_SECTION_HEADER_WEIGHT, clamped).apply()
            _reportSectionHeaderWeight.value = clamped
        }
    }

    // Report "big total" font size, clamped to 8..20. Null = not set.
    private val _reportLargeTotalSize = MutableStateFlow(getReportLargeTotalSize())
    val reportLargeTotalSize: StateFlow<Int?> = _reportLargeTotalSize
    /**
     * As with the header size, the fallback 15 is unreachable and an unset key gives null.
     */
    fun getReportLargeTotalSize(): Int? =
        if (prefs.contains(Keys.REPORT_LARGE_TOTAL_SIZE)) prefs.getInt(Keys.REPORT_LARGE_TOTAL_SIZE, 15) else null
    fun setReportLargeTotalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove(Keys.REPORT_LARGE_TOTAL_SIZE).apply()
            _reportLargeTotalSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt(Keys.REPORT_LARGE_TOTAL_SIZE, clamped).apply()
            _reportLargeTotalSize.value = clamped
        }
    }

    // Report "big total" font weight, clamped to 1..9. Null = not set.
    private val _reportLargeTotalWeight = MutableStateFlow(getReportLargeTotalWeight())
    val reportLargeTotalWeight: StateFlow<Int?> = _reportLargeTotalWeight
    /**
     * As with the header size, the fallback 8 is unreachable and an unset key gives null.
     */
    fun getReportLargeTotalWeight(): Int? =
        if (prefs.contains(Keys.REPORT_LARGE_TOTAL_WEIGHT)) prefs.getInt(Keys.REPORT_LARGE_TOTAL_WEIGHT, 8) else null
    fun setReportLargeTotalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove(Keys.REPORT_LARGE_TOTAL_WEIGHT).apply()
            _reportLargeTotalWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt(Keys.REPORT_LARGE_TOTAL_WEIGHT, clamped).apply()
            _reportLargeTotalWeight.value = clamped
        }
    }

    // Add-article behaviour: false (default) = repeated adds merge into the
    // matching item; true = every add creates a separate cart line.
    private val _addAsSeparateLineItems = MutableStateFlow(getAddAsSeparateLineItems())
    val addAsSeparateLineItems: StateFlow<Boolean> = _addAsSeparateLineItems
    fun getAddAsSeparateLineItems(): Boolean = prefs.getBoolean(Keys.ADD_AS_SEPARATE_LINE_ITEMS, false)
    fun setAddAsSeparateLineItems(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.ADD_AS_SEPARATE_LINE_ITEMS, enabled).apply()
        _addAsSeparateLineItems.value = enabled
    }

    // Show change-due modal after cash payment
    private val _changeModalEnabled = MutableStateFlow(getChangeModalEnabled())
    val changeModalEnabled: StateFlow<Boolean> = _changeModalEnabled
    fun getChangeModalEnabled(): Boolean = prefs.getBoolean(Keys.CHANGE_MODAL_ENABLED, false)
    fun setChangeModalEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.CHANGE_MODAL_ENABLED, enabled).apply()
        _changeModalEnabled.value = enabled
    }

    // Show category tabs as horizontal segments above product grid
    private val _segmentsEnabled = MutableStateFlow(getSegmentsEnabled())
    val segmentsEnabled: StateFlow<Boolean> = _segmentsEnabled
    fun getSegmentsEnabled(): Boolean = prefs.getBoolean(Keys.SEGMENTS_ENABLED, false)
    fun setSegmentsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.SEGMENTS_ENABLED, enabled).apply()
        _segmentsEnabled.value = enabled
    }

    // Alert when a kitchen order item becomes ready (on by default).
    private val _kitchenReadyAlertEnabled = MutableStateFlow(getKitchenReadyAlertEnabled())
    val kitchenReadyAlertEnabled: StateFlow<Boolean> = _kitchenReadyAlertEnabled
    /**
     * This is one of the few flags that defaults to true.
     */
    fun getKitchenReadyAlertEnabled(): Boolean = prefs.getBoolean(Keys.KITCHEN_READY_ALERT_ENABLED, true)
    fun setKitchenReadyAlertEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.KITCHEN_READY_ALERT_ENABLED, enabled).apply()
        _kitchenReadyAlertEnabled.value = enabled
    }

    // Logout button: placement (home / sales screen) and confirm dialog.
    private val _showLogoutOnHomeScreen = MutableStateFlow(getShowLogoutOnHomeScreen())
    val showLogoutOnHomeScreen: StateFlow<Boolean> = _showLogoutOnHomeScreen
    fun getShowLogoutOnHomeScreen(): Boolean = prefs.getBoolean(Keys.SHOW_LOGOUT_HOME, false)
    fun setShowLogoutOnHomeScreen(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.SHOW_LOGOUT_HOME, enabled).apply()
        _showLogoutOnHomeScreen.value = enabled
    }

    private val _showLogoutOnSalesScreen = MutableStateFlow(getShowLogoutOnSalesScreen())
    val showLogoutOnSalesScreen: StateFlow<Boolean> = _showLogoutOnSalesScreen
    fun getShowLogoutOnSalesScreen(): Boolean = prefs.getBoolean(Keys.SHOW_LOGOUT_SALES, false)
    fun setShowLogoutOnSalesScreen(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.SHOW_LOGOUT_SALES, enabled).apply()
        _showLogoutOnSalesScreen.value = enabled
    }

    private val _showLogoutConfirmDialog = MutableStateFlow(getShowLogoutConfirmDialog())
    val showLogoutConfirmDialog: StateFlow<Boolean> = _showLogoutConfirmDialog
    /**
     * This defaults to true, while both logout placement flags default to false.
     */
    fun getShowLogoutConfirmDialog(): Boolean =
        prefs.getBoolean(Keys.SHOW_LOGOUT_CONFIRM, true)
    fun setShowLogoutConfirmDialog(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.SHOW_LOGOUT_CONFIRM, enabled).apply()
        _showLogoutConfirmDialog.value = enabled
    }

    // Portrait Cart Mode
    private val _portraitCartMode = MutableStateFlow(getPortraitCartMode())
    val portraitCartMode: StateFlow<Boolean> = _portraitCartMode
    fun getPortraitCartMode(): Boolean = prefs.getBoolean(Keys.PORTRAIT_CART_MODE, false)
    fun setPortraitCartMode(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.PORTRAIT_CART_MODE, enabled).apply()
        _portraitCartMode.value = enabled
    }

    /**
     * The stored value is the constant's name, not displayName. Renaming a constant sends saved
     * values to the fallback.
     */
    enum class PortraitCartProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    private val _portraitCartProductsViewMode = MutableStateFlow(getPortraitCartProductsViewMode())
    val portraitCartProductsViewMode: StateFlow<PortraitCartProductsViewMode> = _portraitCartProductsViewMode
    fun getPortraitCartProductsViewMode(): PortraitCartProductsViewMode {
        // A stored null falls back to "LIST". An unknown name makes valueOf throw, and that is
        // caught and mapped to LIST.
        val saved = prefs.getString(Keys.PORTRAIT_CART_PRODUCTS_VIEW_MODE, "LIST") ?: "LIST"
        return try {
            PortraitCartProductsViewMode.valueOf(saved)
        } catch (e: IllegalArgumentException) {
            PortraitCartProductsViewMode.LIST
        }
    }
    fun setPortraitCartProductsViewMode(mode: PortraitCartProductsViewMode) {
        prefs.edit().putString(Keys.PORTRAIT_CART_PRODUCTS_VIEW_MODE, mode.name).apply()
        _portraitCartProductsViewMode.value = mode
    }

    enum class PortraitCartSelectionMode(val displayName: String) {
        SINGLE("Jedan artikal (zatvori)"),
        MULTIPLE("Više artikala (ostani otvoren)")
    }

    private val _portraitCartSelectionMode = MutableStateFlow(getPortraitCartSelectionMode())
    val portraitCartSelectionMode: StateFlow<PortraitCartSelectionMode> = _portraitCartSelectionMode
    fun getPortraitCartSelectionMode(): PortraitCartSelectionMode {
        // Missing, null or unknown stored names all resolve to MULTIPLE.
        val saved = prefs.getString(Keys.PORTRAIT_CART_SELECTION_MODE, "MULTIPLE") ?: "MULTIPLE"
        return try {
            PortraitCartSelectionMode.valueOf(saved)
        } catch (e: IllegalArgumentException) {
            PortraitCartSelectionMode.MULTIPLE
        }
    }
    fun setPortraitCartSelectionMode(mode: PortraitCartSelectionMode) {
        prefs.edit().putString(Keys.PORTRAIT_CART_SELECTION_MODE, mode.name).apply()
        _portraitCartSelectionMode.value = mode
    }

    // Global product item background color (applies to all products in grid)
    private val _globalProductColor = MutableStateFlow(getGlobalProductColor())
    val globalProductColor: StateFlow<ProductItemColor> = _globalProductColor
    fun getGlobalProductColor(): ProductItemColor {
        // Missing, null or unknown stored names all resolve to DEFAULT.
        val saved = prefs.getString(Keys.GLOBAL_PRODUCT_COLOR, "DEFAULT") ?: "DEFAULT"
        return try {
            ProductItemColor.valueOf(saved)
        } catch (e: IllegalArgumentException) {
            ProductItemColor.DEFAULT
        }
    }
    fun setGlobalProductColor(color: ProductItemColor) {
        prefs.edit().putString(Keys.GLOBAL_PRODUCT_COLOR, color.name).apply()
        _globalProductColor.value = color
    }

    // Per-category colours, kept in CategoryColorStore per schema; the version
    // counter is bumped on every change.
    private val _categoryColorsVersion = MutableStateFlow(0)
    val categoryColorsVersion: StateFlow<Int> = _categoryColorsVersion

    /** Supplies the schema used when [categoryColors] is called without one. */
    @Volatile
    var schemaProvider: () -> String = { "" }
    private val categoryColorStore = CategoryColorStore(context)

    /**
     * Per-category colours for [schema]. For a non-blank schema, colours saved
     * before company scoping are adopted first. Entries whose stored name is not
     * a known [ProductItemColor] are skipped.
     */
    fun categoryColors(schema: String? = schemaProvider()): Map<Int, ProductItemColor> {
        // Adopt colours saved before company scoping.
        if (!schema.isNullOrBlank()) {
            // This runs on every call with a non-blank schema, not only the first one.
            val n = categoryColorStore.adoptLegacy(schema)
            // Observers of the version see a change only when entries were actually adopted.
            if (n > 0) {
                FileLogger.i("SettingsManager", "[colors] adopted $n per-category colour(s) saved before company scoping for the logged-in company")
                // Bump only when something was adopted.
                _categoryColorsVersion.value++
            }
        }
        // A null or blank schema skips adoption and reads straight from the store.
        val global = categoryColorStore.colorsFor(schema)
        return global.entries
            .mapNotNull { (id, name) ->
                runCatching { ProductItemColor.valueOf(name) }.getOrNull()?.let { color -> id to color }
            }
            .toMap()
    }

    /**
     * Replaces all per-category colours for [schema] and bumps the version counter.
     */
    fun setCategoryColors(schema: String, colors: Map<Int, ProductItemColor>) {
        // Colours are stored by enum name, which is the same form categoryColors parses back.
        categoryColorStore.replaceAll(schema, colors.mapValues { it.value.name })
        // This bumps the version even when the new map equals the old one.
        _categoryColorsVersion.value++
    }

    /**
     * This resolves the schema through schemaProvider on every call. A lookup can therefore adopt
     * legacy entries and bump the version.
     */
    fun getCategoryColor(categoryId: Int): ProductItemColor? {
        // DEFAULT counts as "no override" and yields null, so callers fall through to the global
        // colour.
        return categoryColors()[categoryId]?.takeIf { it != ProductItemColor.DEFAULT }
    }

    /**
     * Precedence is: a non-DEFAULT category colour first, otherwise the global colour. A null
     * categoryId always gets the global colour.
     */
    fun getProductColor(categoryId: Int?): ProductItemColor {
        if (categoryId != null) {
            val categoryColor = getCategoryColor(categoryId)
            if (categoryColor != null) return categoryColor
        }
        return getGlobalProductColor()
    }

    private val _appTextScale = MutableStateFlow(getAppTextScale())
    val appTextScale: StateFlow<Float> = _appTextScale

    /**
     * Clamping happens only in the setter. The getter returns whatever value is stored.
     */
    fun getAppTextScale(): Float = prefs.getFloat(Keys.APP_TEXT_SCALE, 1.0f)
    fun setAppTextScale(scale: Float) {
        // For example, 2.0 is stored as 1.5 and 0.5 as 0.8.
        val clamped = scale.coerceIn(0.8f, 1.5f)
        prefs.edit().putFloat(Keys.APP_TEXT_SCALE, clamped).apply()
        _appTextScale.value = clamped
    }

    // Border strength and opacity for product grid
    private val _borderStrength = MutableStateFlow(getBorderStrength())
    val borderStrength: StateFlow<Int> = _borderStrength

    /**
     * The default is 2. The setter keeps the value within 1..5, so 0 becomes 1 and 9 becomes 5.
     */
    fun getBorderStrength(): Int = prefs.getInt(Keys.BORDER_STRENGTH, 2)
    fun setBorderStrength(strength: Int) {
        val clamped = strength.coerceIn(1, 5)
        prefs.edit().putInt(Keys.BORDER_STRENGTH, clamped).apply()
        _borderStrength.value = clamped
    }

    private val _borderOpacity = MutableStateFlow(getBorderOpacity())
    val borderOpacity: StateFlow<Float> = _borderOpacity

    /**
     * The default is 0.5. The setter keeps the value within 0.2..1, so 0 is stored as 0.2.
     */
    fun getBorderOpacity(): Float = prefs.getFloat(Keys.BORDER_OPACITY, 0.5f)
    fun setBorderOpacity(opacity: Float) {
        val clamped = opacity.coerceIn(0.2f, 1f)
        prefs.edit().putFloat(Keys.BORDER_OPACITY, clamped).apply()
        _borderOpacity.value = clamped
    }

    // UI scale for entire app
    private val _uiScale = MutableStateFlow(getUiScale())
    val uiScale: StateFlow<Float> = _uiScale

    fun getUiScale(): Float = prefs.getFloat(Keys.UI_SCALE, 1.0f)
    fun setUiScale(scale: Float) {
        // The upper bound of 2.0 is higher than the 1.5 cap on text scale. For example, 3.0 is
        // stored as 2.0.
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(Keys.UI_SCALE, clamped).apply()
        _uiScale.value = clamped
    }

    // Tablet Layout Mode - optimize for tablets with wider layouts
    private val _tabletLayout = MutableStateFlow(getTabletLayout())
    val tabletLayout: StateFlow<Boolean> = _tabletLayout

    fun getTabletLayout(): Boolean = prefs.getBoolean(Keys.TABLET_LAYOUT, false)
    fun setTabletLayout(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.TABLET_LAYOUT, enabled).apply()
        _tabletLayout.value = enabled
    }

    // Category tabs style toggle (off by default).
    private val _categoryTabsStyle = MutableStateFlow(getCategoryTabsStyle())
    val categoryTabsStyle: StateFlow<Boolean> = _categoryTabsStyle

    fun getCategoryTabsStyle(): Boolean = prefs.getBoolean(Keys.CATEGORY_TABS_STYLE, false)
    fun setCategoryTabsStyle(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.CATEGORY_TABS_STYLE, enabled).apply()
        _categoryTabsStyle.value = enabled
    }

    // Groups screen: flat category list instead of the nested tree (off by default).
    private val _groupsFlatCategories = MutableStateFlow(getGroupsFlatCategories())
    val groupsFlatCategories: StateFlow<Boolean> = _groupsFlatCategories

    fun getGroupsFlatCategories(): Boolean = prefs.getBoolean(Keys.GROUPS_FLAT_CATEGORIES, false)
    fun setGroupsFlatCategories(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.GROUPS_FLAT_CATEGORIES, enabled).apply()
        _groupsFlatCategories.value = enabled
    }

    // Groups screen: large category tiles (off by default).
    private val _groupsLargeCategoryTiles = MutableStateFlow(getGroupsLargeCategoryTiles())
    val groupsLargeCategoryTiles: StateFlow<Boolean> = _groupsLargeCategoryTiles

    fun getGroupsLargeCategoryTiles(): Boolean = prefs.getBoolean(Keys.GROUPS_LARGE_CATEGORY_TILES, false)
    fun setGroupsLargeCategoryTiles(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.GROUPS_LARGE_CATEGORY_TILES, enabled).apply()
        _groupsLargeCategoryTiles.value = enabled
    }

    // Frame colour key for the large category tiles; defaults to "neutral".
    private val _groupsCategoryTileFrame = MutableStateFlow(getGroupsCategoryTileFrame())
    val groupsCategoryTileFrame: StateFlow<String> = _groupsCategoryTileFrame

    /**
     * The elvis operator covers a null return from getString, so a missing or null entry both give
     * "neutral".
     */
    fun getGroupsCategoryTileFrame(): String = prefs.getString(Keys.GROUPS_CATEGORY_TILE_FRAME, "neutral") ?: "neutral"
}
