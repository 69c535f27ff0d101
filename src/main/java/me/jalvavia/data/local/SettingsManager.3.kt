package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each StateFlow is seeded once from prefs at construction. The setters write the key first and
 * then publish the same value, so collectors see what was just stored. androidx edit {} defaults
 * to apply(), so the disk write finishes asynchronously after the flow has already changed.
 */
class SettingsManager(context: Context) {
    /**
     * Every property initializer below reads prefs, so this declaration must stay first. Kotlin
     * runs initializers and init blocks in textual order.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * Runs after prefs is assigned but before any StateFlow below is seeded.
     */
    init {
        // Register the settings audit listener on these prefs.
        ensureAuditListener(prefs)
    }

    private val _language = MutableStateFlow(getLanguage())
    
    val language: StateFlow<Language> = _language.asStateFlow()

    private fun getLanguage(): Language {
        // getString's declared return type is nullable even when a default is passed, so the elvis
        // repeats the default.
        val code = prefs.getString("language", Language.default.code) ?: Language.default.code
        return Language.fromCode(code)
    }

    
    private val _theme = MutableStateFlow(getTheme())
    val theme: StateFlow<Theme> = _theme.asStateFlow()
    
    private fun getTheme(): Theme {
        val name = prefs.getString("theme", Theme.default.name)
        // Theme.valueOf throws IllegalArgumentException for a name that matches no constant.
        // Catching it lets construction succeed with AUTO instead of crashing.
        return try {
            Theme.valueOf(name ?: Theme.AUTO.name)
        } catch (e: IllegalArgumentException) {
            Theme.AUTO
        }
    }
    
    
    private val _darkModeColors = MutableStateFlow(getDarkModeColors())
    val darkModeColors: StateFlow<DarkModeColors> = _darkModeColors.asStateFlow()
    
    private fun getDarkModeColors(): DarkModeColors {
        // Colors are ARGB ints. The hex literals are Longs, and toInt() keeps the low 32 bits, so
        // values with alpha FF become negative. For example, 0xFFFFFFFF.toInt() == -1 and
        // 0xFF000000.toInt() == -16777216.
        return DarkModeColors(
            backgroundPrimary = prefs.getInt("dark_bg_primary", 0xFF120A12.toInt()),
            backgroundSecondary = prefs.getInt("dark_bg_secondary", 0xFF1A2464.toInt()),
            textPrimary = prefs.getInt("dark_text_primary", 0xFFFFFFFF.toInt()),
            textSecondary = prefs.getInt("dark_text_secondary", 0xFFB0B0B0.toInt()),
            buttonPrimary = prefs.getInt("dark_button_primary", 0xFFFF663A.toInt()),
            buttonSecondary = prefs.getInt("dark_button_secondary", 0xFF2B2B6B.toInt()),
        )
    }
    
    private val _productPriceTextColor = MutableStateFlow(getProductPriceTextColor())
    val productPriceTextColor: StateFlow<Int> = _productPriceTextColor.asStateFlow()
    
    private fun getProductPriceTextColor(): Int {
        return prefs.getInt("product_price_text_color", 0xFFFF663A.toInt())
    }
    
    private val _buttonColors = MutableStateFlow(getButtonColors())
    val buttonColors: StateFlow<ButtonColors> = _buttonColors.asStateFlow()
    
    private fun getButtonColors(): ButtonColors {
        return ButtonColors(
            selectedBackground = prefs.getInt("button_selected_bg", 0xFF1E88E5.toInt()),
            selectedText = prefs.getInt("button_selected_text", 0xFFFFFFFF.toInt()),
            unselectedBackground = prefs.getInt("button_unselected_bg", 0xFFE0E0E0.toInt()),
            unselectedText = prefs.getInt("button_unselected_text", 0xFF000000.toInt()),
        )
    }
    
    
    private val _productsViewMode = MutableStateFlow(getProductsViewMode())
    val productsViewMode: StateFlow<ProductsViewMode> = _productsViewMode.asStateFlow()
    
    private fun getProductsViewMode(): ProductsViewMode {
        val code = prefs.getString("products_view_mode", ProductsViewMode.GRID.code)
        return ProductsViewMode.fromCode(code)
    }
    
    private val _tablesViewMode = MutableStateFlow(getTablesViewMode())
    val tablesViewMode: StateFlow<TablesViewMode> = _tablesViewMode.asStateFlow()
    
