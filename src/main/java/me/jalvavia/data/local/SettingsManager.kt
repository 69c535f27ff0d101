package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages app settings persistence.
 */
class SettingsManager(context: Context) {

    /**
     * displayName is the label shown to the user. It is separate from the constant name, so the
     * label can change without renaming the constant.
     */
    enum class ProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    enum class TablesViewMode {
        AUTO,
        GRID,
        FLOOR_PLAN
    }

    enum class Theme(val displayName: String) {
        SYSTEM("Sistemska"),
        LIGHT("Svijetla"),
        DARK("Tamna")
    }

    /**
     * Property initializers run in declaration order, and several flows below read from prefs as
     * they start, so this must stay above every initializer that calls a read helper. MODE_PRIVATE
     * keeps the file readable only by this app.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private val _language = MutableStateFlow(Language.SRPSKI)
    /**
     * Exposed as a read-only StateFlow type, so callers observe it while assignments go through
     * this class. Every _x/x pair below follows the same pattern.
     */
    val language: StateFlow<Language> = _language

    private val _theme = MutableStateFlow(Theme.SYSTEM)
    val theme: StateFlow<Theme> = _theme

    /** Dark-mode color overrides. */
    private val _darkModeColors = MutableStateFlow(readDarkModeColors())
    val darkModeColors: StateFlow<DarkModeColors> = _darkModeColors

    /**
     * The flow is updated first, so collectors see the new colors before the write is persisted.
     * edit {} applies asynchronously by default. Assigning a value equal to the current one emits
     * nothing, but the prefs write below still runs.
     */
    fun setDarkModeColors(colors: DarkModeColors) {
        _darkModeColors.value = colors
        // All seven keys change in one editor, so a reader never sees half of an update. A null
        // slot removes its key rather than storing an empty value, so the next read returns null
        // for it again.
        prefs.edit {
            if (colors.background != null) putString(KEY_DARK_MODE_BACKGROUND, colors.background.toString()) else remove(KEY_DARK_MODE_BACKGROUND)
            if (colors.muted != null) putString(KEY_DARK_MODE_MUTED, colors.muted.toString()) else remove(KEY_DARK_MODE_MUTED)
            if (colors.mutedForeground != null) putString(KEY_DARK_MODE_MUTED_FOREGROUND, colors.mutedForeground.toString()) else remove(KEY_DARK_MODE_MUTED_FOREGROUND)
            if (colors.card != null) putString(KEY_DARK_MODE_CARD, colors.card.toString()) else remove(KEY_DARK_MODE_CARD)
            if (colors.primary != null) putString(KEY_DARK_MODE_PRIMARY, colors.primary.toString()) else remove(KEY_DARK_MODE_PRIMARY)
            if (colors.primaryForeground != null) putString(KEY_DARK_MODE_PRIMARY_FOREGROUND, colors.primaryForeground.toString()) else remove(KEY_DARK_MODE_PRIMARY_FOREGROUND)
            if (colors.border != null) putString(KEY_DARK_MODE_BORDER, colors.border.toString()) else remove(KEY_DARK_MODE_BORDER)
        }
    }

    private fun readDarkModeColors(): DarkModeColors {
        // A missing key, an empty string or any text that does not parse as an unsigned 64-bit
        // number all give null, which means no override for that slot. A bad entry never throws.
        fun ov(key: String) = prefs.getString(key, null)
            ?.toULongOrNull()?.let { androidx.compose.ui.graphics.Color(it) }
        return DarkModeColors(
            background = ov(KEY_DARK_MODE_BACKGROUND),
            muted = ov(KEY_DARK_MODE_MUTED),
            mutedForeground = ov(KEY_DARK_MODE_MUTED_FOREGROUND),
            card = ov(KEY_DARK_MODE_CARD),
            primary = ov(KEY_DARK_MODE_PRIMARY),
            primaryForeground = ov(KEY_DARK_MODE_PRIMARY_FOREGROUND),
            border = ov(KEY_DARK_MODE_BORDER)
        )
    }

    /** Color of the price text on product tiles. */
    private val _productPriceTextColor = MutableStateFlow(
        readColor(KEY_PRODUCT_PRICE_TEXT_COLOR, DEFAULT_PRODUCT_PRICE_TEXT_COLOR)
    )
    val productPriceTextColor: StateFlow<Int> = _productPriceTextColor

