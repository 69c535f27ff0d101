package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.util.log.FileLogger

/**
 * Manages app settings like language and theme
 */
class SettingsManager(context: Context) {

    companion object {
        /**
         * The file name and every key below are what is on disk. Changing any of them leaves the
         * saved value behind, and the default is read instead.
         */
        private const val PREFS_NAME = "settings_prefs"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_THEME = "theme"

        // Dark mode color keys
        private const val KEY_DARK_MODE_BACKGROUND = "dark_mode_background"
        private const val KEY_DARK_MODE_CARD = "dark_mode_card"
        private const val KEY_DARK_MODE_PRIMARY = "dark_mode_primary"
        private const val KEY_DARK_MODE_PRIMARY_FG = "dark_mode_primary_foreground"
        private const val KEY_DARK_MODE_MUTED = "dark_mode_muted"
        private const val KEY_DARK_MODE_MUTED_FG = "dark_mode_muted_foreground"
        private const val KEY_DARK_MODE_BORDER = "dark_mode_border"

        // Button color keys
        private const val KEY_BUTTON_PRIMARY_BG = "button_primary_bg"
        private const val KEY_BUTTON_PRIMARY_TEXT = "button_primary_text"
        private const val KEY_BUTTON_SECONDARY_BG = "button_secondary_bg"
        private const val KEY_BUTTON_SECONDARY_TEXT = "button_secondary_text"
        private const val KEY_BUTTON_DANGER_BG = "button_danger_bg"
        private const val KEY_BUTTON_DANGER_TEXT = "button_danger_text"
        private const val KEY_BUTTON_SUCCESS_BG = "button_success_bg"
        private const val KEY_BUTTON_SUCCESS_TEXT = "button_success_text"

        // Product price text color key
        private const val KEY_PRODUCT_PRICE_TEXT_COLOR = "product_price_text_color"

        // Products view mode
        private const val KEY_PRODUCTS_VIEW_MODE = "products_view_mode"
        private const val KEY_TABLES_VIEW_MODE = "tables_view_mode"

        // Grid columns setting
        private const val KEY_GRID_COLUMNS = "grid_columns"

        private const val KEY_PRINT_FONT_SIZE = "print_font_size"
        private const val KEY_PRINT_BOLDNESS = "print_boldness"
        private const val KEY_PRINT_QR_SIZE = "print_qr_size"
        private const val KEY_PRINT_GRAY_LEVEL = "print_gray_level"
        private const val KEY_HIDE_LOGO_ON_COMPACT = "hide_logo_on_compact"

        // Default values
        const val DEFAULT_PRODUCT_PRICE_COLOR = -1671646

        // Each of these notices is logged at most once per process
        private val unofferedLanguageLogged = AtomicBoolean(false)
        /**
         * Shared by every SettingsManager instance, like the language flag above.
         */
        private val qrSizeClampLogged = AtomicBoolean(false)
    }

    /**
     * Stored by constant name; renaming a constant makes saved choices fall back to GRID.
     */
    enum class ProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    /**
     * Stored by constant name; renaming a constant makes saved choices fall back to AUTO.
     */
    enum class TablesViewMode {
        AUTO,
        GRID,
        FLOOR_PLAN
    }

    /**
     * Themes are stored by constant name, not displayName. The display text can change freely, but
     * renaming a constant makes saved choices fall back to SYSTEM.
     */
    enum class Theme(val displayName: String) {
        SYSTEM("Sistemska"),
        LIGHT("Svijetla"),
        DARK("Tamna")
    }

    /**
     * This must stay above the StateFlow fields. Their initialisers call the getters, which read
     * prefs, and Kotlin runs property initialisers in declaration order. If it were moved below
     * them, construction would hit a null prefs.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // StateFlows
    private val _language = MutableStateFlow(getLanguage())
    /**
     * Each flow starts from prefs at construction, so it reflects storage as it was when this
     * manager was created.
     */
    private val _theme = MutableStateFlow(getTheme())
    private val _darkModeColors = MutableStateFlow(getDarkModeColors())
    private val _productPriceTextColor = MutableStateFlow(getProductPriceTextColor())
    private val _buttonColors = MutableStateFlow(getButtonColors())
    private val _productsViewMode = MutableStateFlow(getProductsViewMode())
    private val _tablesViewMode = MutableStateFlow(getTablesViewMode())
    private val _gridColumns = MutableStateFlow(getGridColumns())
    private val _printFontSize = MutableStateFlow(getPrintFontSize())
    private val _printBoldness = MutableStateFlow(getPrintBoldness())
    private val _printQrCodeSize = MutableStateFlow(getPrintQrCodeSize())
    private val _printGrayLevel = MutableStateFlow(getPrintGrayLevel())
    private val _hideLogoOnCompact = MutableStateFlow(getHideLogoOnCompact())