    private fun getTablesViewMode(): TablesViewMode {
        val code = prefs.getString("tables_view_mode", TablesViewMode.GRID.code)
        return TablesViewMode.fromCode(code)
    }

    private val _gridColumns = MutableStateFlow(getGridColumns())
    val gridColumns: StateFlow<Int> = _gridColumns.asStateFlow()

    private val _printFontSize = MutableStateFlow(getPrintFontSize())
    val printFontSize: StateFlow<Int> = _printFontSize.asStateFlow()

    private fun getPrintFontSize(): Int {
        // The print values are not clamped; whatever int was stored is returned as is.
        return prefs.getInt("print_font_size", 21)
    }

    private val _printBoldness = MutableStateFlow(getPrintBoldness())
    val printBoldness: StateFlow<Int> = _printBoldness.asStateFlow()

    private fun getPrintBoldness(): Int {
        return prefs.getInt("print_boldness", 50)
    }

    private val _printQrCodeSize = MutableStateFlow(getPrintQrCodeSize())
    val printQrCodeSize: StateFlow<Int> = _printQrCodeSize.asStateFlow()

    private fun getPrintQrCodeSize(): Int {
        return prefs.getInt("print_qr_code_size", 3)
    }

    private val _printGrayLevel = MutableStateFlow(getPrintGrayLevel())
    val printGrayLevel: StateFlow<Int> = _printGrayLevel.asStateFlow()

    private fun getPrintGrayLevel(): Int {
        return prefs.getInt("print_gray_level", 0)
    }

    private val _hideLogoOnCompact = MutableStateFlow(getHideLogoOnCompact())
    val hideLogoOnCompact: StateFlow<Boolean> = _hideLogoOnCompact.asStateFlow()

    private fun getHideLogoOnCompact(): Boolean {
        return prefs.getBoolean("hide_logo_on_compact", false)
    }

    private val _pdfLineHeight = MutableStateFlow(getPdfLineHeight())
    val pdfLineHeight: StateFlow<Float> = _pdfLineHeight.asStateFlow()

    private fun getPdfLineHeight(): Float {
        // The clamp applies only on read; an out-of-range stored value stays in prefs unchanged.
        // For example, a stored 2.5 reads as 2.0 and a stored 0.8 reads as 1.0.
        return prefs.getFloat("pdf_line_height", 1.1f).coerceIn(1.0f, 2.0f)
    }

    private val _pdfItemSpacing = MutableStateFlow(getPdfItemSpacing())
    val pdfItemSpacing: StateFlow<Int> = _pdfItemSpacing.asStateFlow()

    private fun getPdfItemSpacing(): Int {
        // For example, a stored -5 reads as 0 and a stored 60 reads as 40.
        return prefs.getInt("pdf_item_spacing", 12).coerceIn(0, 40)
    }

    private val _reportCompanyNameSize = MutableStateFlow(getReportCompanyNameSize())
    val reportCompanyNameSize: StateFlow<Int> = _reportCompanyNameSize.asStateFlow()

    private val _reportBusinessUnitSize = MutableStateFlow(getReportBusinessUnitSize())
    val reportBusinessUnitSize: StateFlow<Int> = _reportBusinessUnitSize.asStateFlow()

    private val _reportTitleSize = MutableStateFlow(getReportTitleSize())
    val reportTitleSize: StateFlow<Int> = _reportTitleSize.asStateFlow()

    private val _reportContentSize = MutableStateFlow(getReportContentSize())
    val reportContentSize: StateFlow<Int> = _reportContentSize.asStateFlow()

    private fun getReportCompanyNameSize(): Int {
        // All report and invoice sizes are clamped to 8..40 and all weights to 100..900. For
        // example, a stored 50 reads as 40, and a stored weight of 1000 reads as 900.
        return prefs.getInt("report_company_name_size", 14).coerceIn(8, 40)
    }

    private fun getReportBusinessUnitSize(): Int {
        return prefs.getInt("report_business_unit_size", 12).coerceIn(8, 40)
    }

    private fun getReportTitleSize(): Int {
        return prefs.getInt("report_title_size", 16).coerceIn(8, 40)
    }

    private fun getReportContentSize(): Int {
        return prefs.getInt("report_content_size", 12).coerceIn(8, 40)
    }

    private val _reportCompanyNameWeight = MutableStateFlow(getReportCompanyNameWeight())
    val reportCompanyNameWeight: StateFlow<Int> = _reportCompanyNameWeight.asStateFlow()