    /** Appearance overrides for the action-button classes. */
    private val _buttonColors = MutableStateFlow(readButtonColors())
    val buttonColors: StateFlow<ButtonColors> = _buttonColors

    /**
     * Unlike the dark-mode slots, every button color is always written, so once saved, all eight
     * keys hold explicit values and later changes to the DEFAULT_BUTTON_* constants no longer
     * reach this device.
     */
    fun setButtonColors(colors: ButtonColors) {
        _buttonColors.value = colors
        prefs.edit {
            putInt(KEY_BUTTON_PRIMARY_BG, colors.primaryBg)
            putInt(KEY_BUTTON_PRIMARY_TEXT, colors.primaryText)
            putInt(KEY_BUTTON_SUCCESS_BG, colors.successBg)
            putInt(KEY_BUTTON_SUCCESS_TEXT, colors.successText)
            putInt(KEY_BUTTON_DANGER_BG, colors.dangerBg)
            putInt(KEY_BUTTON_DANGER_TEXT, colors.dangerText)
            putInt(KEY_BUTTON_SECONDARY_BG, colors.secondaryBg)
            putInt(KEY_BUTTON_SECONDARY_TEXT, colors.secondaryText)
        }
    }

    /**
     * Each key falls back to its own default independently. If only some keys are stored, the
     * result mixes saved values with defaults.
     */
    private fun readButtonColors() = ButtonColors(
        primaryBg = prefs.getInt(KEY_BUTTON_PRIMARY_BG, DEFAULT_BUTTON_PRIMARY_BG),
        primaryText = prefs.getInt(KEY_BUTTON_PRIMARY_TEXT, DEFAULT_BUTTON_PRIMARY_TEXT),
        successBg = prefs.getInt(KEY_BUTTON_SUCCESS_BG, DEFAULT_BUTTON_SUCCESS_BG),
        successText = prefs.getInt(KEY_BUTTON_SUCCESS_TEXT, DEFAULT_BUTTON_SUCCESS_TEXT),
        dangerBg = prefs.getInt(KEY_BUTTON_DANGER_BG, DEFAULT_BUTTON_DANGER_BG),
        dangerText = prefs.getInt(KEY_BUTTON_DANGER_TEXT, DEFAULT_BUTTON_DANGER_TEXT),
        secondaryBg = prefs.getInt(KEY_BUTTON_SECONDARY_BG, DEFAULT_BUTTON_SECONDARY_BG),
        secondaryText = prefs.getInt(KEY_BUTTON_SECONDARY_TEXT, DEFAULT_BUTTON_SECONDARY_TEXT)
    )

    private val _productsViewMode = MutableStateFlow(ProductsViewMode.GRID)
    val productsViewMode: StateFlow<ProductsViewMode> = _productsViewMode

    private val _tablesViewMode = MutableStateFlow(TablesViewMode.GRID)
    val tablesViewMode: StateFlow<TablesViewMode> = _tablesViewMode

    /**
     * The grid starts at DEFAULT_GRID_COLUMNS, which is 3, and is bounded by MIN_GRID_COLUMNS and
     * MAX_GRID_COLUMNS, 2..6.
     */
    private val _gridColumns = MutableStateFlow(DEFAULT_GRID_COLUMNS)
    val gridColumns: StateFlow<Int> = _gridColumns

    // Invoice print settings (ESC/POS)
    private val _printFontSize = MutableStateFlow(DEFAULT_PRINT_FONT_SIZE)
    val printFontSize: StateFlow<Int> = _printFontSize

    private val _printBoldness = MutableStateFlow(DEFAULT_PRINT_BOLDNESS)
    val printBoldness: StateFlow<Int> = _printBoldness

    private val _printQrCodeSize = MutableStateFlow(DEFAULT_PRINT_QR_SIZE)
    val printQrCodeSize: StateFlow<Int> = _printQrCodeSize

    private val _printGrayLevel = MutableStateFlow(DEFAULT_PRINT_GRAY_LEVEL)
    /**
     * The gray level ranges over 1..5 and boldness over 1..5, and both start at 1 and 2
     * respectively.
     */
    val printGrayLevel: StateFlow<Int> = _printGrayLevel