    val language: StateFlow<Language> = _language.asStateFlow()
    val theme: StateFlow<Theme> = _theme.asStateFlow()
    val darkModeColors: StateFlow<DarkModeColors> = _darkModeColors.asStateFlow()
    val productPriceTextColor: StateFlow<Int> = _productPriceTextColor.asStateFlow()
    val buttonColors: StateFlow<ButtonColors> = _buttonColors.asStateFlow()
    val productsViewMode: StateFlow<ProductsViewMode> = _productsViewMode.asStateFlow()
    val tablesViewMode: StateFlow<TablesViewMode> = _tablesViewMode.asStateFlow()
    val gridColumns: StateFlow<Int> = _gridColumns.asStateFlow()
    val printFontSize: StateFlow<Int> = _printFontSize.asStateFlow()
    val printBoldness: StateFlow<Int> = _printBoldness.asStateFlow()
    val printQrCodeSize: StateFlow<Int> = _printQrCodeSize.asStateFlow()
    val printGrayLevel: StateFlow<Int> = _printGrayLevel.asStateFlow()
    val hideLogoOnCompact: StateFlow<Boolean> = _hideLogoOnCompact.asStateFlow()

    // Language settings
    fun getLanguage(): Language {
        val stored = prefs.getString(KEY_LANGUAGE, Language.MONTENEGRIN.code)
        val effective = Language.effective(stored)
        // When the stored code is not the language shown, say so once so the
        // substitution leaves a trace in the log.
        if (effective.code != stored && unofferedLanguageLogged.compareAndSet(false, true)) {
            // The flag lives in the companion object, so this notice appears once per process, not
            // once per instance. Mismatches after the first go unlogged.
            FileLogger.i(
                "SettingsManager",
                "[locale] stored language '$stored' is not offered — the app shows ${effective.displayName}"
            )
        }
        return effective
    }

    fun setLanguage(language: Language) {
        // Neither prefs nor the flow changes, so observers keep the current language and only the
        // warning records the call.
        if (!language.offered) {
            // Store nothing for a language that is not offered.
            FileLogger.w("SettingsManager", "[locale] ${language.code} not set — it is not offered")
            return
        }
        // Storage is written before the flow changes, so a collector that calls getLanguage() on
        // emission reads the new code.
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
        _language.value = language
    }

    // Theme settings
    fun getTheme(): Theme {
        // An unknown name falls back instead of throwing. The elvis only satisfies the nullable
        // return type, since getString with a non-null default returns that default for a missing
        // key.
        val name = prefs.getString(KEY_THEME, Theme.SYSTEM.name) ?: Theme.SYSTEM.name
        return try {
            Theme.valueOf(name)
        } catch (e: IllegalArgumentException) {
            Theme.SYSTEM
        }
    }

    fun setTheme(theme: Theme) {
        prefs.edit().putString(KEY_THEME, theme.name).apply()
        _theme.value = theme
    }

    // Dark mode colors settings; a stored 0 reads as unset
    fun getDarkModeColors(): DarkModeColors {
        // Because 0 means unset, a colour value of exactly 0 cannot be kept as an override. It is
        // written, but it reads back as null, which is the same as clearing it.
        return DarkModeColors(
            background = prefs.getInt(KEY_DARK_MODE_BACKGROUND, 0).takeIf { it != 0 },
            card = prefs.getInt(KEY_DARK_MODE_CARD, 0).takeIf { it != 0 },
            primary = prefs.getInt(KEY_DARK_MODE_PRIMARY, 0).takeIf { it != 0 },
            primaryForeground = prefs.getInt(KEY_DARK_MODE_PRIMARY_FG, 0).takeIf { it != 0 },
            muted = prefs.getInt(KEY_DARK_MODE_MUTED, 0).takeIf { it != 0 },
            mutedForeground = prefs.getInt(KEY_DARK_MODE_MUTED_FG, 0).takeIf { it != 0 },
            border = prefs.getInt(KEY_DARK_MODE_BORDER, 0).takeIf { it != 0 }
        )
    }