    private val _reportBusinessUnitWeight = MutableStateFlow(getReportBusinessUnitWeight())
    val reportBusinessUnitWeight: StateFlow<Int> = _reportBusinessUnitWeight.asStateFlow()

    private val _reportTitleWeight = MutableStateFlow(getReportTitleWeight())
    val reportTitleWeight: StateFlow<Int> = _reportTitleWeight.asStateFlow()

    private val _reportContentWeight = MutableStateFlow(getReportContentWeight())
    val reportContentWeight: StateFlow<Int> = _reportContentWeight.asStateFlow()

    private fun getReportCompanyNameWeight(): Int {
        return prefs.getInt("report_company_name_weight", 300).coerceIn(100, 900)
    }

    private fun getReportBusinessUnitWeight(): Int {
        return prefs.getInt("report_business_unit_weight", 300).coerceIn(100, 900)
    }

    private fun getReportTitleWeight(): Int {
        return prefs.getInt("report_title_weight", 700).coerceIn(100, 900)
    }

    private fun getReportContentWeight(): Int {
        return prefs.getInt("report_content_weight", 500).coerceIn(100, 900)
    }

    private val _reportAddressSize = MutableStateFlow(getReportAddressSize())
    val reportAddressSize: StateFlow<Int> = _reportAddressSize.asStateFlow()

    private fun getReportAddressSize(): Int {
        return prefs.getInt("report_address_size", 10).coerceIn(8, 40)
    }

    private val _reportAddressWeight = MutableStateFlow(getReportAddressWeight())
    val reportAddressWeight: StateFlow<Int> = _reportAddressWeight.asStateFlow()

    private fun getReportAddressWeight(): Int {
        return prefs.getInt("report_address_weight", 300).coerceIn(100, 900)
    }

    private val _invoiceCompanyNameSize = MutableStateFlow(getInvoiceCompanyNameSize())
    val invoiceCompanyNameSize: StateFlow<Int> = _invoiceCompanyNameSize.asStateFlow()
    private val _invoiceBusinessUnitSize = MutableStateFlow(getInvoiceBusinessUnitSize())
    val invoiceBusinessUnitSize: StateFlow<Int> = _invoiceBusinessUnitSize.asStateFlow()
    private val _invoiceCompanyNameWeight = MutableStateFlow(getInvoiceCompanyNameWeight())
    val invoiceCompanyNameWeight: StateFlow<Int> = _invoiceCompanyNameWeight.asStateFlow()
    private val _invoiceBusinessUnitWeight = MutableStateFlow(getInvoiceBusinessUnitWeight())
    val invoiceBusinessUnitWeight: StateFlow<Int> = _invoiceBusinessUnitWeight.asStateFlow()
    private val _invoiceAddressSize = MutableStateFlow(getInvoiceAddressSize())
    val invoiceAddressSize: StateFlow<Int> = _invoiceAddressSize.asStateFlow()
    private val _invoiceAddressWeight = MutableStateFlow(getInvoiceAddressWeight())
    val invoiceAddressWeight: StateFlow<Int> = _invoiceAddressWeight.asStateFlow()
    private val _invoicePibSize = MutableStateFlow(getInvoicePibSize())
    val invoicePibSize: StateFlow<Int> = _invoicePibSize.asStateFlow()
    private val _invoicePibWeight = MutableStateFlow(getInvoicePibWeight())
    val invoicePibWeight: StateFlow<Int> = _invoicePibWeight.asStateFlow()
    private val _invoiceContentSize = MutableStateFlow(getInvoiceContentSize())
    val invoiceContentSize: StateFlow<Int> = _invoiceContentSize.asStateFlow()
    private val _invoiceContentWeight = MutableStateFlow(getInvoiceContentWeight())
    val invoiceContentWeight: StateFlow<Int> = _invoiceContentWeight.asStateFlow()
    private val _invoiceTotalSize = MutableStateFlow(getInvoiceTotalSize())
    val invoiceTotalSize: StateFlow<Int> = _invoiceTotalSize.asStateFlow()
    private val _invoiceTotalWeight = MutableStateFlow(getInvoiceTotalWeight())
    val invoiceTotalWeight: StateFlow<Int> = _invoiceTotalWeight.asStateFlow()
    private val _invoiceFiscalSize = MutableStateFlow(getInvoiceFiscalSize())
    val invoiceFiscalSize: StateFlow<Int> = _invoiceFiscalSize.asStateFlow()
    private val _invoiceFiscalWeight = MutableStateFlow(getInvoiceFiscalWeight())
    val invoiceFiscalWeight: StateFlow<Int> = _invoiceFiscalWeight.asStateFlow()