    private val _hideLogoOnCompact = MutableStateFlow(false)
    val hideLogoOnCompact: StateFlow<Boolean> = _hideLogoOnCompact

    // PDF print settings
    private val _pdfLineHeight = MutableStateFlow(DEFAULT_PDF_LINE_HEIGHT)
    /**
     * This is a line-height multiplier, where 1.0 is the default spacing, bounded to 0.8..1.5.
     */
    val pdfLineHeight: StateFlow<Float> = _pdfLineHeight

    private val _pdfItemSpacing = MutableStateFlow(DEFAULT_PDF_ITEM_SPACING)
    val pdfItemSpacing: StateFlow<Int> = _pdfItemSpacing

    // Report PDF font settings
    private val _reportCompanyNameSize = MutableStateFlow(DEFAULT_REPORT_COMPANY_NAME_SIZE)
    val reportCompanyNameSize: StateFlow<Int> = _reportCompanyNameSize
    private val _reportBusinessUnitSize = MutableStateFlow(DEFAULT_REPORT_BUSINESS_UNIT_SIZE)
    val reportBusinessUnitSize: StateFlow<Int> = _reportBusinessUnitSize
    private val _reportTitleSize = MutableStateFlow(DEFAULT_REPORT_TITLE_SIZE)
    val reportTitleSize: StateFlow<Int> = _reportTitleSize
    private val _reportContentSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val reportContentSize: StateFlow<Int> = _reportContentSize
    private val _reportCompanyNameWeight = MutableStateFlow(DEFAULT_REPORT_COMPANY_NAME_WEIGHT)
    val reportCompanyNameWeight: StateFlow<Int> = _reportCompanyNameWeight
    private val _reportBusinessUnitWeight = MutableStateFlow(DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT)
    val reportBusinessUnitWeight: StateFlow<Int> = _reportBusinessUnitWeight
    private val _reportTitleWeight = MutableStateFlow(DEFAULT_REPORT_TITLE_WEIGHT)
    val reportTitleWeight: StateFlow<Int> = _reportTitleWeight
    private val _reportContentWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val reportContentWeight: StateFlow<Int> = _reportContentWeight
    /**
     * There is no separate address default. The address size and weight start from the content
     * defaults, 10 and 4.
     */
    private val _reportAddressSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val reportAddressSize: StateFlow<Int> = _reportAddressSize
    private val _reportAddressWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val reportAddressWeight: StateFlow<Int> = _reportAddressWeight

    // Invoice PDF font settings
    private val _invoiceCompanyNameSize = MutableStateFlow(DEFAULT_REPORT_COMPANY_NAME_SIZE)
    /**
     * The invoice font settings reuse the DEFAULT_REPORT_* constants, so changing one of those
     * moves the invoice default too. Pib, content, total and fiscal all start at 10 and 4.
     */
    val invoiceCompanyNameSize: StateFlow<Int> = _invoiceCompanyNameSize
    private val _invoiceBusinessUnitSize = MutableStateFlow(DEFAULT_REPORT_BUSINESS_UNIT_SIZE)
    val invoiceBusinessUnitSize: StateFlow<Int> = _invoiceBusinessUnitSize
    private val _invoiceCompanyNameWeight = MutableStateFlow(DEFAULT_REPORT_COMPANY_NAME_WEIGHT)
    val invoiceCompanyNameWeight: StateFlow<Int> = _invoiceCompanyNameWeight
    private val _invoiceBusinessUnitWeight = MutableStateFlow(DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT)
    val invoiceBusinessUnitWeight: StateFlow<Int> = _invoiceBusinessUnitWeight
    private val _invoiceAddressSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val invoiceAddressSize: StateFlow<Int> = _invoiceAddressSize
    private val _invoiceAddressWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val invoiceAddressWeight: StateFlow<Int> = _invoiceAddressWeight
    private val _invoicePibSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val invoicePibSize: StateFlow<Int> = _invoicePibSize
    private val _invoicePibWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val invoicePibWeight: StateFlow<Int> = _invoicePibWeight
    private val _invoiceContentSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val invoiceContentSize: StateFlow<Int> = _invoiceContentSize
    private val _invoiceContentWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val invoiceContentWeight: StateFlow<Int> = _invoiceContentWeight
    private val _invoiceTotalSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val invoiceTotalSize: StateFlow<Int> = _invoiceTotalSize
    private val _invoiceTotalWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val invoiceTotalWeight: StateFlow<Int> = _invoiceTotalWeight
    private val _invoiceFiscalSize = MutableStateFlow(DEFAULT_REPORT_CONTENT_SIZE)
    val invoiceFiscalSize: StateFlow<Int> = _invoiceFiscalSize
    private val _invoiceFiscalWeight = MutableStateFlow(DEFAULT_REPORT_CONTENT_WEIGHT)
    val invoiceFiscalWeight: StateFlow<Int> = _invoiceFiscalWeight