    /**
     * Update a dark mode color. A null color clears the override from storage.
     */
    fun setDarkModeColor(key: String, color: Int?) {
        if (color != null) {
            prefs.edit().putInt(key, color).apply()
        } else {
            prefs.edit().remove(key).apply()
        }
        // The flow is refilled from prefs rather than patched. apply() updates the in-memory
        // preferences at once, so this read already sees the write before it reaches disk.
        _darkModeColors.value = getDarkModeColors()
    }

    fun setDarkModeBackground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_BACKGROUND, color)
    fun setDarkModeCard(color: Int?) = setDarkModeColor(KEY_DARK_MODE_CARD, color)
    fun setDarkModePrimary(color: Int?) = setDarkModeColor(KEY_DARK_MODE_PRIMARY, color)
    fun setDarkModePrimaryForeground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_PRIMARY_FG, color)
    fun setDarkModeMuted(color: Int?) = setDarkModeColor(KEY_DARK_MODE_MUTED, color)
    fun setDarkModeMutedForeground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_MUTED_FG, color)
    fun setDarkModeBorder(color: Int?) = setDarkModeColor(KEY_DARK_MODE_BORDER, color)

    /**
     * Reset dark mode colors. With [preset] supplied this rewrites every dark
     * mode colour from that theme instead of clearing the overrides. Without a
     * preset it clears the overrides, so the built-in theme shows through again.
     */
    fun resetDarkModeColors(preset: ThemePreset? = null) {
        // A preset value of 0 is stored but reads back as unset, so the flow gets null for that
        // slot instead of the preset's colour.
        if (preset != null) {
            prefs.edit()
                .putInt(KEY_DARK_MODE_BACKGROUND, preset.darkBackground)
                .putInt(KEY_DARK_MODE_CARD, preset.darkCard)
                .putInt(KEY_DARK_MODE_PRIMARY, preset.darkPrimary)
                .putInt(KEY_DARK_MODE_PRIMARY_FG, preset.darkPrimaryForeground)
                .putInt(KEY_DARK_MODE_MUTED, preset.darkMuted)
                .putInt(KEY_DARK_MODE_MUTED_FG, preset.darkMutedForeground)
                .putInt(KEY_DARK_MODE_BORDER, preset.darkBorder)
                .apply()
            _darkModeColors.value = getDarkModeColors()
        } else {
            prefs.edit()
                .remove(KEY_DARK_MODE_BACKGROUND)
                .remove(KEY_DARK_MODE_CARD)
                .remove(KEY_DARK_MODE_PRIMARY)
                .remove(KEY_DARK_MODE_PRIMARY_FG)
                .remove(KEY_DARK_MODE_MUTED)
                .remove(KEY_DARK_MODE_MUTED_FG)
                .remove(KEY_DARK_MODE_BORDER)
                .apply()
            // This is published directly instead of reread, since every dark mode key was just
            // removed.
            _darkModeColors.value = DarkModeColors()
        }
        FileLogger.i(
            "SettingsManager",
            "[colors] dark colours reset to " +
                (if (preset != null) "theme ${preset.label}" else "the built-in theme")
        )
    }

    // Product price text color settings
    fun getProductPriceTextColor(): Int {
        // Unlike the button and dark mode colours, a stored 0 is returned as it is here. Only a
        // missing key yields the default.
        return prefs.getInt(KEY_PRODUCT_PRICE_TEXT_COLOR, DEFAULT_PRODUCT_PRICE_COLOR)
    }

    fun setProductPriceTextColor(color: Int) {
        prefs.edit().putInt(KEY_PRODUCT_PRICE_TEXT_COLOR, color).apply()
        _productPriceTextColor.value = color
    }

    fun resetProductPriceTextColor() {
        prefs.edit().remove(KEY_PRODUCT_PRICE_TEXT_COLOR).apply()
        // This is set straight to the default because that is what getProductPriceTextColor
        // returns once the key is gone.
        _productPriceTextColor.value = DEFAULT_PRODUCT_PRICE_COLOR
    }

    // Button colors settings; a stored 0 reads as unset
    fun getButtonColors(): ButtonColors {
        return ButtonColors(
            primaryBackground = prefs.getInt(KEY_BUTTON_PRIMARY_BG, 0).takeIf { it != 0 },
            primaryText = prefs.getInt(KEY_BUTTON_PRIMARY_TEXT, 0).takeIf { it != 0 },
            secondaryBackground = prefs.getInt(KEY_BUTTON_SECONDARY_BG, 0).takeIf { it != 0 },
            secondaryText = prefs.getInt(KEY_BUTTON_SECONDARY_TEXT, 0).takeIf { it != 0 },
            dangerBackground = prefs.getInt(KEY_BUTTON_DANGER_BG, 0).takeIf { it != 0 },
            dangerText = prefs.getInt(KEY_BUTTON_DANGER_TEXT, 0).takeIf { it != 0 },
            successBackground = prefs.getInt(KEY_BUTTON_SUCCESS_BG, 0).takeIf { it != 0 },
            successText = prefs.getInt(KEY_BUTTON_SUCCESS_TEXT, 0).takeIf { it != 0 }
        )
    }

    /**
     * Update a button colour. A null color clears the override from storage.
     */
    private fun setButtonColor(key: String, color: Int?) {
        if (color != null) {
            prefs.edit().putInt(key, color).apply()
        } else {
            prefs.edit().remove(key).apply()
        }
        _buttonColors.value = getButtonColors()
    }

    fun setButtonPrimaryBackground(color: Int?) = setButtonColor(KEY_BUTTON_PRIMARY_BG, color)
    fun setButtonPrimaryText(color: Int?) = setButtonColor(KEY_BUTTON_PRIMARY_TEXT, color)
    fun setButtonSecondaryBackground(color: Int?) = setButtonColor(KEY_BUTTON_SECONDARY_BG, color)
    fun setButtonSecondaryText(color: Int?) = setButtonColor(KEY_BUTTON_SECONDARY_TEXT, color)
    fun setButtonDangerBackground(color: Int?) = setButtonColor(KEY_BUTTON_DANGER_BG, color)
    fun setButtonDangerText(color: Int?) = setButtonColor(KEY_BUTTON_DANGER_TEXT, color)
    fun setButtonSuccessBackground(color: Int?) = setButtonColor(KEY_BUTTON_SUCCESS_BG, color)
    fun setButtonSuccessText(color: Int?) = setButtonColor(KEY_BUTTON_SUCCESS_TEXT, color)

    // Reset to default
    fun resetButtonColors() {
        prefs.edit()
            .remove(KEY_BUTTON_PRIMARY_BG)
            .remove(KEY_BUTTON_PRIMARY_TEXT)
            .remove(KEY_BUTTON_SECONDARY_BG)
            .remove(KEY_BUTTON_SECONDARY_TEXT)
            .remove(KEY_BUTTON_DANGER_BG)
            .remove(KEY_BUTTON_DANGER_TEXT)
            .remove(KEY_BUTTON_SUCCESS_BG)
            .remove(KEY_BUTTON_SUCCESS_TEXT)
            .apply()
        // Published directly instead of reread, since every button key was just removed.
        _buttonColors.value = ButtonColors()
    }

    // applyThemePreset applies a complete ThemePreset by writing all 8 button colors
    // and all 7 dark mode colors.
    fun applyThemePreset(preset: ThemePreset) {
        // One editor holds all fifteen writes, so they reach prefs together in a single apply()
        // and storage never holds half a preset.
        prefs.edit()
            .putInt(KEY_BUTTON_PRIMARY_BG, preset.primaryBg)
            .putInt(KEY_BUTTON_PRIMARY_TEXT, preset.primaryText)
            .putInt(KEY_BUTTON_SECONDARY_BG, preset.secondaryBg)
            .putInt(KEY_BUTTON_SECONDARY_TEXT, preset.secondaryText)
            .putInt(KEY_BUTTON_DANGER_BG, preset.dangerBg)
            .putInt(KEY_BUTTON_DANGER_TEXT, preset.dangerText)
            .putInt(KEY_BUTTON_SUCCESS_BG, preset.successBg)
            .putInt(KEY_BUTTON_SUCCESS_TEXT, preset.successText)
            .putInt(KEY_DARK_MODE_BACKGROUND, preset.darkBackground)
            .putInt(KEY_DARK_MODE_CARD, preset.darkCard)
            .putInt(KEY_DARK_MODE_PRIMARY, preset.darkPrimary)
            .putInt(KEY_DARK_MODE_PRIMARY_FG, preset.darkPrimaryForeground)
            .putInt(KEY_DARK_MODE_MUTED, preset.darkMuted)
            .putInt(KEY_DARK_MODE_MUTED_FG, preset.darkMutedForeground)
            .putInt(KEY_DARK_MODE_BORDER, preset.darkBorder)
            .apply()
        _buttonColors.value = getButtonColors()
        // The two flows are set one after the other. A collector combining both can briefly see
        // the new button colours alongside the old dark mode colours.
        _darkModeColors.value = getDarkModeColors()
    }

    // detectActivePreset checks if the current button and dark mode colors match a known preset.
    // Unset button colors count as the built-in defaults, unset dark mode colors as those of ATLAS.
    // Returns the matching ThemePreset, or null if colors are custom.
    fun detectActivePreset(): ThemePreset? {
        val c = getButtonColors()
        val dm = getDarkModeColors()
        val fallback = ThemePreset.ATLAS

        for (preset in ThemePreset.entries) {
            // Unset button colours compare as these built-in defaults. The literals need toInt()
            // because hex literals above Int.MAX_VALUE are Long. toInt() keeps the low 32 bits,
            // giving the negative Int that getInt returns for the same colour.
            if ((c.primaryBackground ?: 0xFF1A7FBF.toInt()) == preset.primaryBg
                && (c.primaryText ?: 0xFFFFFFFF.toInt()) == preset.primaryText
                && (c.secondaryBackground ?: 0xFF6B7280.toInt()) == preset.secondaryBg
                && (c.secondaryText ?: 0xFFFFFFFF.toInt()) == preset.secondaryText
                && (c.dangerBackground ?: 0xFFDC2626.toInt()) == preset.dangerBg
                && (c.dangerText ?: 0xFFFFFFFF.toInt()) == preset.dangerText
                && (c.successBackground ?: 0xFF16A34A.toInt()) == preset.successBg
                && (c.successText ?: 0xFFFFFFFF.toInt()) == preset.successText
                && (dm.background ?: fallback.darkBackground) == preset.darkBackground
                && (dm.card ?: fallback.darkCard) == preset.darkCard
                && (dm.primary ?: fallback.darkPrimary) == preset.darkPrimary
                && (dm.primaryForeground ?: fallback.darkPrimaryForeground) == preset.darkPrimaryForeground
                && (dm.muted ?: fallback.darkMuted) == preset.darkMuted
                && (dm.mutedForeground ?: fallback.darkMutedForeground) == preset.darkMutedForeground
                && (dm.border ?: fallback.darkBorder) == preset.darkBorder
            ) {
                // Presets are checked in declaration order, so if two presets shared all fifteen
                // colours, the earlier one would always be reported.
                return preset
            }
        }
        // A single differing colour among the fifteen makes the whole set count as custom.
        return null
    }

    // Products view mode settings
    fun getProductsViewMode(): ProductsViewMode {
        val name = prefs.getString(KEY_PRODUCTS_VIEW_MODE, ProductsViewMode.GRID.name)
            ?: ProductsViewMode.GRID.name
        return try {
            ProductsViewMode.valueOf(name)
        } catch (e: IllegalArgumentException) {
            ProductsViewMode.GRID
        }
    }

    fun setProductsViewMode(mode: ProductsViewMode) {
        prefs.edit().putString(KEY_PRODUCTS_VIEW_MODE, mode.name).apply()
        _productsViewMode.value = mode
    }

    // Tables view mode settings (default AUTO)
    fun getTablesViewMode(): TablesViewMode {
        val name = prefs.getString(KEY_TABLES_VIEW_MODE, TablesViewMode.AUTO.name)
            ?: TablesViewMode.AUTO.name
        return try {
            TablesViewMode.valueOf(name)
        } catch (e: IllegalArgumentException) {
            TablesViewMode.AUTO
        }
    }

    fun setTablesViewMode(mode: TablesViewMode) {
        prefs.edit().putString(KEY_TABLES_VIEW_MODE, mode.name).apply()
        _tablesViewMode.value = mode
    }

    // Grid columns settings
    fun getGridColumns(): Int {
        // The stored value is returned as it is; the 2–6 range is enforced only in setGridColumns.
        return prefs.getInt(KEY_GRID_COLUMNS, 3)
    }

    fun setGridColumns(columns: Int) {
        // Out-of-range requests are bounded rather than refused: 8 becomes 6, 1 becomes 2, and the
        // flow receives the bounded value.
        val clamped = columns.coerceIn(2, 6)
        prefs.edit().putInt(KEY_GRID_COLUMNS, clamped).apply()
        _gridColumns.value = clamped
    }

    // Print font size settings (8-16, default 13)
    fun getPrintFontSize(): Int {
        return prefs.getInt(KEY_PRINT_FONT_SIZE, 13)
    }

    fun setPrintFontSize(size: Int) {
        // For example, 20 stores 16 and 4 stores 8.
        val clamped = size.coerceIn(8, 16)
        prefs.edit().putInt(KEY_PRINT_FONT_SIZE, clamped).apply()
        _printFontSize.value = clamped
    }

    // Print boldness settings (1-5, default 2)
    fun getPrintBoldness(): Int {
        return prefs.getInt(KEY_PRINT_BOLDNESS, 2)
    }

    fun setPrintBoldness(level: Int) {
        // For example, 9 stores 5 and 0 stores 1.
        val clamped = level.coerceIn(1, 5)
        prefs.edit().putInt(KEY_PRINT_BOLDNESS, clamped).apply()
        _printBoldness.value = clamped
    }

    // Print QR code size settings (100-210, default 190). A stored value is
    // read through effectivePrintQrSize, so receipts only use a size in range.
    fun getPrintQrCodeSize(): Int {
        val stored = prefs.getInt(KEY_PRINT_QR_SIZE, 190)
        val effective = effectivePrintQrSize(stored)
        // Logged once per process.
        if (effective != stored && qrSizeClampLogged.compareAndSet(false, true)) {
            // The comparison with the raw stored value makes the notice fire only when
            // effectivePrintQrSize changed it, and compareAndSet limits it to the first such read.
            FileLogger.i(
                "SettingsManager",
                "[print] stored QR size $stored is outside 100–210 — receipts use $effective"
            )
        }
        return effective
    }

    fun setPrintQrCodeSize(size: Int) {
        // Only sizes above the limit are logged; a size below 100 is raised silently. For example,
        // 250 stores 210 and 50 stores 100.
        if (size > 210) {
            FileLogger.i(
                "SettingsManager",
                "[print] QR size $size asked for — stored 210, the most the paper fits"
            )
        }
        val clamped = size.coerceIn(100, 210)
        prefs.edit().putInt(KEY_PRINT_QR_SIZE, clamped).apply()
        _printQrCodeSize.value = clamped
    }

    // Print gray level settings (1-5, default 1)
    fun getPrintGrayLevel(): Int {
        return prefs.getInt(KEY_PRINT_GRAY_LEVEL, 1)
    }

    fun setPrintGrayLevel(level: Int) {
        // Same 1–5 bounds as boldness; 0 stores 1.
        val clamped = level.coerceIn(1, 5)
        prefs.edit().putInt(KEY_PRINT_GRAY_LEVEL, clamped).apply()
        _printGrayLevel.value = clamped
    }

    // Hide logo on phones compact layout
    fun getHideLogoOnCompact(): Boolean {
        return prefs.getBoolean(KEY_HIDE_LOGO_ON_COMPACT, false)
    }

}