    /**
     * Same bounds as the report values: sizes 8..40, weights 100..900, clamped on read only.
     */
    private fun getInvoiceCompanyNameSize() = prefs.getInt("invoice_company_name_size", 10).coerceIn(8, 40)
    private fun getInvoiceBusinessUnitSize() = prefs.getInt("invoice_business_unit_size", 10).coerceIn(8, 40)
    private fun getInvoiceCompanyNameWeight() = prefs.getInt("invoice_company_name_weight", 300).coerceIn(100, 900)
    private fun getInvoiceBusinessUnitWeight() = prefs.getInt("invoice_business_unit_weight", 300).coerceIn(100, 900)
    private fun getInvoiceAddressSize() = prefs.getInt("invoice_address_size", 10).coerceIn(8, 40)
    private fun getInvoiceAddressWeight() = prefs.getInt("invoice_address_weight", 300).coerceIn(100, 900)
    private fun getInvoicePibSize() = prefs.getInt("invoice_pib_size", 9).coerceIn(8, 40)
    private fun getInvoicePibWeight() = prefs.getInt("invoice_pib_weight", 300).coerceIn(100, 900)
    private fun getInvoiceContentSize() = prefs.getInt("invoice_content_size", 10).coerceIn(8, 40)
    private fun getInvoiceContentWeight() = prefs.getInt("invoice_content_weight", 300).coerceIn(100, 900)
    private fun getInvoiceTotalSize() = prefs.getInt("invoice_total_size", 12).coerceIn(8, 40)
    private fun getInvoiceTotalWeight() = prefs.getInt("invoice_total_weight", 700).coerceIn(100, 900)
    private fun getInvoiceFiscalSize() = prefs.getInt("invoice_fiscal_size", 9).coerceIn(8, 40)
    private fun getInvoiceFiscalWeight() = prefs.getInt("invoice_fiscal_weight", 300).coerceIn(100, 900)

    private val _reportSectionHeaderSize = MutableStateFlow(getReportSectionHeaderSize())
    val reportSectionHeaderSize: StateFlow<Int> = _reportSectionHeaderSize.asStateFlow()
    private fun getReportSectionHeaderSize() = prefs.getInt("report_section_header_size", 13).coerceIn(8, 40)

    private val _reportSectionHeaderWeight = MutableStateFlow(getReportSectionHeaderWeight())
    val reportSectionHeaderWeight: StateFlow<Int> = _reportSectionHeaderWeight.asStateFlow()
    private fun getReportSectionHeaderWeight() = prefs.getInt("report_section_header_weight", 700).coerceIn(100, 900)

    private val _reportLargeTotalSize = MutableStateFlow(getReportLargeTotalSize())
    val reportLargeTotalSize: StateFlow<Int> = _reportLargeTotalSize.asStateFlow()
    private fun getReportLargeTotalSize() = prefs.getInt("report_large_total_size", 14).coerceIn(8, 40)

    private val _reportLargeTotalWeight = MutableStateFlow(getReportLargeTotalWeight())
    val reportLargeTotalWeight: StateFlow<Int> = _reportLargeTotalWeight.asStateFlow()
    private fun getReportLargeTotalWeight() = prefs.getInt("report_large_total_weight", 700).coerceIn(100, 900)

    private val _addAsSeparateLineItems = MutableStateFlow(getAddAsSeparateLineItems())
    val addAsSeparateLineItems: StateFlow<Boolean> = _addAsSeparateLineItems.asStateFlow()

    private val _changeModalEnabled = MutableStateFlow(getChangeModalEnabled())
    val changeModalEnabled: StateFlow<Boolean> = _changeModalEnabled.asStateFlow()

    private fun getChangeModalEnabled(): Boolean = prefs.getBoolean("change_modal_enabled", false)

    fun setChangeModalEnabled(enabled: Boolean) {
        // If the edit throws, the flow is never assigned, so it keeps matching the stored value.
        // The exception is swallowed and the caller is not told.
        try {
            prefs.edit { putBoolean("change_modal_enabled", enabled) }
            _changeModalEnabled.value = enabled
        } catch (_: Exception) {}
    }

    private val _segmentsEnabled = MutableStateFlow(getSegmentsEnabled())
    val segmentsEnabled: StateFlow<Boolean> = _segmentsEnabled.asStateFlow()