    // Additional report-specific settings
    private val _reportSectionHeaderSize = MutableStateFlow(10)
    /**
     * These four start from literals rather than constants. They sit inside the report ranges:
     * sizes 10 and 16 lie within 8..20, and weights 7 and 9 lie within 1..9, where 9 is
     * MAX_REPORT_FONT_WEIGHT.
     */
    val reportSectionHeaderSize: StateFlow<Int> = _reportSectionHeaderSize
    private val _reportSectionHeaderWeight = MutableStateFlow(7)
    val reportSectionHeaderWeight: StateFlow<Int> = _reportSectionHeaderWeight
    private val _reportLargeTotalSize = MutableStateFlow(16)
    val reportLargeTotalSize: StateFlow<Int> = _reportLargeTotalSize
    private val _reportLargeTotalWeight = MutableStateFlow(9)
    val reportLargeTotalWeight: StateFlow<Int> = _reportLargeTotalWeight

    private val _addAsSeparateLineItems = MutableStateFlow(true)
    val addAsSeparateLineItems: StateFlow<Boolean> = _addAsSeparateLineItems

    private val _changeModalEnabled = MutableStateFlow(true)
    val changeModalEnabled: StateFlow<Boolean> = _changeModalEnabled

    /** Rad sa segmentima u POS-u. */
    private val _segmentsEnabled = MutableStateFlow(true)