    private fun getSegmentsEnabled(): Boolean = prefs.getBoolean("segments_enabled", false)

    fun setSegmentsEnabled(enabled: Boolean) {
        try {
            prefs.edit { putBoolean("segments_enabled", enabled) }
            _segmentsEnabled.value = enabled
        } catch (_: Exception) {}
    }

    private val _kitchenReadyAlertEnabled = MutableStateFlow(getKitchenReadyAlertEnabled())
    val kitchenReadyAlertEnabled: StateFlow<Boolean> = _kitchenReadyAlertEnabled.asStateFlow()

    private fun getKitchenReadyAlertEnabled(): Boolean = prefs.getBoolean("kitchen_ready_alert_enabled", false)

    fun setKitchenReadyAlertEnabled(enabled: Boolean) {
        try {
            prefs.edit { putBoolean("kitchen_ready_alert_enabled", enabled) }
            _kitchenReadyAlertEnabled.value = enabled
        } catch (_: Exception) {}
    }

    private val _showLogoutOnHomeScreen = MutableStateFlow(getShowLogoutOnHomeScreen())
    val showLogoutOnHomeScreen: StateFlow<Boolean> = _showLogoutOnHomeScreen.asStateFlow()

    private fun getShowLogoutOnHomeScreen(): Boolean = prefs.getBoolean("show_logout_on_home", true)

    fun setShowLogoutOnHomeScreen(show: Boolean) {
        // Unlike the toggles above, there is no try here, so any exception from the edit reaches
        // the caller.
        prefs.edit { putBoolean("show_logout_on_home", show) }
        _showLogoutOnHomeScreen.value = show
    }

    private val _showLogoutOnSalesScreen = MutableStateFlow(getShowLogoutOnSalesScreen())
    val showLogoutOnSalesScreen: StateFlow<Boolean> = _showLogoutOnSalesScreen.asStateFlow()

    private fun getShowLogoutOnSalesScreen(): Boolean = prefs.getBoolean("show_logout_on_sales", true)

    fun setShowLogoutOnSalesScreen(show: Boolean) {
        prefs.edit { putBoolean("show_logout_on_sales", show) }
        _showLogoutOnSalesScreen.value = show
    }

    private val _showLogoutConfirmDialog = MutableStateFlow(getShowLogoutConfirmDialog())
    val showLogoutConfirmDialog: StateFlow<Boolean> = _showLogoutConfirmDialog.asStateFlow()

    private fun getShowLogoutConfirmDialog(): Boolean = prefs.getBoolean("show_logout_confirm_dialog", false)

    fun setShowLogoutConfirmDialog(show: Boolean) {
        prefs.edit { putBoolean("show_logout_confirm_dialog", show) }
        _showLogoutConfirmDialog.value = show
    }

    private val _portraitCartMode = MutableStateFlow(getPortraitCartMode())
    val portraitCartMode: StateFlow<Int> = _portraitCartMode.asStateFlow()

    private fun getPortraitCartMode(): Int {
        // Not clamped. Any stored int comes back unchanged, and setPortraitCartMode accepts any
        // int.
        return prefs.getInt("portrait_cart_mode", 0)
    }

    fun setPortraitCartMode(mode: Int) {
        prefs.edit { putInt("portrait_cart_mode", mode) }
        _portraitCartMode.value = mode
    }

    private val _portraitCartProductsViewMode = MutableStateFlow(getPortraitCartProductsViewMode())
    val portraitCartProductsViewMode: StateFlow<Int> = _portraitCartProductsViewMode.asStateFlow()

    private fun getPortraitCartProductsViewMode(): Int {
        return prefs.getInt("portrait_cart_products_view_mode", 0)
    }

    fun setPortraitCartProductsViewMode(mode: Int) {
        prefs.edit { putInt("portrait_cart_products_view_mode", mode) }
        _portraitCartProductsViewMode.value = mode
    }

    private val _portraitCartSelectionMode = MutableStateFlow(getPortraitCartSelectionMode())
    val portraitCartSelectionMode: StateFlow<Int> = _portraitCartSelectionMode.asStateFlow()

    private fun getPortraitCartSelectionMode(): Int {
        return prefs.getInt("portrait_cart_selection_mode", 0)
    }

    fun setPortraitCartSelectionMode(mode: Int) {
        prefs.edit { putInt("portrait_cart_selection_mode", mode) }
        _portraitCartSelectionMode.value = mode
    }

    private fun getAddAsSeparateLineItems(): Boolean {
        return prefs.getBoolean("add_as_separate_line_items", false)
    }

    fun setAddAsSeparateLineItems(enabled: Boolean) {

            prefs.edit {
                putBoolean("add_as_separate_line_items", enabled)
            }
        _addAsSeparateLineItems.value = enabled
    }

    private val _globalProductColor = MutableStateFlow(getGlobalProductColor())
    val globalProductColor: StateFlow<Int> = _globalProductColor.asStateFlow()

    private fun getGlobalProductColor(): Int {
        // -999 comes back when the key has never been written.
        return prefs.getInt("global_product_color", -999)
    }

    /** Supplies the schema provider on demand. */
    val schemaProvider: () -> SchemaProvider = { SchemaProvider }

    /** Category color store backed by these SharedPreferences. */
    val categoryColorStore: CategoryColorStore = CategoryColorStore(object : CategoryColorStore.Prefs {
        override fun all(): Map<String, *> = prefs.all
        // A missing key reads as false.
        override fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
        // All writes go through one editor, so they are applied as one batch. Android applies
        // every removal in a batch before any put, whatever the call order. A key that is in both
        // removes and puts therefore ends up holding the put value.
        override fun write(puts: Map<String, Any>, removes: Collection<String>) {
            prefs.edit {
                removes.forEach { remove(it) }
                puts.forEach { (key, value) ->
                    // Booleans stay typed; every other value is stored as its string form.
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        else -> putString(key, value.toString())
                    }
                }
            }
        }
    })

    fun setGlobalProductColor(color: Int) {

        prefs.edit {
            putInt("global_product_color", color)
        }
        _globalProductColor.value = color
    }

    /**
     * The counter is kept in memory only, starts at 0 for every instance, and is never stored in
     * prefs.
     */
    private val _categoryColorsVersion = MutableStateFlow(0)
    val categoryColorsVersion: StateFlow<Int> = _categoryColorsVersion.asStateFlow()

    fun bumpCategoryColorsVersion() {
        // Each call yields a value different from the previous one, so StateFlow, which drops
        // equal values, always emits. After Int.MAX_VALUE the value wraps to Int.MIN_VALUE, which
        // is still different.
        _categoryColorsVersion.value = _categoryColorsVersion.value + 1
    }

    /**
     * Stores a category color through [categoryColorStore], then bumps
     * [categoryColorsVersion] so category buttons re-paint.
     */
    fun setCategoryColor(categoryId: String, colorHex: String?) {
        // The color is stored before the bump, so collectors reacting to the new version read the
        // updated color.
        categoryColorStore.setCategoryColor(categoryId, colorHex)
        bumpCategoryColorsVersion()
    }

    /** Typed settings views over the local prefs; a new one is built on each access. */
    val invoiceSettings: InvoiceSettingsAdopter
        get() = InvoiceSettingsAdopter(prefs)
    /**
     * A new adopter is built on every access. All of them share this same prefs instance, so
     * nothing is cached between calls.
     */
    val appearance: AppearanceAdopter
        get() = AppearanceAdopter(prefs)
    val hotkeys: HotkeysAdopter
        get() = HotkeysAdopter(prefs)

    /**
     * Public so callers can re-read the stored value directly; _gridColumns holds the value read
     * at construction. For example, a stored 12 reads as 10 and a stored 1 reads as 3.
     */
    fun getGridColumns(): Int {
        return prefs.getInt("grid_columns", 5).coerceIn(3, 10)
    }

    private val _appTextScale = MutableStateFlow(getAppTextScale())
    val appTextScale: StateFlow<Int> = _appTextScale.asStateFlow()
    private fun getAppTextScale() = prefs.getInt("app_text_scale", 40).coerceIn(0, 100)

    private val _borderStrength = MutableStateFlow(getBorderStrength())
    val borderStrength: StateFlow<Int> = _borderStrength.asStateFlow()
    private fun getBorderStrength() = prefs.getInt("border_strength", 20).coerceIn(0, 100)

    private val _borderOpacity = MutableStateFlow(getBorderOpacity())
    val borderOpacity: StateFlow<Int> = _borderOpacity.asStateFlow()
    private fun getBorderOpacity() = prefs.getInt("border_opacity", 25).coerceIn(0, 100)

    private val _uiScale = MutableStateFlow(getUiScale())
    val uiScale: StateFlow<Int> = _uiScale.asStateFlow()
    private fun getUiScale() = prefs.getInt("ui_scale", 50).coerceIn(0, 100)

    private val _tabletLayout = MutableStateFlow(getTabletLayout())
    val tabletLayout: StateFlow<Int> = _tabletLayout.asStateFlow()
    /**
     * For example, a stored 5 reads as 2 and a stored -1 reads as 0.
     */
    private fun getTabletLayout() = prefs.getInt("tablet_layout", 0).coerceIn(0, 2)

    private val _categoryTabsStyle = MutableStateFlow(getCategoryTabsStyle())
    val categoryTabsStyle: StateFlow<Int> = _categoryTabsStyle.asStateFlow()
    private fun getCategoryTabsStyle() = prefs.getInt("category_tabs_style", 0).coerceIn(0, 3)

    private val _groupsFlatCategories = MutableStateFlow(getGroupsFlatCategories())
    val groupsFlatCategories: StateFlow<Boolean> = _groupsFlatCategories.asStateFlow()
    private fun getGroupsFlatCategories() = prefs.getBoolean("groups_flat_categories", false)

    private val _groupsLargeCategoryTiles = MutableStateFlow(getGroupsLargeCategoryTiles())
    val groupsLargeCategoryTiles: StateFlow<Boolean> = _groupsLargeCategoryTiles.asStateFlow()
    private fun getGroupsLargeCategoryTiles() = prefs.getBoolean("groups_large_category_tiles", true)

    private val _groupsCategoryTileFrame = MutableStateFlow(getGroupsCategoryTileFrame())
    val groupsCategoryTileFrame: StateFlow<Int> = _groupsCategoryTileFrame.asStateFlow()
    private fun getGroupsCategoryTileFrame() = prefs.getInt("groups_category_tile_frame", 40).coerceIn(0, 100)

    private val _tabletGridColumns = MutableStateFlow(getTabletGridColumns())
    val tabletGridColumns: StateFlow<Int> = _tabletGridColumns.asStateFlow()
    /**
     * Tablet columns are capped at 7, unlike the 10 allowed by getGridColumns.
     */
    private fun getTabletGridColumns() = prefs.getInt("tablet_grid_columns", 5).coerceIn(3, 7)

    private val _tabletPanelRatio = MutableStateFlow(getTabletPanelRatio())
    val tabletPanelRatio: StateFlow<Float> = _tabletPanelRatio.asStateFlow()
    /**
     * For example, a stored 0.8 reads as 0.65 and a stored 0.2 reads as 0.35.
     */
    private fun getTabletPanelRatio() = prefs.getFloat("tablet_panel_ratio", 0.5f).coerceIn(0.35f, 0.65f)

    private val _showOnlyMainCategories = MutableStateFlow(getShowOnlyMainCategories())
    val showOnlyMainCategories: StateFlow<Boolean> = _showOnlyMainCategories.asStateFlow()
    private fun getShowOnlyMainCategories() = prefs.getBoolean("show_only_main_categories", false)

    private val _tabletGridColorScheme = MutableStateFlow(getTabletGridColorScheme())
    val tabletGridColorScheme: StateFlow<Int> = _tabletGridColorScheme.asStateFlow()
    private fun getTabletGridColorScheme() = prefs.getInt("tablet_grid_color_scheme", 0).coerceIn(0, 9)

    private val _tabletGridButtonScale = MutableStateFlow(getTabletGridButtonScale())
    val tabletGridButtonScale: StateFlow<Int> = _tabletGridButtonScale.asStateFlow()
    private fun getTabletGridButtonScale() = prefs.getInt("tablet_grid_button_scale", 50).coerceIn(0, 100)

    private val _tabletGridTextScale = MutableStateFlow(getTabletGridTextScale())
    val tabletGridTextScale: StateFlow<Int> = _tabletGridTextScale.asStateFlow()
    private fun getTabletGridTextScale() = prefs.getInt("tablet_grid_text_scale", 50).coerceIn(0, 100)

    private val _tabletGridUppercaseNames = MutableStateFlow(getTabletGridUppercaseNames())
    val tabletGridUppercaseNames: StateFlow<Boolean> = _tabletGridUppercaseNames.asStateFlow()
    private fun getTabletGridUppercaseNames() = prefs.getBoolean("tablet_grid_uppercase_names", false)

    private val _tabletCategoryScale = MutableStateFlow(getTabletCategoryScale())
    val tabletCategoryScale: StateFlow<Int> = _tabletCategoryScale.asStateFlow()
    private fun getTabletCategoryScale() = prefs.getInt("tablet_category_scale", 50).coerceIn(0, 100)

    private val _tabletCategoryRows = MutableStateFlow(getTabletCategoryRows())
    val tabletCategoryRows: StateFlow<Int> = _tabletCategoryRows.asStateFlow()
    private fun getTabletCategoryRows() = prefs.getInt("tablet_category_rows", 2).coerceIn(1, 5)

    private val _appTimezone = MutableStateFlow(getAppTimezone())
    val appTimezone: StateFlow<String> = _appTimezone.asStateFlow()
    
    private fun getAppTimezone(): String {
        // getDefaultTimezone() is called a second time only when getString returns null.
        return prefs.getString("app_timezone", com.posmobile.convexclient.model.AppTimezoneUtil.getDefaultTimezone())
            ?: com.posmobile.convexclient.model.AppTimezoneUtil.getDefaultTimezone()
    }

    
    private val _printerType = MutableStateFlow(getPrinterType())
    val printerType: StateFlow<Int> = _printerType.asStateFlow()
    private fun getPrinterType() = prefs.getInt("printer_type", 0).coerceIn(0, 2)

    private val _serialPortPath = MutableStateFlow(getSerialPortPath())
    val serialPortPath: StateFlow<String> = _serialPortPath.asStateFlow()
    private fun getSerialPortPath() = prefs.getString("serial_port_path", "/dev/ttyS4") ?: "/dev/ttyS4"

    private val _serialBaudRate = MutableStateFlow(getSerialBaudRate())
    val serialBaudRate: StateFlow<Int> = _serialBaudRate.asStateFlow()
    /**
     * Not clamped, so any stored int is passed through as the baud rate.
     */
    private fun getSerialBaudRate() = prefs.getInt("serial_baud_rate", 9600)

    private val _useEscPosPrinting = MutableStateFlow(getUseEscPosPrinting())
    val useEscPosPrinting: StateFlow<Boolean> = _useEscPosPrinting.asStateFlow()
    private fun getUseEscPosPrinting() = prefs.getBoolean("use_esc_pos_printing", false)

    private val _reportPdfPreview = MutableStateFlow(getReportPdfPreview())
    val reportPdfPreview: StateFlow<Boolean> = _reportPdfPreview.asStateFlow()
    private fun getReportPdfPreview() = prefs.getBoolean("report_pdf_preview", false)

    /**
     * This state is shared by every SettingsManager instance in the process. auditPrefs always
     * points at the prefs of the most recently constructed instance.
     */
    companion object {
        // Kept so the listener can still be attached once a tenant becomes active.
        private var auditPrefs: SharedPreferences? = null
        // SharedPreferences keeps only a weak reference to registered listeners, so this field
        // holds the only strong one. Without it the listener could be garbage-collected and
        // auditing would silently stop.
        private var auditListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        // Always records the prefs first, even when it then returns early, so
        // ensureBackendRegistered can retry later. The listener is created and registered only on
        // the first call that finds an active tenant. Later calls just refresh auditPrefs and
        // leave the existing registration as it is.
        private fun ensureAuditListener(prefs: SharedPreferences) {
            auditPrefs = prefs
            // With no active tenant nothing is registered and auditListener stays null, so the
            // next call goes through the full registration path.
            if (activeTenantId() == null) return  // no tenant yet — retry later
            if (auditListener == null) {
                auditListener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
                val tid = activeTenantId() ?: return@OnSharedPreferenceChangeListener
                // A null key is delivered when the prefs are cleared (Android 11 and later). Blank
                // keys and "schema-default" are ignored, so none of these produce an audit entry.
                if (key.isNullOrBlank() || key == "schema-default") return@OnSharedPreferenceChangeListener
                // Tag the change with its source, then audit it.
                SettingsSourceTag.set(SettingsSourceTag.Source.USER, SettingWriteOrigin.MANUAL_UI)
                // The value is read back from the prefs that fired the change. A removed key reads
                // as null and is audited as the literal "unset".
                val raw = sp.all[key]
                val value = if (raw == null) "unset" else raw.toString()
                auditLocalSettingChange(key, value)
            }
                prefs.registerOnSharedPreferenceChangeListener(auditListener)
            }
        }

        /** Call after every backend (re)registration. Idempotent. */
        fun ensureBackendRegistered() {
            // Does nothing until at least one SettingsManager has been constructed in this
            // process.
            val p = auditPrefs ?: return
            ensureAuditListener(p)
        }
    }

}