    companion object {
        const val DEFAULT_APP_TEXT_SCALE = 1.0f
        // This is an IANA region ID of the kind java.time.ZoneId.of accepts.
        const val DEFAULT_APP_TIMEZONE = "Europe/Podgorica"
        const val DEFAULT_BORDER_OPACITY = 0.5f
        const val DEFAULT_BORDER_STRENGTH = 2
        const val DEFAULT_BUTTON_DANGER_BG = -2349530
        const val DEFAULT_BUTTON_DANGER_TEXT = -1
        const val DEFAULT_BUTTON_PRIMARY_BG = -15040577
        const val DEFAULT_BUTTON_PRIMARY_TEXT = -1
        const val DEFAULT_BUTTON_SECONDARY_BG = -9735552
        const val DEFAULT_BUTTON_SECONDARY_TEXT = -1
        const val DEFAULT_BUTTON_SUCCESS_BG = -15293622
        const val DEFAULT_BUTTON_SUCCESS_TEXT = -1
        // Each DEFAULT_* that has a MIN_/MAX_ pair sits inside that range. For example, grid
        // columns default to 3 within 2..6, QR size to 190 within 100..210, print font size to 13
        // within 8..16, and PDF line height to 1.0 within 0.8..1.5.
        const val DEFAULT_GRID_COLUMNS = 3
        const val DEFAULT_GROUPS_CATEGORY_TILE_FRAME = "neutral"
        const val DEFAULT_PDF_ITEM_SPACING = 4
        const val DEFAULT_PDF_LINE_HEIGHT = 1.0f
        const val DEFAULT_PRINT_BOLDNESS = 2
        const val DEFAULT_PRINT_FONT_SIZE = 13
        const val DEFAULT_PRINT_GRAY_LEVEL = 1
        const val DEFAULT_PRINT_QR_SIZE = 190
        const val DEFAULT_PRODUCT_PRICE_TEXT_COLOR = -1671646
        const val DEFAULT_REPORT_BUSINESS_UNIT_SIZE = 11
        const val DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT = 6
        const val DEFAULT_REPORT_COMPANY_NAME_SIZE = 12
        const val DEFAULT_REPORT_COMPANY_NAME_WEIGHT = 7
        const val DEFAULT_REPORT_CONTENT_SIZE = 10
        const val DEFAULT_REPORT_CONTENT_WEIGHT = 4
        const val DEFAULT_REPORT_TITLE_SIZE = 12
        const val DEFAULT_REPORT_TITLE_WEIGHT = 7
        const val DEFAULT_TABLET_CATEGORY_ROWS = 0
        const val DEFAULT_TABLET_CATEGORY_SCALE = 1.0f
        const val DEFAULT_TABLET_GRID_BUTTON_SCALE = 1.0f
        const val DEFAULT_TABLET_GRID_COLUMNS = 4
        const val DEFAULT_TABLET_GRID_TEXT_SCALE = 1.0f
        const val DEFAULT_UI_SCALE = 1.0f

        // These strings are the names stored on disk. Changing one orphans the value already saved
        // under the old name, and the setting reads back as its default.
        private const val KEY_ADD_AS_SEPARATE_LINE_ITEMS = "add_as_separate_line_items"
        private const val KEY_APP_TEXT_SCALE = "app_text_scale"
        private const val KEY_APP_TIMEZONE = "app_timezone"
        private const val KEY_BORDER_OPACITY = "border_opacity"
        private const val KEY_BORDER_STRENGTH = "border_strength"
        private const val KEY_BUTTON_DANGER_BG = "button_danger_bg"
        private const val KEY_BUTTON_DANGER_TEXT = "button_danger_text"
        private const val KEY_BUTTON_PRIMARY_BG = "button_primary_bg"
        private const val KEY_BUTTON_PRIMARY_TEXT = "button_primary_text"
        private const val KEY_BUTTON_SECONDARY_BG = "button_secondary_bg"
        private const val KEY_BUTTON_SECONDARY_TEXT = "button_secondary_text"
        private const val KEY_BUTTON_SUCCESS_BG = "button_success_bg"
        private const val KEY_BUTTON_SUCCESS_TEXT = "button_success_text"
        private const val KEY_CACHED_COMPANY_SNAPSHOT = "cached_company_snapshot"
        // This is a prefix, not a full key. It ends in an underscore so that a suffix can be
        // appended to form one key per entry.
        private const val KEY_CASH_DEPOSIT_DATE_PREFIX = "cash_deposit_date_"
        private const val KEY_CATEGORY_TABS_STYLE = "category_tabs_style"
        private const val KEY_CERT_HINT_VALID_UNTIL = "certificate_hint_valid_until"
        private const val KEY_CHANGE_MODAL_ENABLED = "change_modal_enabled"
        private const val KEY_DARK_MODE_BACKGROUND = "dark_mode_background"
        private const val KEY_DARK_MODE_BORDER = "dark_mode_border"
        private const val KEY_DARK_MODE_CARD = "dark_mode_card"
        private const val KEY_DARK_MODE_MUTED = "dark_mode_muted"
        private const val KEY_DARK_MODE_MUTED_FOREGROUND = "dark_mode_muted_foreground"
        private const val KEY_DARK_MODE_PRIMARY = "dark_mode_primary"
        private const val KEY_DARK_MODE_PRIMARY_FOREGROUND = "dark_mode_primary_foreground"
        private const val KEY_GLOBAL_PRODUCT_COLOR = "global_product_color"
        private const val KEY_GRID_COLUMNS = "grid_columns"
        private const val KEY_GROUPS_CATEGORY_TILE_FRAME = "groups_category_tile_frame"
        private const val KEY_GROUPS_FLAT_CATEGORIES = "groups_flat_categories"
        private const val KEY_GROUPS_LARGE_CATEGORY_TILES = "groups_large_category_tiles"
        private const val KEY_HIDE_LOGO_ON_COMPACT = "hide_logo_on_compact"
        // This key's string begins with the hide_logo_on_compact string. Any code that matches
        // keys by prefix would catch both.
        private const val KEY_HIDE_LOGO_SEEDED = "hide_logo_on_compact_seeded"
        private const val KEY_INVOICE_ADDRESS_SIZE = "invoice_address_size"
        private const val KEY_INVOICE_ADDRESS_WEIGHT = "invoice_address_weight"
        private const val KEY_INVOICE_BUSINESS_UNIT_SIZE = "invoice_business_unit_size"
        private const val KEY_INVOICE_BUSINESS_UNIT_WEIGHT = "invoice_business_unit_weight"
        private const val KEY_INVOICE_COMPANY_NAME_SIZE = "invoice_company_name_size"
        private const val KEY_INVOICE_COMPANY_NAME_WEIGHT = "invoice_company_name_weight"
        private const val KEY_INVOICE_CONTENT_SIZE = "invoice_content_size"
        private const val KEY_INVOICE_CONTENT_WEIGHT = "invoice_content_weight"
        private const val KEY_INVOICE_FISCAL_SIZE = "invoice_fiscal_size"
        private const val KEY_INVOICE_FISCAL_WEIGHT = "invoice_fiscal_weight"
        private const val KEY_INVOICE_PIB_SIZE = "invoice_pib_size"
        private const val KEY_INVOICE_PIB_WEIGHT = "invoice_pib_weight"
        private const val KEY_INVOICE_TOTAL_SIZE = "invoice_total_size"
        private const val KEY_INVOICE_TOTAL_WEIGHT = "invoice_total_weight"
        private const val KEY_KITCHEN_READY_ALERT = "kitchen_ready_alert"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_PDF_ITEM_SPACING = "pdf_item_spacing"
        private const val KEY_PDF_LINE_HEIGHT = "pdf_line_height"
        private const val KEY_PORTRAIT_CART_MODE = "portrait_cart_mode"
        private const val KEY_PORTRAIT_CART_PRODUCTS_VIEW_MODE = "portrait_cart_products_view_mode"
        private const val KEY_PORTRAIT_CART_SELECTION_MODE = "portrait_cart_selection_mode"
        private const val KEY_PRINTER_TYPE = "printer_type"
        private const val KEY_PRINT_BOLDNESS = "print_boldness"
        private const val KEY_PRINT_FONT_SIZE = "print_font_size"
        private const val KEY_PRINT_GRAY_LEVEL = "print_gray_level"
        private const val KEY_PRINT_QR_SIZE = "print_qr_size"
        private const val KEY_PRODUCTS_VIEW_MODE = "products_view_mode"
        private const val KEY_PRODUCT_PRICE_TEXT_COLOR = "product_price_text_color"
        private const val KEY_REPORT_ADDRESS_SIZE = "report_address_size"
        private const val KEY_REPORT_ADDRESS_WEIGHT = "report_address_weight"
        private const val KEY_REPORT_BUSINESS_UNIT_SIZE = "report_business_unit_size"
        private const val KEY_REPORT_BUSINESS_UNIT_WEIGHT = "report_business_unit_weight"
        private const val KEY_REPORT_COMPANY_NAME_SIZE = "report_company_name_size"
        private const val KEY_REPORT_COMPANY_NAME_WEIGHT = "report_company_name_weight"
        private const val KEY_REPORT_CONTENT_SIZE = "report_content_size"
        private const val KEY_REPORT_CONTENT_WEIGHT = "report_content_weight"
        private const val KEY_REPORT_LARGE_TOTAL_SIZE = "report_large_total_size"
        private const val KEY_REPORT_LARGE_TOTAL_WEIGHT = "report_large_total_weight"
        private const val KEY_REPORT_PDF_PREVIEW = "report_pdf_preview"
        private const val KEY_REPORT_SECTION_HEADER_SIZE = "report_section_header_size"
        private const val KEY_REPORT_SECTION_HEADER_WEIGHT = "report_section_header_weight"
        private const val KEY_REPORT_TITLE_SIZE = "report_title_size"
        private const val KEY_REPORT_TITLE_WEIGHT = "report_title_weight"
        private const val KEY_SEGMENTS_ENABLED = "segments_enabled"
        private const val KEY_SERIAL_BAUD_RATE = "serial_baud_rate"
        private const val KEY_SERIAL_PORT_PATH = "serial_port_path"
        private const val KEY_SHOW_LOGOUT_CONFIRM = "show_logout_confirm"
        private const val KEY_SHOW_LOGOUT_HOME = "show_logout_home"
        private const val KEY_SHOW_LOGOUT_SALES = "show_logout_sales"
        private const val KEY_SHOW_ONLY_MAIN_CATEGORIES = "show_only_main_categories"
        private const val KEY_SHUTOFF_CHECK_AT = "shutoff_check_at"
        private const val KEY_SHUTOFF_CHECK_HINT = "shutoff_check_hint"
        private const val KEY_SHUTOFF_CHECK_SCHEMA = "shutoff_check_schema"
        private const val KEY_SHUTOFF_CHECK_TERMINAL_ID = "shutoff_check_terminal_id"
        private const val KEY_TABLES_VIEW_MODE = "tables_view_mode"
        private const val KEY_TABLET_CATEGORY_ROWS = "tablet_category_rows"
        private const val KEY_TABLET_CATEGORY_SCALE = "tablet_category_scale"
        private const val KEY_TABLET_GRID_BUTTON_SCALE = "tablet_grid_button_scale"
        private const val KEY_TABLET_GRID_COLOR_SCHEME = "tablet_grid_color_scheme"
        private const val KEY_TABLET_GRID_COLUMNS = "tablet_grid_columns"
        private const val KEY_TABLET_GRID_TEXT_SCALE = "tablet_grid_text_scale"
        private const val KEY_TABLET_GRID_UPPERCASE_NAMES = "tablet_grid_uppercase_names"
        private const val KEY_TABLET_LAYOUT = "tablet_layout"
        private const val KEY_TABLET_PANEL_RATIO = "tablet_panel_ratio"
        private const val KEY_THEME = "theme"
        private const val KEY_UI_SCALE = "ui_scale"
        private const val KEY_USE_ESCPOS_PRINTING = "use_escpos_printing"

        // These MIN_/MAX_ constants are inclusive bounds, paired by name with the DEFAULT_* and
        // KEY_* constants of the same setting.
        const val MAX_APP_TEXT_SCALE = 1.5f
        const val MAX_BORDER_OPACITY = 1.0f
        const val MAX_BORDER_STRENGTH = 5
        const val MAX_GRID_COLUMNS = 6
        const val MAX_PDF_ITEM_SPACING = 20
        const val MAX_PDF_LINE_HEIGHT = 1.5f
        const val MAX_PRINT_BOLDNESS = 5
        const val MAX_PRINT_FONT_SIZE = 16
        const val MAX_PRINT_GRAY_LEVEL = 5
        const val MAX_PRINT_QR_SIZE = 210
        const val MAX_REPORT_FONT_SIZE = 20
        const val MAX_REPORT_FONT_WEIGHT = 9
        const val MAX_TABLET_CATEGORY_SCALE = 2.0f
        const val MAX_TABLET_GRID_BUTTON_SCALE = 2.0f
        const val MAX_TABLET_GRID_TEXT_SCALE = 2.5f
        const val MAX_UI_SCALE = 2.0f
        const val MIN_APP_TEXT_SCALE = 0.8f
        const val MIN_BORDER_OPACITY = 0.2f
        const val MIN_BORDER_STRENGTH = 1
        const val MIN_GRID_COLUMNS = 2
        const val MIN_PDF_ITEM_SPACING = 0
        const val MIN_PDF_LINE_HEIGHT = 0.8f
        const val MIN_PRINT_BOLDNESS = 1
        const val MIN_PRINT_FONT_SIZE = 8
        const val MIN_PRINT_GRAY_LEVEL = 1
        const val MIN_PRINT_QR_SIZE = 100
        const val MIN_REPORT_FONT_SIZE = 8
        const val MIN_REPORT_FONT_WEIGHT = 1
        const val MIN_TABLET_CATEGORY_SCALE = 0.8f
        const val MIN_TABLET_GRID_BUTTON_SCALE = 0.8f
        const val MIN_TABLET_GRID_TEXT_SCALE = 0.8f
        const val MIN_UI_SCALE = 0.8f

        // This is the preferences file name. Renaming it starts the app on an empty file, so every
        // stored setting falls back to its default.
        private const val PREF_NAME = "app_settings"
        private const val TAG = "SettingsManager"

        // SharedPreferences holds registered change listeners only weakly, so a listener has to be
        // kept in a field like this to keep receiving callbacks. Companion state is per process
        // and shared by every SettingsManager instance.
        private var auditListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        // Atomic, so it can be changed from several threads without a lock.
        private val remoteApplyDepth = AtomicInteger(0)
        // Once set, these flags stay set for the life of the process, so whatever they guard
        // happens at most once per process rather than once per instance.
        private val unofferedLanguageLogged = AtomicBoolean(false)
        private val qrSizeClampLogged = AtomicBoolean(false)
    }
}
