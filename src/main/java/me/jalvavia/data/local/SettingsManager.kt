package me.jalvavia.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.data.model.cashdeposit.ShutoffHint
import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.model.terminal.AppSettings
import me.jalvavia.data.model.terminal.ButtonColorsRemote
import me.jalvavia.data.model.terminal.CategoryColorsRemote
import me.jalvavia.data.model.terminal.DarkModeColorsRemote
import me.jalvavia.data.sync.StampedShutoffHint
import me.jalvavia.data.sync.isShutoffHintForSession
import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.util.log.FileLogger
import kotlin.math.roundToInt

/**
 * Manages app settings persistence.
 */
class SettingsManager(context: Context) {

    /**
     * Stored by constant name (GRID or LIST), not by displayName, so renaming a constant makes an
     * older stored value fall back to GRID in getProductsViewMode; displayName is only the label
     * shown to the operator.
     */
    enum class ProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    /**
     * Stored by constant name under KEY_TABLES_VIEW_MODE; a name that matches no constant reads
     * back as AUTO.
     */
    enum class TablesViewMode {
        AUTO,
        GRID,
        FLOOR_PLAN
    }

    /**
     * The constant name is stored as is; exportAsAppSettings sends it lowercased and the remote
     * path uppercases it before valueOf, so a pushed "dark" selects DARK.
     */
    enum class Theme(val displayName: String) {
        SYSTEM("Sistemska"),
        LIGHT("Svijetla"),
        DARK("Tamna")
    }

    /**
     * Backing store for every setting in this class. It must be declared before the flow fields,
     * because their initialisers read it and Kotlin runs property initialisers and init blocks in
     * declaration order.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Runs before the flows below are created. Registration happens once per process, so several
     * SettingsManager instances share one listener; only the prefs object of the latest instance
     * is remembered for ensureBackendRegistered.
     */
    init {
        // Register the settings audit listener on these prefs.
        ensureAuditListener(prefs)
    }

    // StateFlows
    private val _language = MutableStateFlow(getLanguage())
    /**
     * Each flow takes its first value from the matching getter, so flow and getter agree at
     * construction; after that only the setters in this class keep the two in step.
     */
    private val _theme = MutableStateFlow(getTheme())
    private val _darkModeColors = MutableStateFlow(getDarkModeColors())
    private val _productPriceTextColor = MutableStateFlow(getProductPriceTextColor())
    private val _buttonColors = MutableStateFlow(getButtonColors())
    /**
     * Seeded through getProductsViewMode, so an unknown stored name already shows as GRID in the
     * first value the UI collects.
     */
    private val _productsViewMode = MutableStateFlow(getProductsViewMode())
    private val _tablesViewMode = MutableStateFlow(getTablesViewMode())
    /**
     * The seed is the raw stored column count; only writes through setGridColumns are clamped.
     */
    private val _gridColumns = MutableStateFlow(getGridColumns())
    private val _printFontSize = MutableStateFlow(getPrintFontSize())
    private val _printBoldness = MutableStateFlow(getPrintBoldness())
    /**
     * Seeded through getPrintQrCodeSize, so this flow starts with the clamped size even when
     * storage holds a value outside 100..210.
     */
    private val _printQrCodeSize = MutableStateFlow(getPrintQrCodeSize())
    private val _printGrayLevel = MutableStateFlow(getPrintGrayLevel())
    private val _hideLogoOnCompact = MutableStateFlow(getHideLogoOnCompact())

    /**
     * Read-only views of the private flows. Only this class's setters change them, so a key
     * written to the file by any other path shows up in a getter at once but not in these flows.
     */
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
        // A missing key and a null string both fall back to the Montenegrin code before
        // effective() is asked.
        val stored = prefs.getString(KEY_LANGUAGE, Language.MONTENEGRIN.code) ?: Language.MONTENEGRIN.code
        // effective() keeps only offered languages: a stored "en" finds ENGLISH, which is not
        // offered, so MONTENEGRIN comes back and the codes differ.
        val effective = Language.effective(stored)
        // When the stored code is not the language shown, say so once so the
        // substitution leaves a trace in the log.
        if (effective.code != stored && unofferedLanguageLogged.compareAndSet(false, true)) {
            FileLogger.i(
                "SettingsManager",
                "[locale] stored language '$stored' is not offered — the app shows ${effective.displayName}"
            )
        }
        // The stored code is left untouched; only the returned value is substituted, so the log
        // line can repeat in a new process.
        return effective
    }

    /**
     * Writing and publishing happen only for an offered language, so the flow can never hold a
     * language that getLanguage would replace on the next read.
     */
    fun setLanguage(language: Language) {
        if (!language.offered) {
            // Store nothing for a language that is not offered.
            FileLogger.w("SettingsManager", "[locale] ${language.code} not set — it is not offered")
            return
        }
        // Storage is written before the flow is published, so a collector that reacts by calling
        // getLanguage sees the new code.
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
        _language.value = language
    }

    // Theme settings
    fun getTheme(): Theme {
        // A missing key already yields SYSTEM's name; the catch only handles a stored name that
        // matches no constant.
        val name = prefs.getString(KEY_THEME, Theme.SYSTEM.name) ?: Theme.SYSTEM.name
        return try {
            // valueOf is case-sensitive: a stored "dark" throws IllegalArgumentException and reads
            // as SYSTEM, so only the constant name written by setTheme round-trips.
            Theme.valueOf(name)
        } catch (e: IllegalArgumentException) {
            Theme.SYSTEM
        }
    }

    fun setTheme(theme: Theme) {
        // Stored by constant name; the flow receives the same enum that was written.
        prefs.edit().putString(KEY_THEME, theme.name).apply()
        _theme.value = theme
    }

    // Dark mode colors settings; a stored 0 reads as unset
    fun getDarkModeColors(): DarkModeColors {
        // Each slot is read with a default of 0 and takeIf maps 0 to null, so a missing key and a
        // stored 0 look the same: storing 0 for the card reads back as card = null, and the
        // built-in colour shows.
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
        // Public and key-agnostic: whatever key is passed is written or removed, and the flow is
        // then rebuilt by re-reading all seven dark-mode keys.
        if (color != null) {
            prefs.edit().putInt(key, color).apply()
        } else {
            prefs.edit().remove(key).apply()
        }
        // Re-reading instead of patching keeps the flow equal to what a fresh getDarkModeColors
        // call returns, including the 0-as-unset rule.
        _darkModeColors.value = getDarkModeColors()
    }

    /**
     * Each wrapper binds one key to setDarkModeColor and commits its own apply();
     * setDarkModeColors, by contrast, writes all seven slots in one editor.
     */
    fun setDarkModeBackground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_BACKGROUND, color)
    fun setDarkModeCard(color: Int?) = setDarkModeColor(KEY_DARK_MODE_CARD, color)
    fun setDarkModePrimary(color: Int?) = setDarkModeColor(KEY_DARK_MODE_PRIMARY, color)
    fun setDarkModePrimaryForeground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_PRIMARY_FG, color)
    fun setDarkModeMuted(color: Int?) = setDarkModeColor(KEY_DARK_MODE_MUTED, color)
    fun setDarkModeMutedForeground(color: Int?) = setDarkModeColor(KEY_DARK_MODE_MUTED_FG, color)
    fun setDarkModeBorder(color: Int?) = setDarkModeColor(KEY_DARK_MODE_BORDER, color)

    /**
     * Publishes the given object as is, then writes all seven slots in one editor: non-null slots
     * are put and null slots removed, and the KTX edit block ends with apply().
     */
    fun setDarkModeColors(colors: DarkModeColors) {
        _darkModeColors.value = colors
        prefs.edit {
            if (colors.background != null) putInt(KEY_DARK_MODE_BACKGROUND, colors.background) else remove(KEY_DARK_MODE_BACKGROUND)
            if (colors.muted != null) putInt(KEY_DARK_MODE_MUTED, colors.muted) else remove(KEY_DARK_MODE_MUTED)
            // KEY_DARK_MODE_MUTED_FOREGROUND holds the same string as KEY_DARK_MODE_MUTED_FG, so
            // this writes the key that getDarkModeColors reads; the primary-foreground pair two
            // lines down is the same case.
            if (colors.mutedForeground != null) putInt(KEY_DARK_MODE_MUTED_FOREGROUND, colors.mutedForeground) else remove(KEY_DARK_MODE_MUTED_FOREGROUND)
            if (colors.card != null) putInt(KEY_DARK_MODE_CARD, colors.card) else remove(KEY_DARK_MODE_CARD)
            if (colors.primary != null) putInt(KEY_DARK_MODE_PRIMARY, colors.primary) else remove(KEY_DARK_MODE_PRIMARY)
            if (colors.primaryForeground != null) putInt(KEY_DARK_MODE_PRIMARY_FOREGROUND, colors.primaryForeground) else remove(KEY_DARK_MODE_PRIMARY_FOREGROUND)
            if (colors.border != null) putInt(KEY_DARK_MODE_BORDER, colors.border) else remove(KEY_DARK_MODE_BORDER)
        }
    }

    /**
     * Reset dark mode colors. With [preset] supplied this rewrites every dark
     * mode colour from that theme instead of clearing the overrides. Without a
     * preset it clears the overrides, so the built-in theme shows through again.
     */
    fun resetDarkModeColors(preset: ThemePreset? = null) {
        // With a preset every slot gets a concrete value. Every preset colour carries an FF alpha
        // byte, so none converts to 0 and all read back as set rather than as null.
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
            // Rebuilt from storage so the flow passes through the same reading rule as any later
            // getter call.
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
            // An all-null DarkModeColors is exactly what getDarkModeColors returns once the seven
            // keys are gone, so no re-read is needed here.
            _darkModeColors.value = DarkModeColors()
        }
        // Logged after either branch; the message names the preset's label when one was given and
        // the built-in theme otherwise.
        FileLogger.i(
            "SettingsManager",
            "[colors] dark colours reset to " +
                (if (preset != null) "theme ${preset.label}" else "the built-in theme")
        )
    }

    // Product price text color settings
    fun getProductPriceTextColor(): Int {
        // No 0-as-unset rule here: a stored 0 is returned as 0, and only a missing key yields
        // DEFAULT_PRODUCT_PRICE_COLOR.
        return prefs.getInt(KEY_PRODUCT_PRICE_TEXT_COLOR, DEFAULT_PRODUCT_PRICE_COLOR)
    }

    fun setProductPriceTextColor(color: Int) {
        // Written first and then published, so flow and getter hold the same value after the call.
        prefs.edit().putInt(KEY_PRODUCT_PRICE_TEXT_COLOR, color).apply()
        _productPriceTextColor.value = color
    }

    /**
     * Removing the key returns the getter to its default, and the flow is given that same default
     * directly instead of re-reading it.
     */
    fun resetProductPriceTextColor() {
        prefs.edit().remove(KEY_PRODUCT_PRICE_TEXT_COLOR).apply()
        _productPriceTextColor.value = DEFAULT_PRODUCT_PRICE_COLOR
    }

    // Button colors settings; a stored 0 reads as unset
    fun getButtonColors(): ButtonColors {
        // The same 0-as-unset rule as the dark-mode slots, over the eight button keys; an all-null
        // result means every button uses its built-in colour.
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
        // Re-reads all eight keys so the flow matches storage after a single-slot change,
        // including the 0-as-unset rule.
        _buttonColors.value = getButtonColors()
    }

    /**
     * Each wrapper binds one button key to setButtonColor and commits its own apply();
     * setButtonColors writes all eight keys in one editor instead.
     */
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
        // Removing the keys makes every slot read as null on the next getButtonColors call.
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
        // Mirrors storage without a re-read: all slots null, the same as what the getter now
        // returns.
        _buttonColors.value = ButtonColors()
    }

    /**
     * All eight keys change in one editor. As with the dark-mode slots, a null slot removes its key,
     * so the next read returns null for it and the built-in colour shows.
     */
    fun setButtonColors(colors: ButtonColors) {
        // The flow takes the given object before storage changes. The order of keys inside the
        // editor does not matter, because all eight changes commit together.
        _buttonColors.value = colors
        prefs.edit {
            if (colors.primaryBackground != null) putInt(KEY_BUTTON_PRIMARY_BG, colors.primaryBackground) else remove(KEY_BUTTON_PRIMARY_BG)
            if (colors.primaryText != null) putInt(KEY_BUTTON_PRIMARY_TEXT, colors.primaryText) else remove(KEY_BUTTON_PRIMARY_TEXT)
            if (colors.successBackground != null) putInt(KEY_BUTTON_SUCCESS_BG, colors.successBackground) else remove(KEY_BUTTON_SUCCESS_BG)
            if (colors.successText != null) putInt(KEY_BUTTON_SUCCESS_TEXT, colors.successText) else remove(KEY_BUTTON_SUCCESS_TEXT)
            if (colors.dangerBackground != null) putInt(KEY_BUTTON_DANGER_BG, colors.dangerBackground) else remove(KEY_BUTTON_DANGER_BG)
            if (colors.dangerText != null) putInt(KEY_BUTTON_DANGER_TEXT, colors.dangerText) else remove(KEY_BUTTON_DANGER_TEXT)
            if (colors.secondaryBackground != null) putInt(KEY_BUTTON_SECONDARY_BG, colors.secondaryBackground) else remove(KEY_BUTTON_SECONDARY_BG)
            if (colors.secondaryText != null) putInt(KEY_BUTTON_SECONDARY_TEXT, colors.secondaryText) else remove(KEY_BUTTON_SECONDARY_TEXT)
        }
    }

    // applyThemePreset applies a complete ThemePreset by writing all 8 button colors
    // and all 7 dark mode colors.
    fun applyThemePreset(preset: ThemePreset) {
        // One editor writes all fifteen keys, so a getter called afterwards never sees the button
        // colours of one preset mixed with the dark colours of another.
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
        // Both flows are rebuilt from storage rather than taken from the preset, so they go
        // through the same reading rules as any later getter call.
        _buttonColors.value = getButtonColors()
        _darkModeColors.value = getDarkModeColors()
    }

    // detectActivePreset checks if the current button and dark mode colors match a known preset.
    // Unset button colors count as the built-in defaults, unset dark mode colors as those of ATLAS.
    // Returns the matching ThemePreset, or null if colors are custom.
    fun detectActivePreset(): ThemePreset? {
        // Unset slots are filled before comparing: the button fallbacks are literal values equal
        // to ATLAS's button colours, and the dark fallbacks are ATLAS's dark colours, so with
        // nothing stored ATLAS matches.
        val c = getButtonColors()
        val dm = getDarkModeColors()
        val fallback = ThemePreset.ATLAS

        // Presets are tried in declaration order and the first full match wins. All fifteen values
        // must match: OCEAN's dark colours with untouched button colours fail OCEAN on the buttons
        // and ATLAS on the dark slots, so the result is null.
        for (preset in ThemePreset.entries) {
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
                return preset
            }
        }
        // Reached as soon as any slot differs from every preset, for instance after one custom
        // button colour.
        return null
    }

    // Products view mode settings
    fun getProductsViewMode(): ProductsViewMode {
        // GRID is the fallback both for a missing key and, through the catch below, for a stored
        // name no constant matches.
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
        // The flow receives the enum passed in, which is the same value getProductsViewMode
        // returns after the write.
        _productsViewMode.value = mode
    }

    // Tables view mode settings (default AUTO)
    fun getTablesViewMode(): TablesViewMode {
        // AUTO is the fallback both for a missing key and for an unknown stored name.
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
        // Returns the stored value without clamping; only setGridColumns enforces 2..6.
        return prefs.getInt(KEY_GRID_COLUMNS, DEFAULT_GRID_COLUMNS)
    }

    fun setGridColumns(columns: Int) {
        // coerceIn keeps the value within MIN_GRID_COLUMNS..MAX_GRID_COLUMNS (2..6): a request of
        // 9 is stored as 6 and 1 as 2, and the flow receives the clamped value rather than the
        // request.
        val clamped = columns.coerceIn(MIN_GRID_COLUMNS, MAX_GRID_COLUMNS)
        prefs.edit().putInt(KEY_GRID_COLUMNS, clamped).apply()
        _gridColumns.value = clamped
    }

    // Print font size settings (8-16, default 13)
    fun getPrintFontSize(): Int {
        // Unclamped read; setPrintFontSize keeps writes within 8..16. This value also feeds the
        // getLegacyInvoice*Size functions below.
        return prefs.getInt(KEY_PRINT_FONT_SIZE, DEFAULT_PRINT_FONT_SIZE)
    }
    /**
     * Property form of getPrintFontSize; both read storage, not the flow.
     */
    val storedPrintFontSize: Int get() = getPrintFontSize()

    fun setPrintFontSize(size: Int) {
        // Example: 20 is stored as 16, 5 as 8, and 13 unchanged.
        val clamped = size.coerceIn(MIN_PRINT_FONT_SIZE, MAX_PRINT_FONT_SIZE)
        prefs.edit().putInt(KEY_PRINT_FONT_SIZE, clamped).apply()
        _printFontSize.value = clamped
    }

    // Print boldness settings (1-5, default 2)
    fun getPrintBoldness(): Int {
        // Unclamped read of the stored level; a missing key gives DEFAULT_PRINT_BOLDNESS (2).
        return prefs.getInt(KEY_PRINT_BOLDNESS, DEFAULT_PRINT_BOLDNESS)
    }
    val storedPrintBoldness: Int get() = getPrintBoldness()

    fun setPrintBoldness(level: Int) {
        // Clamped to 1..5: 0 becomes 1, 7 becomes 5.
        val clamped = level.coerceIn(MIN_PRINT_BOLDNESS, MAX_PRINT_BOLDNESS)
        prefs.edit().putInt(KEY_PRINT_BOLDNESS, clamped).apply()
        _printBoldness.value = clamped
    }

    // Print QR code size settings (100-210, default 190). A stored value is
    // read through effectivePrintQrSize, so receipts only use a size in range.
    fun getPrintQrCodeSize(): Int {
        // Unlike the other print getters, the stored value is also clamped on read: a stored 250
        // is returned as 210 while storage still holds 250.
        val stored = prefs.getInt(KEY_PRINT_QR_SIZE, DEFAULT_PRINT_QR_SIZE)
        val effective = effectivePrintQrSize(stored)
        // Logged once per process.
        if (effective != stored && qrSizeClampLogged.compareAndSet(false, true)) {
            FileLogger.i(
                "SettingsManager",
                "[print] stored QR size $stored is outside 100–210 — receipts use $effective"
            )
        }
        // The clamped value is what exportAsAppSettings sends, so a remote snapshot never carries
        // an out-of-range size.
        return effective
    }

    fun setPrintQrCodeSize(size: Int) {
        // Only requests above the maximum are logged; a request below 100 is raised to 100 without
        // a log line.
        if (size > MAX_PRINT_QR_SIZE) {
            FileLogger.i(
                "SettingsManager",
                "[print] QR size $size asked for — stored 210, the most the paper fits"
            )
        }
        // Example: 250 is stored as 210, 90 as 100, and 150 unchanged; the flow gets the same
        // clamped number.
        val clamped = size.coerceIn(MIN_PRINT_QR_SIZE, MAX_PRINT_QR_SIZE)
        prefs.edit().putInt(KEY_PRINT_QR_SIZE, clamped).apply()
        _printQrCodeSize.value = clamped
    }

    // Print gray level settings (1-5, default 1)
    fun getPrintGrayLevel(): Int {
        // Unclamped read; a missing key gives DEFAULT_PRINT_GRAY_LEVEL (1), the lightest of the
        // five labels in getGrayLevelLabel.
        return prefs.getInt(KEY_PRINT_GRAY_LEVEL, DEFAULT_PRINT_GRAY_LEVEL)
    }

    fun setPrintGrayLevel(level: Int) {
        // Clamped to 1..5 like the boldness level.
        val clamped = level.coerceIn(MIN_PRINT_GRAY_LEVEL, MAX_PRINT_GRAY_LEVEL)
        prefs.edit().putInt(KEY_PRINT_GRAY_LEVEL, clamped).apply()
        _printGrayLevel.value = clamped
    }

    // Hide logo on phones compact layout
    fun getHideLogoOnCompact(): Boolean {
        // Defaults to false, so the logo shows until the setting is turned on or seeded.
        return prefs.getBoolean(KEY_HIDE_LOGO_ON_COMPACT, false)
    }
    val storedHideLogoOnCompact: Boolean get() = getHideLogoOnCompact()

    fun setHideLogoOnCompact(enabled: Boolean) {
        // The literal key string is the same as KEY_HIDE_LOGO_ON_COMPACT. This path does not set
        // the seeded flag, so a later seedHideLogoOnCompact can still overwrite the operator's
        // choice.
        prefs.edit().putBoolean("hide_logo_on_compact", enabled).apply()
        _hideLogoOnCompact.value = enabled
    }

    // Seeds the setting from the backend value only once; after the
    // "seeded" flag is stored, later calls leave the local value alone.
    fun seedHideLogoOnCompact(backendValue: Boolean?) {
        // Once the flag is stored, every later seed call is a no-op, whatever the backend sends.
        if (prefs.getBoolean("hide_logo_on_compact_seeded", false)) return
        // A null backend value leaves the flag unset, so a later call that carries a real value
        // can still seed.
        if (backendValue == null) return  // nothing to seed
        // Value and flag go in one editor, so the flag is never stored without the value it marks.
        prefs.edit()
            .putBoolean("hide_logo_on_compact", backendValue)
            .putBoolean("hide_logo_on_compact_seeded", true)
            .apply()
        // Published only after a real seed; the two early returns leave the flow unchanged.
        _hideLogoOnCompact.value = backendValue
    }

    /**
     * Seeded straight from storage with the same key and default as getPdfLineHeight; it is
     * initialised in declaration order, after all the flows declared above it.
     */
    private val _pdfLineHeight = MutableStateFlow(prefs.getFloat("pdf_line_height", DEFAULT_PDF_LINE_HEIGHT))
    val pdfLineHeight: StateFlow<Float> = _pdfLineHeight.asStateFlow()

    /**
     * The getters and the stored* properties read the preferences file directly instead of the flow. Each uses the same
     * default as its flow, so both agree when the key is absent.
     */
    fun getPdfLineHeight(): Float = prefs.getFloat("pdf_line_height", DEFAULT_PDF_LINE_HEIGHT)

    /**
     * The preference is written before the flow is updated. apply() updates the in-memory
     * preferences at once, so a collector that calls the getter sees the new value.
     */
    fun setPdfLineHeight(height: Float) {
        // Clamped to MIN_PDF_LINE_HEIGHT..MAX_PDF_LINE_HEIGHT (0.8..1.5): 2.0 is stored as 1.5,
        // 0.5 as 0.8.
        val clamped = height.coerceIn(MIN_PDF_LINE_HEIGHT, MAX_PDF_LINE_HEIGHT)
        prefs.edit().putFloat("pdf_line_height", clamped).apply()
        _pdfLineHeight.value = clamped
    }

    /**
     * Same key and default as getPdfItemSpacing below, so flow and getter agree until a setter
     * runs.
     */
    private val _pdfItemSpacing = MutableStateFlow(prefs.getInt("pdf_item_spacing", DEFAULT_PDF_ITEM_SPACING))
    val pdfItemSpacing: StateFlow<Int> = _pdfItemSpacing.asStateFlow()

    fun getPdfItemSpacing(): Int = prefs.getInt("pdf_item_spacing", DEFAULT_PDF_ITEM_SPACING)

    fun setPdfItemSpacing(spacing: Int) {
        // Clamped to 0..20: a negative spacing becomes 0, 25 becomes 20.
        val clamped = spacing.coerceIn(MIN_PDF_ITEM_SPACING, MAX_PDF_ITEM_SPACING)
        prefs.edit().putInt("pdf_item_spacing", clamped).apply()
        _pdfItemSpacing.value = clamped
    }

    // Report font sizes (default: 12, 11, 12, 10)
    private val _reportCompanyNameSize = MutableStateFlow(prefs.getInt("report_company_name_size", DEFAULT_REPORT_COMPANY_NAME_SIZE))
    /**
     * Starts at DEFAULT_REPORT_COMPANY_NAME_SIZE (12) when the key is absent.
     */
    val reportCompanyNameSize: StateFlow<Int> = _reportCompanyNameSize.asStateFlow()

    /**
     * Reads storage on every access; exportAsAppSettings uses this form rather than the flow.
     */
    val storedReportCompanyNameSize: Int get() = prefs.getInt("report_company_name_size", DEFAULT_REPORT_COMPANY_NAME_SIZE)

    fun setReportCompanyNameSize(size: Int) {
        // All report sizes share MIN_REPORT_FONT_SIZE..MAX_REPORT_FONT_SIZE (8..20): 25 is stored
        // as 20, 6 as 8.
        val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
        prefs.edit().putInt("report_company_name_size", clamped).apply()
        _reportCompanyNameSize.value = clamped
    }

    private val _reportBusinessUnitSize = MutableStateFlow(prefs.getInt("report_business_unit_size", DEFAULT_REPORT_BUSINESS_UNIT_SIZE))
    val reportBusinessUnitSize: StateFlow<Int> = _reportBusinessUnitSize.asStateFlow()

    val storedReportBusinessUnitSize: Int get() = prefs.getInt("report_business_unit_size", DEFAULT_REPORT_BUSINESS_UNIT_SIZE)

    fun setReportBusinessUnitSize(size: Int) {
        // Same 8..20 bounds as the other report sizes.
        val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
        prefs.edit().putInt("report_business_unit_size", clamped).apply()
        _reportBusinessUnitSize.value = clamped
    }

    private val _reportTitleSize = MutableStateFlow(prefs.getInt("report_title_size", DEFAULT_REPORT_TITLE_SIZE))
    val reportTitleSize: StateFlow<Int> = _reportTitleSize.asStateFlow()

    val storedReportTitleSize: Int get() = prefs.getInt("report_title_size", DEFAULT_REPORT_TITLE_SIZE)

    fun setReportTitleSize(size: Int) {
        // Same 8..20 bounds; the unset default is DEFAULT_REPORT_TITLE_SIZE (12).
        val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
        prefs.edit().putInt("report_title_size", clamped).apply()
        _reportTitleSize.value = clamped
    }

    private val _reportContentSize = MutableStateFlow(prefs.getInt("report_content_size", DEFAULT_REPORT_CONTENT_SIZE))
    val reportContentSize: StateFlow<Int> = _reportContentSize.asStateFlow()

    val storedReportContentSize: Int get() = prefs.getInt("report_content_size", DEFAULT_REPORT_CONTENT_SIZE)

    fun setReportContentSize(size: Int) {
        // Same 8..20 bounds; the unset default is DEFAULT_REPORT_CONTENT_SIZE (10).
        val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
        prefs.edit().putInt("report_content_size", clamped).apply()
        _reportContentSize.value = clamped
    }

    // Report font weights (default: company_name=7, business_unit=6, title=7, content=4)
    private val _reportCompanyNameWeight = MutableStateFlow(prefs.getInt("report_company_name_weight", DEFAULT_REPORT_COMPANY_NAME_WEIGHT))
    val reportCompanyNameWeight: StateFlow<Int> = _reportCompanyNameWeight.asStateFlow()

    val storedReportCompanyNameWeight: Int get() = prefs.getInt("report_company_name_weight", DEFAULT_REPORT_COMPANY_NAME_WEIGHT)

    fun setReportCompanyNameWeight(weight: Int) {
        // All report weights share MIN_REPORT_FONT_WEIGHT..MAX_REPORT_FONT_WEIGHT (1..9), the
        // range that getFontWeightLabel names: 12 is stored as 9, 0 as 1.
        val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
        prefs.edit().putInt("report_company_name_weight", clamped).apply()
        _reportCompanyNameWeight.value = clamped
    }

    private val _reportBusinessUnitWeight = MutableStateFlow(prefs.getInt("report_business_unit_weight", DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT))
    val reportBusinessUnitWeight: StateFlow<Int> = _reportBusinessUnitWeight.asStateFlow()

    val storedReportBusinessUnitWeight: Int get() = prefs.getInt("report_business_unit_weight", DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT)

    fun setReportBusinessUnitWeight(weight: Int) {
        // Same 1..9 bounds; the unset default is DEFAULT_REPORT_BUSINESS_UNIT_WEIGHT (6).
        val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
        prefs.edit().putInt("report_business_unit_weight", clamped).apply()
        _reportBusinessUnitWeight.value = clamped
    }

    private val _reportTitleWeight = MutableStateFlow(prefs.getInt("report_title_weight", DEFAULT_REPORT_TITLE_WEIGHT))
    val reportTitleWeight: StateFlow<Int> = _reportTitleWeight.asStateFlow()

    val storedReportTitleWeight: Int get() = prefs.getInt("report_title_weight", DEFAULT_REPORT_TITLE_WEIGHT)

    fun setReportTitleWeight(weight: Int) {
        // Same 1..9 bounds; the unset default is DEFAULT_REPORT_TITLE_WEIGHT (7).
        val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
        prefs.edit().putInt("report_title_weight", clamped).apply()
        _reportTitleWeight.value = clamped
    }

    private val _reportContentWeight = MutableStateFlow(prefs.getInt("report_content_weight", DEFAULT_REPORT_CONTENT_WEIGHT))
    val reportContentWeight: StateFlow<Int> = _reportContentWeight.asStateFlow()

    val storedReportContentWeight: Int get() = prefs.getInt("report_content_weight", DEFAULT_REPORT_CONTENT_WEIGHT)

    fun setReportContentWeight(weight: Int) {
        // Same 1..9 bounds; the unset default is DEFAULT_REPORT_CONTENT_WEIGHT (4).
        val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
        prefs.edit().putInt("report_content_weight", clamped).apply()
        _reportContentWeight.value = clamped
    }

    // Report address font size (null = not set)
    private val _reportAddressSize = MutableStateFlow<Int?>(
        if (prefs.contains("report_address_size")) prefs.getInt("report_address_size", 10) else null
    )
    /**
     * Unlike the report sizes above, this one has no default: the flow holds null while the key is
     * absent, and its seed uses the same contains() test as the stored property.
     */
    val reportAddressSize: StateFlow<Int?> = _reportAddressSize.asStateFlow()

    /**
     * contains() is checked first, so the 10 passed to getInt is not returned for an absent key;
     * absence yields null instead.
     */
    val storedReportAddressSize: Int? get() =
        if (prefs.contains("report_address_size")) prefs.getInt("report_address_size", 10) else null

    /**
     * A null argument removes the key, returning the setting to unset rather than writing a
     * default; non-null values are clamped to 8..20 before they are stored and published.
     */
    fun setReportAddressSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("report_address_size").apply()
            _reportAddressSize.value = null
        } else {
            val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
            prefs.edit().putInt("report_address_size", clamped).apply()
            _reportAddressSize.value = clamped
        }
    }

    // Report address font weight (null = not set)
    private val _reportAddressWeight = MutableStateFlow<Int?>(
        if (prefs.contains("report_address_weight")) prefs.getInt("report_address_weight", 4) else null
    )
    val reportAddressWeight: StateFlow<Int?> = _reportAddressWeight.asStateFlow()

    /**
     * Same contains() test as the size: null while absent, and the 4 given to getInt is not
     * returned for an absent key.
     */
    val storedReportAddressWeight: Int? get() =
        if (prefs.contains("report_address_weight")) prefs.getInt("report_address_weight", 4) else null

    /**
     * Same shape as setReportAddressSize with 1..9 bounds: null removes the key, 0 is stored as 1.
     */
    fun setReportAddressWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("report_address_weight").apply()
            _reportAddressWeight.value = null
        } else {
            val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
            prefs.edit().putInt("report_address_weight", clamped).apply()
            _reportAddressWeight.value = clamped
        }
    }

    // Invoice (Fiskalni racun) font sizes
    private val _invoiceCompanyNameSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_company_name_size")) prefs.getInt("invoice_company_name_size", 12) else null
    )
    /**
     * Every invoice field below is nullable: an absent key reads as null, and the
     * getLegacyInvoice*Size functions derive sizes from the print font size instead.
     */
    val invoiceCompanyNameSize: StateFlow<Int?> = _invoiceCompanyNameSize.asStateFlow()

    val storedInvoiceCompanyNameSize: Int? get() =
        if (prefs.contains("invoice_company_name_size")) prefs.getInt("invoice_company_name_size", 12) else null

    /**
     * Null removes the key; a value is clamped to literal bounds 8..20, which equal
     * MIN_REPORT_FONT_SIZE..MAX_REPORT_FONT_SIZE but are written out separately, so changing the
     * constants leaves the invoice bounds as they are.
     */
    fun setInvoiceCompanyNameSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_company_name_size").apply()
            _invoiceCompanyNameSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_company_name_size", clamped).apply()
            _invoiceCompanyNameSize.value = clamped
        }
    }

    private val _invoiceBusinessUnitSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_business_unit_size")) prefs.getInt("invoice_business_unit_size", 11) else null
    )
    val invoiceBusinessUnitSize: StateFlow<Int?> = _invoiceBusinessUnitSize.asStateFlow()

    val storedInvoiceBusinessUnitSize: Int? get() =
        if (prefs.contains("invoice_business_unit_size")) prefs.getInt("invoice_business_unit_size", 11) else null

    /**
     * Same shape: null clears, values are clamped to 8..20, for example 22 becomes 20.
     */
    fun setInvoiceBusinessUnitSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_business_unit_size").apply()
            _invoiceBusinessUnitSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_business_unit_size", clamped).apply()
            _invoiceBusinessUnitSize.value = clamped
        }
    }

    // Invoice font weights
    private val _invoiceCompanyNameWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_company_name_weight")) prefs.getInt("invoice_company_name_weight", 7) else null
    )
    val invoiceCompanyNameWeight: StateFlow<Int?> = _invoiceCompanyNameWeight.asStateFlow()

    val storedInvoiceCompanyNameWeight: Int? get() =
        if (prefs.contains("invoice_company_name_weight")) prefs.getInt("invoice_company_name_weight", 7) else null

    /**
     * Literal 1..9, the same range as the report weights: 0 is stored as 1.
     */
    fun setInvoiceCompanyNameWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_company_name_weight").apply()
            _invoiceCompanyNameWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_company_name_weight", clamped).apply()
            _invoiceCompanyNameWeight.value = clamped
        }
    }

    private val _invoiceBusinessUnitWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_business_unit_weight")) prefs.getInt("invoice_business_unit_weight", 6) else null
    )
    val invoiceBusinessUnitWeight: StateFlow<Int?> = _invoiceBusinessUnitWeight.asStateFlow()

    val storedInvoiceBusinessUnitWeight: Int? get() =
        if (prefs.contains("invoice_business_unit_weight")) prefs.getInt("invoice_business_unit_weight", 6) else null

    /**
     * Same 1..9 clamp and the same null-clears rule.
     */
    fun setInvoiceBusinessUnitWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_business_unit_weight").apply()
            _invoiceBusinessUnitWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_business_unit_weight", clamped).apply()
            _invoiceBusinessUnitWeight.value = clamped
        }
    }

    // Legacy defaults for invoice fields (derived from the print font size)
    fun getLegacyInvoiceCompanyNameSize(): Int = (getPrintFontSize() * 12.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Unlike the other legacy sizes, this is not derived from the print font size; it returns the
     * stored report business-unit size (11 when unset). The company-name size above scales the
     * print font size by 1.2: 13 gives 15.6, rounded to 16.
     */
    fun getLegacyInvoiceBusinessUnitSize(): Int = storedReportBusinessUnitSize

    // Invoice font sizes (null = not set)
    private val _invoiceAddressSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_address_size")) prefs.getInt("invoice_address_size", 10) else null
    )
    /**
     * Null while the key is absent; the 10 inside the seed is not returned for an absent key
     * because contains() is checked first.
     */
    val invoiceAddressSize: StateFlow<Int?> = _invoiceAddressSize.asStateFlow()

    val storedInvoiceAddressSize: Int? get() =
        if (prefs.contains("invoice_address_size")) prefs.getInt("invoice_address_size", 10) else null

    /**
     * Null removes the key; a value is clamped to 8..20 before it is stored.
     */
    fun setInvoiceAddressSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_address_size").apply()
            _invoiceAddressSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_address_size", clamped).apply()
            _invoiceAddressSize.value = clamped
        }
    }

    private val _invoicePibSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_pib_size")) prefs.getInt("invoice_pib_size", 10) else null
    )
    /**
     * Same nullable pattern as the address size; the seed is null while the key is absent.
     */
    val invoicePibSize: StateFlow<Int?> = _invoicePibSize.asStateFlow()

    val storedInvoicePibSize: Int? get() =
        if (prefs.contains("invoice_pib_size")) prefs.getInt("invoice_pib_size", 10) else null

    fun setInvoicePibSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_pib_size").apply()
            _invoicePibSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_pib_size", clamped).apply()
            _invoicePibSize.value = clamped
        }
    }

    private val _invoiceContentSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_content_size")) prefs.getInt("invoice_content_size", 10) else null
    )
    /**
     * Same nullable pattern; setInvoiceContentSize clamps to 8..20.
     */
    val invoiceContentSize: StateFlow<Int?> = _invoiceContentSize.asStateFlow()

    val storedInvoiceContentSize: Int? get() =
        if (prefs.contains("invoice_content_size")) prefs.getInt("invoice_content_size", 10) else null

    fun setInvoiceContentSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_content_size").apply()
            _invoiceContentSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_content_size", clamped).apply()
            _invoiceContentSize.value = clamped
        }
    }

    private val _invoiceTotalSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_total_size")) prefs.getInt("invoice_total_size", 16) else null
    )
    /**
     * Same nullable pattern; the 16 inside the seed is not returned for an absent key.
     */
    val invoiceTotalSize: StateFlow<Int?> = _invoiceTotalSize.asStateFlow()

    val storedInvoiceTotalSize: Int? get() =
        if (prefs.contains("invoice_total_size")) prefs.getInt("invoice_total_size", 16) else null

    /**
     * Clamped to 8..20 like the other invoice sizes, so a total size above 20 cannot be stored.
     */
    fun setInvoiceTotalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_total_size").apply()
            _invoiceTotalSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_total_size", clamped).apply()
            _invoiceTotalSize.value = clamped
        }
    }

    // Invoice font weights (null = not set)
    private val _invoiceAddressWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_address_weight")) prefs.getInt("invoice_address_weight", 4) else null
    )
    /**
     * Null while unset; writes go through setInvoiceAddressWeight below.
     */
    val invoiceAddressWeight: StateFlow<Int?> = _invoiceAddressWeight.asStateFlow()

    val storedInvoiceAddressWeight: Int? get() =
        if (prefs.contains("invoice_address_weight")) prefs.getInt("invoice_address_weight", 4) else null

    /**
     * Null removes the key; values are clamped to 1..9.
     */
    fun setInvoiceAddressWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_address_weight").apply()
            _invoiceAddressWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_address_weight", clamped).apply()
            _invoiceAddressWeight.value = clamped
        }
    }

    private val _invoicePibWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_pib_weight")) prefs.getInt("invoice_pib_weight", 7) else null
    )
    val invoicePibWeight: StateFlow<Int?> = _invoicePibWeight.asStateFlow()

    val storedInvoicePibWeight: Int? get() =
        if (prefs.contains("invoice_pib_weight")) prefs.getInt("invoice_pib_weight", 7) else null

    /**
     * Same 1..9 clamp and null-clears rule as the other invoice weights.
     */
    fun setInvoicePibWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_pib_weight").apply()
            _invoicePibWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_pib_weight", clamped).apply()
            _invoicePibWeight.value = clamped
        }
    }

    private val _invoiceContentWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_content_weight")) prefs.getInt("invoice_content_weight", 4) else null
    )
    val invoiceContentWeight: StateFlow<Int?> = _invoiceContentWeight.asStateFlow()

    val storedInvoiceContentWeight: Int? get() =
        if (prefs.contains("invoice_content_weight")) prefs.getInt("invoice_content_weight", 4) else null

    /**
     * Same 1..9 clamp; null returns the field to unset.
     */
    fun setInvoiceContentWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_content_weight").apply()
            _invoiceContentWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_content_weight", clamped).apply()
            _invoiceContentWeight.value = clamped
        }
    }

    private val _invoiceTotalWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_total_weight")) prefs.getInt("invoice_total_weight", 7) else null
    )
    val invoiceTotalWeight: StateFlow<Int?> = _invoiceTotalWeight.asStateFlow()

    val storedInvoiceTotalWeight: Int? get() =
        if (prefs.contains("invoice_total_weight")) prefs.getInt("invoice_total_weight", 7) else null

    /**
     * Same 1..9 clamp; null returns the field to unset.
     */
    fun setInvoiceTotalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_total_weight").apply()
            _invoiceTotalWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_total_weight", clamped).apply()
            _invoiceTotalWeight.value = clamped
        }
    }

    // Fiscal section text size and weight (null = not set)
    private val _invoiceFiscalSize = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_fiscal_size")) prefs.getInt("invoice_fiscal_size", 8) else null
    )
    /**
     * The fiscal section uses the same nullable pattern; its legacy fallback is
     * getLegacyInvoiceFiscalSize.
     */
    val invoiceFiscalSize: StateFlow<Int?> = _invoiceFiscalSize.asStateFlow()

    val storedInvoiceFiscalSize: Int? get() =
        if (prefs.contains("invoice_fiscal_size")) prefs.getInt("invoice_fiscal_size", 8) else null

    /**
     * Clamped to 8..20, so the smallest storable fiscal size is 8.
     */
    fun setInvoiceFiscalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove("invoice_fiscal_size").apply()
            _invoiceFiscalSize.value = null
        } else {
            val clamped = size.coerceIn(8, 20)
            prefs.edit().putInt("invoice_fiscal_size", clamped).apply()
            _invoiceFiscalSize.value = clamped
        }
    }

    private val _invoiceFiscalWeight = MutableStateFlow<Int?>(
        if (prefs.contains("invoice_fiscal_weight")) prefs.getInt("invoice_fiscal_weight", 4) else null
    )
    val invoiceFiscalWeight: StateFlow<Int?> = _invoiceFiscalWeight.asStateFlow()

    val storedInvoiceFiscalWeight: Int? get() =
        if (prefs.contains("invoice_fiscal_weight")) prefs.getInt("invoice_fiscal_weight", 4) else null

    /**
     * Same 1..9 clamp and null-clears rule as the other invoice weights.
     */
    fun setInvoiceFiscalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove("invoice_fiscal_weight").apply()
            _invoiceFiscalWeight.value = null
        } else {
            val clamped = weight.coerceIn(1, 9)
            prefs.edit().putInt("invoice_fiscal_weight", clamped).apply()
            _invoiceFiscalWeight.value = clamped
        }
    }

    /**
     * A factor of 10/10 leaves the print font size unchanged before rounding and clamping: the
     * default 13 gives 13, and any size in 8..16 passes the clamp as is.
     */
    fun getLegacyInvoiceAddressSize(): Int = (getPrintFontSize() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Same derivation as the address size, so with an unchanged print font size the two agree.
     */
    fun getLegacyInvoicePibSize(): Int = (getPrintFontSize() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Same derivation again; only the total and fiscal sizes use a different factor.
     */
    fun getLegacyInvoiceContentSize(): Int = (getPrintFontSize() * 10.0 / 10.0).roundToInt().coerceIn(8, 20)
    /**
     * Factor 1.6: 13 gives 20.8, rounded to 21 and clamped to 20; 12 gives 19.2, rounded to 19.
     */
    fun getLegacyInvoiceTotalSize(): Int = (getPrintFontSize() * 16.0 / 10.0).roundToInt().coerceIn(8, 20)

    /**
     * Key strings for the later settings. Several repeat companion KEY_ constants with identical
     * text, for example GROUPS_CATEGORY_TILE_FRAME, which the getter reads while the setter writes
     * through KEY_GROUPS_CATEGORY_TILE_FRAME, so both copies must change together or reads and
     * writes split.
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
    /**
     * Seeded from getReportSectionHeaderSize, so it starts as null when nothing is stored.
     */
    val reportSectionHeaderSize: StateFlow<Int?> = _reportSectionHeaderSize
    /**
     * contains() is checked first, so the 11 given to getInt is not returned for an absent key;
     * absence yields null.
     */
    fun getReportSectionHeaderSize(): Int? =
        if (prefs.contains(Keys.REPORT_SECTION_HEADER_SIZE)) prefs.getInt(Keys.REPORT_SECTION_HEADER_SIZE, 11) else null
    val storedReportSectionHeaderSize: Int? get() = getReportSectionHeaderSize()
    /**
     * Null removes the key; values are clamped to MIN_REPORT_FONT_SIZE..MAX_REPORT_FONT_SIZE
     * (8..20).
     */
    fun setReportSectionHeaderSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove(Keys.REPORT_SECTION_HEADER_SIZE).apply()
            _reportSectionHeaderSize.value = null
        } else {
            val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
            prefs.edit().putInt(Keys.REPORT_SECTION_HEADER_SIZE, clamped).apply()
            _reportSectionHeaderSize.value = clamped
        }
    }

    // Report section header font weight, clamped to 1..9. Null = not set.
    private val _reportSectionHeaderWeight = MutableStateFlow(getReportSectionHeaderWeight())
    val reportSectionHeaderWeight: StateFlow<Int?> = _reportSectionHeaderWeight
    /**
     * Null while absent; the 7 given to getInt is not returned for an absent key.
     */
    fun getReportSectionHeaderWeight(): Int? =
        if (prefs.contains(Keys.REPORT_SECTION_HEADER_WEIGHT)) prefs.getInt(Keys.REPORT_SECTION_HEADER_WEIGHT, 7) else null
    val storedReportSectionHeaderWeight: Int? get() = getReportSectionHeaderWeight()
    /**
     * Null removes the key; values are clamped to 1..9.
     */
    fun setReportSectionHeaderWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove(Keys.REPORT_SECTION_HEADER_WEIGHT).apply()
            _reportSectionHeaderWeight.value = null
        } else {
            val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
            prefs.edit().putInt(Keys.REPORT_SECTION_HEADER_WEIGHT, clamped).apply()
            _reportSectionHeaderWeight.value = clamped
        }
    }

    // Report "big total" font size, clamped to 8..20. Null = not set.
    private val _reportLargeTotalSize = MutableStateFlow(getReportLargeTotalSize())
    val reportLargeTotalSize: StateFlow<Int?> = _reportLargeTotalSize
    /**
     * Null while absent; the 15 given to getInt is not returned for an absent key.
     */
    fun getReportLargeTotalSize(): Int? =
        if (prefs.contains(Keys.REPORT_LARGE_TOTAL_SIZE)) prefs.getInt(Keys.REPORT_LARGE_TOTAL_SIZE, 15) else null
    val storedReportLargeTotalSize: Int? get() = getReportLargeTotalSize()
    /**
     * Null clears; values are clamped to 8..20, so 24 is stored as 20.
     */
    fun setReportLargeTotalSize(size: Int?) {
        if (size == null) {
            prefs.edit().remove(Keys.REPORT_LARGE_TOTAL_SIZE).apply()
            _reportLargeTotalSize.value = null
        } else {
            val clamped = size.coerceIn(MIN_REPORT_FONT_SIZE, MAX_REPORT_FONT_SIZE)
            prefs.edit().putInt(Keys.REPORT_LARGE_TOTAL_SIZE, clamped).apply()
            _reportLargeTotalSize.value = clamped
        }
    }

    // Report "big total" font weight, clamped to 1..9. Null = not set.
    private val _reportLargeTotalWeight = MutableStateFlow(getReportLargeTotalWeight())
    val reportLargeTotalWeight: StateFlow<Int?> = _reportLargeTotalWeight
    /**
     * Null while absent; the 8 given to getInt is not returned for an absent key.
     */
    fun getReportLargeTotalWeight(): Int? =
        if (prefs.contains(Keys.REPORT_LARGE_TOTAL_WEIGHT)) prefs.getInt(Keys.REPORT_LARGE_TOTAL_WEIGHT, 8) else null
    val storedReportLargeTotalWeight: Int? get() = getReportLargeTotalWeight()
    /**
     * Null clears; values are clamped to 1..9.
     */
    fun setReportLargeTotalWeight(weight: Int?) {
        if (weight == null) {
            prefs.edit().remove(Keys.REPORT_LARGE_TOTAL_WEIGHT).apply()
            _reportLargeTotalWeight.value = null
        } else {
            val clamped = weight.coerceIn(MIN_REPORT_FONT_WEIGHT, MAX_REPORT_FONT_WEIGHT)
            prefs.edit().putInt(Keys.REPORT_LARGE_TOTAL_WEIGHT, clamped).apply()
            _reportLargeTotalWeight.value = clamped
        }
    }

    // Add-article behaviour: false (default) = repeated adds merge into the
    // matching item; true = every add creates a separate cart line.
    private val _addAsSeparateLineItems = MutableStateFlow(getAddAsSeparateLineItems())
    val addAsSeparateLineItems: StateFlow<Boolean> = _addAsSeparateLineItems
    /**
     * Default false: with no stored key, repeated adds of the same article merge.
     */
    fun getAddAsSeparateLineItems(): Boolean = prefs.getBoolean(Keys.ADD_AS_SEPARATE_LINE_ITEMS, false)
    /**
     * Property alias of the getter; both read storage rather than the flow.
     */
    val storedAddAsSeparateLineItems: Boolean get() = getAddAsSeparateLineItems()
    fun setAddAsSeparateLineItems(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.ADD_AS_SEPARATE_LINE_ITEMS, enabled).apply()
        _addAsSeparateLineItems.value = enabled
    }

    // Show change-due modal after cash payment
    private val _changeModalEnabled = MutableStateFlow(getChangeModalEnabled())
    val changeModalEnabled: StateFlow<Boolean> = _changeModalEnabled
    /**
     * Default false: the change-due modal stays off until enabled locally or by a remote push.
     */
    fun getChangeModalEnabled(): Boolean = prefs.getBoolean(Keys.CHANGE_MODAL_ENABLED, false)
    /**
     * Alias of getChangeModalEnabled; both read storage, not the flow.
     */
    fun readChangeModalEnabled(): Boolean = getChangeModalEnabled()
    fun setChangeModalEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.CHANGE_MODAL_ENABLED, enabled).apply()
        _changeModalEnabled.value = enabled
    }

    // Show category tabs as horizontal segments above product grid
    private val _segmentsEnabled = MutableStateFlow(getSegmentsEnabled())
    val segmentsEnabled: StateFlow<Boolean> = _segmentsEnabled
    /**
     * Default false: segments stay off until enabled.
     */
    fun getSegmentsEnabled(): Boolean = prefs.getBoolean(Keys.SEGMENTS_ENABLED, false)
    val storedSegmentsEnabled: Boolean get() = getSegmentsEnabled()
    fun setSegmentsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.SEGMENTS_ENABLED, enabled).apply()
        _segmentsEnabled.value = enabled
    }

    // Alert when a kitchen order item becomes ready (on by default).
    private val _kitchenReadyAlertEnabled = MutableStateFlow(getKitchenReadyAlertEnabled())
    val kitchenReadyAlertEnabled: StateFlow<Boolean> = _kitchenReadyAlertEnabled
    /**
     * Default true, unlike most toggles here: with no stored key the ready alert is on.
     */
    fun getKitchenReadyAlertEnabled(): Boolean = prefs.getBoolean(Keys.KITCHEN_READY_ALERT_ENABLED, true)
    fun setKitchenReadyAlertEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.KITCHEN_READY_ALERT_ENABLED, enabled).apply()
        _kitchenReadyAlertEnabled.value = enabled
    }

    // Logout button: placement (home / sales screen) and confirm dialog.
    private val _showLogoutOnHomeScreen = MutableStateFlow(getShowLogoutOnHomeScreen())
    val showLogoutOnHomeScreen: StateFlow<Boolean> = _showLogoutOnHomeScreen
    /**
     * Default false, like the sales-screen placement below.
     */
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
     * Default true, so the confirm dialog shows until turned off.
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
    /**
     * Default false; portrait cart mode is off until enabled.
     */
    fun getPortraitCartMode(): Boolean = prefs.getBoolean(Keys.PORTRAIT_CART_MODE, false)
    fun setPortraitCartMode(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.PORTRAIT_CART_MODE, enabled).apply()
        _portraitCartMode.value = enabled
    }

    /**
     * A separate enum from ProductsViewMode with the same constant names, stored by name under its
     * own key, so the two views can differ.
     */
    enum class PortraitCartProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    private val _portraitCartProductsViewMode = MutableStateFlow(getPortraitCartProductsViewMode())
    val portraitCartProductsViewMode: StateFlow<PortraitCartProductsViewMode> = _portraitCartProductsViewMode
    fun getPortraitCartProductsViewMode(): PortraitCartProductsViewMode {
        // Defaults to LIST, while the main products view defaults to GRID; an unknown stored name
        // also gives LIST through the catch below.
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

    /**
     * Stored by constant name; displayName is only the label shown in settings.
     */
    enum class PortraitCartSelectionMode(val displayName: String) {
        SINGLE("Jedan artikal (zatvori)"),
        MULTIPLE("Više artikala (ostani otvoren)")
    }

    private val _portraitCartSelectionMode = MutableStateFlow(getPortraitCartSelectionMode())
    val portraitCartSelectionMode: StateFlow<PortraitCartSelectionMode> = _portraitCartSelectionMode
    fun getPortraitCartSelectionMode(): PortraitCartSelectionMode {
        // MULTIPLE is the fallback both for a missing key and for an unknown stored name.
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
        // DEFAULT is the fallback for a missing key and for an unknown name; getProductColor
        // returns this value when no category colour applies.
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
    /**
     * Carries no colour data: observers watch the number change and then call categoryColors()
     * again.
     */
    val categoryColorsVersion: StateFlow<Int> = _categoryColorsVersion

    /** Supplies the schema used when [categoryColors] is called without one. */
    @Volatile
    var schemaProvider: () -> String = { "" }
    /** Category color store backed by these SharedPreferences. */
    val categoryColorStore: CategoryColorStore = CategoryColorStore(object : CategoryColorStore.Prefs {
        // The adapter hands over the whole preference map; which entries are category colours is
        // decided inside CategoryColorStore.
        override fun all(): Map<String, *> = prefs.all
        // Missing keys read as false.
        override fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
        // Removals and puts go into one editor and commit together through the KTX edit block's
        // apply().
        override fun write(puts: Map<String, Any>, removes: Collection<String>) {
            prefs.edit {
                removes.forEach { remove(it) }
                // Any non-Boolean value, an Int included, is written with putString of its
                // toString(), so it must be read back as a string.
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

    /**
     * Adds one to the counter. StateFlow ignores a value equal to the current one, so each bump,
     * being a new number, reaches observers as a fresh emission.
     */
    fun bumpCategoryColorsVersion() {
        _categoryColorsVersion.value = _categoryColorsVersion.value + 1
    }

    /**
     * Stores a category color through [categoryColorStore], then bumps
     * [categoryColorsVersion] so category buttons re-paint.
     */
    fun setCategoryColor(categoryId: String, colorHex: String?) {
        // categoryId must be numeric: toInt throws NumberFormatException for anything else before
        // the store is touched. The schema is taken from schemaProvider at call time.
        categoryColorStore.set(schemaProvider(), categoryId.toInt(), colorHex)
        // Bumped after the store call, so observers re-read data that is already written.
        bumpCategoryColorsVersion()
    }

    /** Typed settings views over the local prefs; a new one is built on each access. */
    val invoiceSettings: InvoiceSettingsAdopter
        get() = InvoiceSettingsAdopter(prefs)
    val appearance: AppearanceAdopter
        get() = AppearanceAdopter(prefs)
    val hotkeys: HotkeysAdopter
        get() = HotkeysAdopter(prefs)

    /**
     * Per-category colours for [schema]. For a non-blank schema, colours saved
     * before company scoping are adopted first. Entries whose stored name is not
     * a known [ProductItemColor] are skipped.
     */
    fun categoryColors(schema: String? = schemaProvider()): Map<Int, ProductItemColor> {
        // Adopt colours saved before company scoping.
        if (!schema.isNullOrBlank()) {
            // adoptLegacy returns a count; only a positive count is logged and bumps the version,
            // so a read that adopts colours also makes observers re-read.
            val n = categoryColorStore.adoptLegacy(schema)
            if (n > 0) {
                FileLogger.i("SettingsManager", "[colors] adopted $n per-category colour(s) saved before company scoping for the logged-in company")
                // Bump only when something was adopted.
                _categoryColorsVersion.value++
            }
        }
        // A null or blank schema skips adoption but is still passed to colorsFor.
        val global = categoryColorStore.colorsFor(schema)
        // Names that are not a ProductItemColor constant drop out: a stored {3: "BLUE", 4: "OLD"}
        // gives {3: BLUE}.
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
        // Colours are stored by enum name, the same form that categoryColors parses back with
        // valueOf.
        categoryColorStore.replaceAll(schema, colors.mapValues { it.value.name })
        _categoryColorsVersion.value++
    }

    fun getCategoryColor(categoryId: Int): ProductItemColor? {
        // DEFAULT counts as no category colour, so callers fall through to the global colour. Each
        // call rebuilds the whole map from storage, adoption included.
        return categoryColors()[categoryId]?.takeIf { it != ProductItemColor.DEFAULT }
    }

    fun getProductColor(categoryId: Int?): ProductItemColor {
        // Example: category 5 mapped to BLUE gives BLUE; a DEFAULT mapping, no mapping or a null
        // id all give getGlobalProductColor().
        if (categoryId != null) {
            val categoryColor = getCategoryColor(categoryId)
            if (categoryColor != null) return categoryColor
        }
        return getGlobalProductColor()
    }

    private val _appTextScale = MutableStateFlow(getAppTextScale())
    val appTextScale: StateFlow<Float> = _appTextScale

    /**
     * Default DEFAULT_APP_TEXT_SCALE (1.0) when the key is absent; the stored value is returned
     * unclamped.
     */
    fun getAppTextScale(): Float = prefs.getFloat(Keys.APP_TEXT_SCALE, DEFAULT_APP_TEXT_SCALE)
    fun setAppTextScale(scale: Float) {
        // Clamped to MIN_APP_TEXT_SCALE..MAX_APP_TEXT_SCALE (0.8..1.5): 2.0 is stored as 1.5, 0.5
        // as 0.8.
        val clamped = scale.coerceIn(MIN_APP_TEXT_SCALE, MAX_APP_TEXT_SCALE)
        prefs.edit().putFloat(Keys.APP_TEXT_SCALE, clamped).apply()
        _appTextScale.value = clamped
    }

    // Border strength and opacity for product grid
    private val _borderStrength = MutableStateFlow(getBorderStrength())
    val borderStrength: StateFlow<Int> = _borderStrength

    /**
     * The literal default 2 and the bounds 1..5 in the setter have the same values as
     * DEFAULT_BORDER_STRENGTH and MIN/MAX_BORDER_STRENGTH in the companion, but are written out
     * separately.
     */
    fun getBorderStrength(): Int = prefs.getInt(Keys.BORDER_STRENGTH, 2)
    fun setBorderStrength(strength: Int) {
        // Example: 0 is stored as 1, 8 as 5.
        val clamped = strength.coerceIn(1, 5)
        prefs.edit().putInt(Keys.BORDER_STRENGTH, clamped).apply()
        _borderStrength.value = clamped
    }

    private val _borderOpacity = MutableStateFlow(getBorderOpacity())
    val borderOpacity: StateFlow<Float> = _borderOpacity

    /**
     * The literal 0.5 default and 0.2..1 bounds have the same values as the companion's
     * DEFAULT/MIN/MAX_BORDER_OPACITY.
     */
    fun getBorderOpacity(): Float = prefs.getFloat(Keys.BORDER_OPACITY, 0.5f)
    fun setBorderOpacity(opacity: Float) {
        // Example: 0.1 becomes 0.2; 1.3 becomes 1.0.
        val clamped = opacity.coerceIn(0.2f, 1f)
        prefs.edit().putFloat(Keys.BORDER_OPACITY, clamped).apply()
        _borderOpacity.value = clamped
    }

    // UI scale for entire app
    private val _uiScale = MutableStateFlow(getUiScale())
    val uiScale: StateFlow<Float> = _uiScale

    /**
     * Default 1.0, the same value as DEFAULT_UI_SCALE.
     */
    fun getUiScale(): Float = prefs.getFloat(Keys.UI_SCALE, 1.0f)
    fun setUiScale(scale: Float) {
        // Clamped to 0.8..2.0: a request of 3.0 is stored as 2.0.
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(Keys.UI_SCALE, clamped).apply()
        _uiScale.value = clamped
    }

    // Tablet Layout Mode - optimize for tablets with wider layouts
    private val _tabletLayout = MutableStateFlow(getTabletLayout())
    val tabletLayout: StateFlow<Boolean> = _tabletLayout

    /**
     * Default false: the wider tablet layout is off until enabled.
     */
    fun getTabletLayout(): Boolean = prefs.getBoolean(Keys.TABLET_LAYOUT, false)
    fun setTabletLayout(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.TABLET_LAYOUT, enabled).apply()
        _tabletLayout.value = enabled
    }

    // Category tabs style toggle (off by default).
    private val _categoryTabsStyle = MutableStateFlow(getCategoryTabsStyle())
    val categoryTabsStyle: StateFlow<Boolean> = _categoryTabsStyle

    /**
     * Default false: category tabs keep the other style until enabled.
     */
    fun getCategoryTabsStyle(): Boolean = prefs.getBoolean(Keys.CATEGORY_TABS_STYLE, false)
    fun setCategoryTabsStyle(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.CATEGORY_TABS_STYLE, enabled).apply()
        _categoryTabsStyle.value = enabled
    }

    // Groups screen: flat category list instead of the nested tree (off by default).
    private val _groupsFlatCategories = MutableStateFlow(getGroupsFlatCategories())
    val groupsFlatCategories: StateFlow<Boolean> = _groupsFlatCategories

    /**
     * Default false: the groups screen shows the nested tree until enabled.
     */
    fun getGroupsFlatCategories(): Boolean = prefs.getBoolean(Keys.GROUPS_FLAT_CATEGORIES, false)
    fun setGroupsFlatCategories(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.GROUPS_FLAT_CATEGORIES, enabled).apply()
        _groupsFlatCategories.value = enabled
    }

    // Groups screen: large category tiles (off by default).
    private val _groupsLargeCategoryTiles = MutableStateFlow(getGroupsLargeCategoryTiles())
    val groupsLargeCategoryTiles: StateFlow<Boolean> = _groupsLargeCategoryTiles

    /**
     * Default false: large tiles are off until enabled.
     */
    fun getGroupsLargeCategoryTiles(): Boolean = prefs.getBoolean(Keys.GROUPS_LARGE_CATEGORY_TILES, false)
    fun setGroupsLargeCategoryTiles(enabled: Boolean) {
        prefs.edit().putBoolean(Keys.GROUPS_LARGE_CATEGORY_TILES, enabled).apply()
        _groupsLargeCategoryTiles.value = enabled
    }

    // Frame colour key for the large category tiles; defaults to "neutral".
    private val _groupsCategoryTileFrame = MutableStateFlow(getGroupsCategoryTileFrame())
    val groupsCategoryTileFrame: StateFlow<String> = _groupsCategoryTileFrame

    /**
     * The key string equals KEY_GROUPS_CATEGORY_TILE_FRAME, which the setter uses, so both address
     * one entry; a null string also falls back to "neutral".
     */
    fun getGroupsCategoryTileFrame(): String = prefs.getString(Keys.GROUPS_CATEGORY_TILE_FRAME, "neutral") ?: "neutral"

    // Groups tab category grid tile frame mode
    fun setGroupsCategoryTileFrame(value: String) {
        // Stores any string as given; only the remote path checks the value against the
        // CategoryTileFrame keys.
        prefs.edit().putString(KEY_GROUPS_CATEGORY_TILE_FRAME, value).apply()
        _groupsCategoryTileFrame.value = value
    }

    // Tablet grid columns
    private val _tabletGridColumns = MutableStateFlow(prefs.getInt(KEY_TABLET_GRID_COLUMNS, 4))
    /**
     * Seeded with the same key and default (4) as readTabletGridColumns.
     */
    val tabletGridColumns: StateFlow<Int> = _tabletGridColumns
    fun readTabletGridColumns(): Int = prefs.getInt(KEY_TABLET_GRID_COLUMNS, 4)
    fun setTabletGridColumns(columns: Int) {
        // Clamped to 2..6: 8 is stored as 6, 1 as 2.
        val clamped = columns.coerceIn(2, 6)
        prefs.edit().putInt(KEY_TABLET_GRID_COLUMNS, clamped).apply()
        _tabletGridColumns.value = clamped
    }

    // Tablet panel ratio
    private val _tabletPanelRatio = MutableStateFlow(
        runCatching {
            // runCatching covers the IllegalArgumentException thrown by valueOf, so an unknown
            // stored name becomes RATIO_1_2, the same fallback as for a missing key.
            TabletPanelRatio.valueOf(prefs.getString(KEY_TABLET_PANEL_RATIO, "RATIO_1_2") ?: "RATIO_1_2")
        }.getOrDefault(TabletPanelRatio.RATIO_1_2)
    )
    val tabletPanelRatio: StateFlow<TabletPanelRatio> = _tabletPanelRatio
    /**
     * Same read and fallback as the flow's seed, so both agree until setTabletPanelRatio runs.
     */
    fun readTabletPanelRatio(): TabletPanelRatio = runCatching {
        TabletPanelRatio.valueOf(prefs.getString(KEY_TABLET_PANEL_RATIO, "RATIO_1_2") ?: "RATIO_1_2")
    }.getOrDefault(TabletPanelRatio.RATIO_1_2)
    fun setTabletPanelRatio(ratio: TabletPanelRatio) {
        prefs.edit().putString(KEY_TABLET_PANEL_RATIO, ratio.name).apply()
        _tabletPanelRatio.value = ratio
    }

    // Tablet POS: show only main categories
    private val _showOnlyMainCategories = MutableStateFlow(prefs.getBoolean(KEY_SHOW_ONLY_MAIN_CATEGORIES, false))
    val showOnlyMainCategories: StateFlow<Boolean> = _showOnlyMainCategories
    /**
     * Default false: all categories show until the main-only option is enabled.
     */
    fun readShowOnlyMainCategories(): Boolean = prefs.getBoolean(KEY_SHOW_ONLY_MAIN_CATEGORIES, false)
    fun setShowOnlyMainCategories(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_ONLY_MAIN_CATEGORIES, enabled).apply()
        _showOnlyMainCategories.value = enabled
    }

    // Cached company snapshot (Gson serialized JSON string)
    fun cacheCompanySnapshot(snapshot: CompanySnapshot) {
        // A new Gson is built for each call; the whole snapshot is stored as one JSON string under
        // KEY_CACHED_COMPANY_SNAPSHOT.
        val gson = com.google.gson.Gson()
        prefs.edit().putString(KEY_CACHED_COMPANY_SNAPSHOT, gson.toJson(snapshot)).apply()
    }

    fun getCachedCompanySnapshot(): CompanySnapshot? {
        // Without a stored string, null is returned before any parsing.
        val json = prefs.getString(KEY_CACHED_COMPANY_SNAPSHOT, null) ?: return null
        return try {
            // Any exception while parsing, malformed JSON included, yields null instead of
            // reaching the caller.
            com.google.gson.Gson().fromJson(json, CompanySnapshot::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Logo asset ID from the cached company snapshot — available offline. */
    fun getCachedLogoAssetId(): Int? = getCachedCompanySnapshot()?.invoiceLogoAssetId
    @get:JvmName("cachedCompanySnapshotValue") val cachedCompanySnapshot: CompanySnapshot? get() = getCachedCompanySnapshot()

    // Cash deposit: date it was registered, kept per terminal
    fun saveCashDepositDate(terminalId: Int, date: String) {
        // One key per terminal, the prefix followed by the id, so terminals 1 and 2 keep separate
        // dates.
        prefs.edit().putString("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId", date).apply()
    }

    fun getCashDepositDate(terminalId: Int): String? {
        // Null when nothing was saved for this terminal.
        return prefs.getString("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId", null)
    }

    /**
     * Compares strings exactly against today's LocalDate.toString() (ISO yyyy-MM-dd) in the fixed
     * Europe/Podgorica zone rather than the app timezone setting, so a date saved in any other
     * format never counts as today.
     */
    fun isCashDepositRegisteredToday(terminalId: Int): Boolean {
        // No saved date for this terminal means not registered.
        val savedDate = getCashDepositDate(terminalId) ?: return false
        val today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Podgorica")).toString()
        return savedDate == today
    }

    /**
     * Persists the certificate expiry hint (`valid_until`). Null/blank clears it.
     */
    fun saveCertificateExpiryHint(validUntil: String?) {
        // isNullOrBlank treats a whitespace-only string as absent, so it clears the key too.
        if (validUntil.isNullOrBlank()) {
            prefs.edit().remove(KEY_CERTIFICATE_HINT_DATE).apply()
        } else {
            prefs.edit().putString(KEY_CERTIFICATE_HINT_DATE, validUntil).apply()
        }
    }

    /**
     * Returns the stored string as it was saved; no date parsing happens here.
     */
    fun getCertificateExpiryHint(): String? = prefs.getString(KEY_CERTIFICATE_HINT_DATE, null)
    @get:JvmName("certificateExpiryHintValue") val certificateExpiryHint: String? get() = getCertificateExpiryHint()

    /**
     * Persists the nudge for the acting (firm, terminal): a concrete [hint], or null to record
     * that the check found nothing to say (the old one must stop showing), stamped with
     * [atMillis] and the session it was read for.
     *
     * A session without a firm or without a terminal could never read the hint back, so saving
     * is refused and anything already stored is cleared instead.
     */
    @SuppressLint("UseKtx")
    fun saveShutoffCheckHint(hint: ShutoffHint?, atMillis: Long, schemaName: String?, terminalId: Int) {
        // A terminalId of 0 or below counts as missing, as does a null or blank schema.
        if (schemaName.isNullOrBlank() || terminalId <= 0) {
            FileLogger.w("SettingsManager",
                "Shut-off hint not kept: the session has no firm or terminal to tie it to")
            clearShutoffCheckHint()
            return
        }
        // All four keys change in one editor. A null hint removes only the hint while the time,
        // schema and terminal are still written, which getShutoffCheckHint later returns as a
        // check that found nothing.
        prefs.edit().apply {
            if (hint == null) remove(KEY_SHUTOFF_CHECK_HINT) else putString(KEY_SHUTOFF_CHECK_HINT, Gson().toJson(hint))
            putLong(KEY_SHUTOFF_CHECK_AT, atMillis)
            putString(KEY_SHUTOFF_CHECK_SCHEMA, schemaName)
            putInt(KEY_SHUTOFF_CHECK_TERMINAL, terminalId)
            apply()
        }
    }

    /**
     * The stored shut-off nudge — the forecast plus the epoch-millis of the check that produced
     * it (null when none was ever recorded) — read for the acting (firm, terminal). A hint
     * recorded for another session is wiped on the spot and not returned.
     */
    @SuppressLint("UseKtx")
    fun getShutoffCheckHint(schemaName: String?, terminalId: Int): StampedShutoffHint? {
        // A missing or non-positive timestamp means no check was ever stored, so null comes back
        // without looking at the session.
        val checkedAt = prefs.getLong(KEY_SHUTOFF_CHECK_AT, 0)
        if (checkedAt <= 0) return null

        val recordedFor = prefs.getString(KEY_SHUTOFF_CHECK_SCHEMA, null)
        // 0 is the default for a missing terminal key, which saveShutoffCheckHint never writes
        // because it refuses ids of 0 or below.
        val recordedFrom = prefs.getInt(KEY_SHUTOFF_CHECK_TERMINAL, 0)
        // isShutoffHintForSession decides whether the stored firm and terminal belong to the
        // caller; on a mismatch the stored hint is cleared whichever session saved it.
        if (!isShutoffHintForSession(recordedFor, recordedFrom, schemaName, terminalId)) {
            FileLogger.i("SettingsManager",
                "Stored shut-off hint dropped: kept for " +
                    if (recordedFor == null) "no recorded session" else "another firm or terminal")
            clearShutoffCheckHint()
            return null
        }

        val json = prefs.getString(KEY_SHUTOFF_CHECK_HINT, null)
        // A missing hint string is normal, the stamp of a check with nothing to say; a parse
        // failure is logged and treated the same way.
        val hint = if (json == null) null else try {
            Gson().fromJson(json, ShutoffHint::class.java)
        } catch (e: Exception) {
            FileLogger.w("SettingsManager", "Stored shut-off hint unreadable — treated as none: ${e::class.simpleName}")
            null
        }
        // The timestamp is returned even when the hint is null, so callers can tell a check that
        // found nothing from no check at all.
        return StampedShutoffHint(hint, checkedAt)
    }

    /**
     * Drops the stored shut-off nudge, whichever session it was saved for.
     */
    @SuppressLint("UseKtx")
    fun clearShutoffCheckHint() {
        // Removes the four keys together so no partial stamp survives.
        prefs.edit()
            .remove(KEY_SHUTOFF_CHECK_HINT)
            .remove(KEY_SHUTOFF_CHECK_AT)
            .remove(KEY_SHUTOFF_CHECK_SCHEMA)
            .remove(KEY_SHUTOFF_CHECK_TERMINAL)
            .apply()
    }

    fun clearCashDepositDate(terminalId: Int) {
        // Same per-terminal key as saveCashDepositDate; other terminals' dates are untouched.
        prefs.edit().remove("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId").apply()
    }

    // Tablet grid color scheme
    private val _tabletGridColorScheme = MutableStateFlow(
        runCatching {
            // Unknown stored names become DEFAULT through runCatching, as for a missing key.
            TabletGridColorScheme.valueOf(prefs.getString(KEY_TABLET_GRID_COLOR_SCHEME, "DEFAULT") ?: "DEFAULT")
        }.getOrDefault(TabletGridColorScheme.DEFAULT)
    )
    val tabletGridColorScheme: StateFlow<TabletGridColorScheme> = _tabletGridColorScheme
    /**
     * Same read and fallback as the flow's seed.
     */
    fun readTabletGridColorScheme(): TabletGridColorScheme = runCatching {
        TabletGridColorScheme.valueOf(prefs.getString(KEY_TABLET_GRID_COLOR_SCHEME, "DEFAULT") ?: "DEFAULT")
    }.getOrDefault(TabletGridColorScheme.DEFAULT)
    fun setTabletGridColorScheme(scheme: TabletGridColorScheme) {
        prefs.edit().putString(KEY_TABLET_GRID_COLOR_SCHEME, scheme.name).apply()
        _tabletGridColorScheme.value = scheme
    }

    // Tablet grid button scale
    private val _tabletGridButtonScale = MutableStateFlow(prefs.getFloat(KEY_TABLET_GRID_BUTTON_SCALE, 1.0f))
    val tabletGridButtonScale: StateFlow<Float> = _tabletGridButtonScale
    fun readTabletGridButtonScale(): Float = prefs.getFloat(KEY_TABLET_GRID_BUTTON_SCALE, 1.0f)
    fun setTabletGridButtonScale(scale: Float) {
        // Clamped to 0.8..2.0, the same bounds as MIN/MAX_TABLET_GRID_BUTTON_SCALE.
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(KEY_TABLET_GRID_BUTTON_SCALE, clamped).apply()
        _tabletGridButtonScale.value = clamped
    }

    // Tablet grid text scale
    private val _tabletGridTextScale = MutableStateFlow(prefs.getFloat(KEY_TABLET_GRID_TEXT_SCALE, 1.0f))
    val tabletGridTextScale: StateFlow<Float> = _tabletGridTextScale
    fun readTabletGridTextScale(): Float = prefs.getFloat(KEY_TABLET_GRID_TEXT_SCALE, 1.0f)
    fun setTabletGridTextScale(scale: Float) {
        // Clamped to 0.8..2.5, a wider upper bound than the button scale: 3.0 is stored as 2.5.
        val clamped = scale.coerceIn(0.8f, 2.5f)
        prefs.edit().putFloat(KEY_TABLET_GRID_TEXT_SCALE, clamped).apply()
        _tabletGridTextScale.value = clamped
    }

    // Uppercase product names in tablet grid
    private val _tabletGridUppercaseNames = MutableStateFlow(prefs.getBoolean(KEY_TABLET_GRID_UPPERCASE_NAMES, false))
    val tabletGridUppercaseNames: StateFlow<Boolean> = _tabletGridUppercaseNames
    /**
     * Default false: names keep their stored case until enabled.
     */
    fun readTabletGridUppercaseNames(): Boolean = prefs.getBoolean(KEY_TABLET_GRID_UPPERCASE_NAMES, false)
    fun setTabletGridUppercaseNames(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TABLET_GRID_UPPERCASE_NAMES, enabled).apply()
        _tabletGridUppercaseNames.value = enabled
    }

    // Tablet category column scale
    private val _tabletCategoryScale = MutableStateFlow(prefs.getFloat(KEY_TABLET_CATEGORY_SCALE, 1.0f))
    val tabletCategoryScale: StateFlow<Float> = _tabletCategoryScale
    fun readTabletCategoryScale(): Float = prefs.getFloat(KEY_TABLET_CATEGORY_SCALE, 1.0f)
    fun setTabletCategoryScale(scale: Float) {
        // Clamped to 0.8..2.0; 1.0 is the value for a missing key.
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(KEY_TABLET_CATEGORY_SCALE, clamped).apply()
        _tabletCategoryScale.value = clamped
    }

    // Tablet category rows setting (kept within 0..2)
    private val _tabletCategoryRows = MutableStateFlow(prefs.getInt(KEY_TABLET_CATEGORY_ROWS, 0))
    val tabletCategoryRows: StateFlow<Int> = _tabletCategoryRows
    fun readTabletCategoryRows(): Int = prefs.getInt(KEY_TABLET_CATEGORY_ROWS, 0)
    fun setTabletCategoryRows(rows: Int) {
        // Clamped to 0..2; 0 is both the default and the lower bound, so 3 is stored as 2 and -1
        // as 0.
        val clamped = rows.coerceIn(0, 2)
        prefs.edit().putInt(KEY_TABLET_CATEGORY_ROWS, clamped).apply()
        _tabletCategoryRows.value = clamped
    }

    // App timezone setting; an invalid zone falls back to the default
    private val _appTimezone = MutableStateFlow(prefs.getString(KEY_APP_TIMEZONE, DEFAULT_TIMEZONE) ?: DEFAULT_TIMEZONE)
    val appTimezone: StateFlow<String> = _appTimezone
    /**
     * Returns the raw stored string unchecked; getAppZoneId does the parsing.
     */
    fun readAppTimezone(): String = prefs.getString(KEY_APP_TIMEZONE, DEFAULT_TIMEZONE) ?: DEFAULT_TIMEZONE
    fun setAppTimezone(timezone: String) {
        // ZoneId.of throws for an unknown or malformed id, so such input stores DEFAULT_TIMEZONE
        // instead of the request: "Nowhere/City" is saved as "Europe/Podgorica".
        val validated = try { java.time.ZoneId.of(timezone); timezone } catch (_: Exception) { DEFAULT_TIMEZONE }
        prefs.edit().putString(KEY_APP_TIMEZONE, validated).apply()
        _appTimezone.value = validated
    }
    /**
     * Falls back to DEFAULT_TIMEZONE when the stored id cannot be parsed, so stored text never
     * makes this throw.
     */
    fun getAppZoneId(): java.time.ZoneId = try { java.time.ZoneId.of(readAppTimezone()) } catch (_: Exception) { java.time.ZoneId.of(DEFAULT_TIMEZONE) }
    @get:JvmName("appZoneIdValue") val appZoneId: java.time.ZoneId get() = getAppZoneId()
    /**
     * TimeZone.getTimeZone does not throw on an unknown ID; it returns GMT. So for an invalid
     * stored value this and appZoneId can differ.
     */
    val appTimeZone: java.util.TimeZone get() = java.util.TimeZone.getTimeZone(readAppTimezone())

    // Printer type and serial port settings
    enum class PrinterType(val displayName: String) {
        // Constants are stored by name; AppSettings carries them lowercased, and the remote path
        // uppercases them again before valueOf.
        AUTO("Automatski"),
        SERIAL("Serijski port")
    }

    private val _printerType = MutableStateFlow(
        runCatching { PrinterType.valueOf(prefs.getString(KEY_PRINTER_TYPE, PrinterType.AUTO.name) ?: PrinterType.AUTO.name) }
            .getOrDefault(PrinterType.AUTO)
    )
    val printerType: StateFlow<PrinterType> = _printerType
    fun readPrinterType(): PrinterType = runCatching {
        PrinterType.valueOf(prefs.getString(KEY_PRINTER_TYPE, PrinterType.AUTO.name) ?: PrinterType.AUTO.name)
    }.getOrDefault(PrinterType.AUTO)
    /**
     * Property alias of readPrinterType.
     */
    val printerTypeEnum: PrinterType get() = readPrinterType()
    fun setPrinterType(type: PrinterType) {
        prefs.edit().putString(KEY_PRINTER_TYPE, type.name).apply()
        _printerType.value = type
    }

    /**
     * Stored by path string rather than constant name; fromPath returns null for a path that
     * matches no constant, which falls back to TTYS3.
     */
    private val _serialPortPath = MutableStateFlow(SerialPortPath.fromPath(prefs.getString(KEY_SERIAL_PORT_PATH, SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3)
    val serialPortPath: StateFlow<SerialPortPath> = _serialPortPath
    fun readSerialPortPath(): SerialPortPath = SerialPortPath.fromPath(prefs.getString(KEY_SERIAL_PORT_PATH, SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3
    fun setSerialPortPath(port: SerialPortPath) {
        prefs.edit().putString(KEY_SERIAL_PORT_PATH, port.path).apply()
        _serialPortPath.value = port
    }

    /**
     * Stored as the plain rate; a rate outside the five listed, such as 4800, reads back as
     * BAUD_9600.
     */
    private val _serialBaudRate = MutableStateFlow(BaudRate.fromRate(prefs.getInt(KEY_SERIAL_BAUD_RATE, BaudRate.BAUD_9600.rate)) ?: BaudRate.BAUD_9600)
    val serialBaudRate: StateFlow<BaudRate> = _serialBaudRate
    fun readSerialBaudRate(): BaudRate = BaudRate.fromRate(prefs.getInt(KEY_SERIAL_BAUD_RATE, BaudRate.BAUD_9600.rate)) ?: BaudRate.BAUD_9600
    fun setSerialBaudRate(baudRate: BaudRate) {
        prefs.edit().putInt(KEY_SERIAL_BAUD_RATE, baudRate.rate).apply()
        _serialBaudRate.value = baudRate
    }

    // Whether to use the app's own ESC/POS printing
    private val _useEscPosPrinting = MutableStateFlow(prefs.getBoolean(KEY_USE_ESCPOS_PRINTING, false))
    val useEscPosPrinting: StateFlow<Boolean> = _useEscPosPrinting
    /**
     * Default false until enabled locally or by a remote push.
     */
    fun readUseEscPosPrinting(): Boolean = prefs.getBoolean(KEY_USE_ESCPOS_PRINTING, false)
    /**
     * Property alias of readUseEscPosPrinting.
     */
    val storedUseEscPosPrinting: Boolean get() = readUseEscPosPrinting()
    fun setUseEscPosPrinting(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USE_ESCPOS_PRINTING, enabled).apply()
        _useEscPosPrinting.value = enabled
    }

    // Report PDF preview setting
    private val _reportPdfPreview = MutableStateFlow(prefs.getBoolean(KEY_REPORT_PDF_PREVIEW, false))
    val reportPdfPreview: StateFlow<Boolean> = _reportPdfPreview
    /**
     * Default false: report PDF preview is off until enabled.
     */
    fun readReportPdfPreview(): Boolean = prefs.getBoolean(KEY_REPORT_PDF_PREVIEW, false)
    val storedReportPdfPreview: Boolean get() = readReportPdfPreview()
    fun setReportPdfPreview(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPORT_PDF_PREVIEW, enabled).apply()
        _reportPdfPreview.value = enabled
    }

    // ═══════════════════════════════════════════════════════════════
    // REMOTE CONFIGURATION
    // ═══════════════════════════════════════════════════════════════

    /**
     * Snapshot the current settings — language, timezone, theme, colors, products view,
     * printer, report/invoice template fields, layout options and the category colors
     * of the current schema — into an [AppSettings] remote configuration.
     * Colors are exported as hex strings, enums by name.
     */
    fun exportAsAppSettings(): AppSettings {
        // Reads storage through the getters rather than the flows, so the snapshot reflects the
        // preferences file at this moment.
        val dm = getDarkModeColors()
        val bc = getButtonColors()
        val schema = schemaProvider()
        // categoryColors may adopt legacy colours and bump the version, so an export can write to
        // storage.
        val cc = categoryColors(schema)
        // Colours go out as #RRGGBB through argbToHex, which drops alpha, and hexToArgb on import
        // sets alpha to FF. The QR size is the clamped value from getPrintQrCodeSize, and nullable
        // report and invoice fields go out as null while unset.
        return AppSettings(
            language = getLanguage().code,
            timezone = readAppTimezone(),
            theme = getTheme().name.lowercase(),
            darkModeColors = DarkModeColorsRemote(
                background = dm.background?.let(::argbToHex),
                card = dm.card?.let(::argbToHex),
                primary = dm.primary?.let(::argbToHex),
                primaryForeground = dm.primaryForeground?.let(::argbToHex),
                muted = dm.muted?.let(::argbToHex),
                mutedForeground = dm.mutedForeground?.let(::argbToHex),
                border = dm.border?.let(::argbToHex)
            ),
            buttonColors = ButtonColorsRemote(
                primaryBg = bc.primaryBackground?.let(::argbToHex),
                primaryText = bc.primaryText?.let(::argbToHex),
                secondaryBg = bc.secondaryBackground?.let(::argbToHex),
                secondaryText = bc.secondaryText?.let(::argbToHex),
                dangerBg = bc.dangerBackground?.let(::argbToHex),
                dangerText = bc.dangerText?.let(::argbToHex),
                successBg = bc.successBackground?.let(::argbToHex),
                successText = bc.successText?.let(::argbToHex)
            ),
            productsViewMode = getProductsViewMode().name.lowercase(),
            gridColumns = getGridColumns(),
            productPriceTextColor = argbToHex(getProductPriceTextColor()),
            globalProductColor = getGlobalProductColor().name,
            printFontSize = getPrintFontSize(),
            printBoldness = getPrintBoldness(),
            printQrSize = getPrintQrCodeSize(),
            printGrayLevel = getPrintGrayLevel(),
            pdfLineHeight = getPdfLineHeight(),
            pdfItemSpacing = getPdfItemSpacing(),
            printerType = readPrinterType().name.lowercase(),
            serialPortPath = readSerialPortPath().path,
            serialBaudRate = readSerialBaudRate().rate,
            useEscPosPrinting = readUseEscPosPrinting(),
            reportPdfPreview = readReportPdfPreview(),
            reportCompanyNameSize = storedReportCompanyNameSize,
            reportBusinessUnitSize = storedReportBusinessUnitSize,
            reportTitleSize = storedReportTitleSize,
            reportContentSize = storedReportContentSize,
            reportCompanyNameWeight = storedReportCompanyNameWeight,
            reportBusinessUnitWeight = storedReportBusinessUnitWeight,
            reportTitleWeight = storedReportTitleWeight,
            reportContentWeight = storedReportContentWeight,
            reportAddressSize = storedReportAddressSize,
            reportAddressWeight = storedReportAddressWeight,
            reportSectionHeaderSize = getReportSectionHeaderSize(),
            reportSectionHeaderWeight = getReportSectionHeaderWeight(),
            reportLargeTotalSize = getReportLargeTotalSize(),
            reportLargeTotalWeight = getReportLargeTotalWeight(),
            // Invoice per-section font sizes and weights
            invoiceCompanyNameSize = storedInvoiceCompanyNameSize,
            invoiceCompanyNameWeight = storedInvoiceCompanyNameWeight,
            invoiceBusinessUnitSize = storedInvoiceBusinessUnitSize,
            invoiceBusinessUnitWeight = storedInvoiceBusinessUnitWeight,
            invoiceAddressSize = storedInvoiceAddressSize,
            invoiceAddressWeight = storedInvoiceAddressWeight,
            invoicePibSize = storedInvoicePibSize,
            invoicePibWeight = storedInvoicePibWeight,
            invoiceContentSize = storedInvoiceContentSize,
            invoiceContentWeight = storedInvoiceContentWeight,
            invoiceTotalSize = storedInvoiceTotalSize,
            invoiceTotalWeight = storedInvoiceTotalWeight,
            invoiceFiscalSize = storedInvoiceFiscalSize,
            invoiceFiscalWeight = storedInvoiceFiscalWeight,
            hideLogoOnCompact = getHideLogoOnCompact(),
            addAsSeparateLineItems = getAddAsSeparateLineItems(),
            changeModalEnabled = getChangeModalEnabled(),
            segmentsEnabled = getSegmentsEnabled(),
            kitchenReadyAlertEnabled = getKitchenReadyAlertEnabled(),
            showLogoutHome = getShowLogoutOnHomeScreen(),
            showLogoutSales = getShowLogoutOnSalesScreen(),
            showLogoutConfirmDialog = getShowLogoutConfirmDialog(),
            portraitCartMode = getPortraitCartMode(),
            portraitCartProductsViewMode = getPortraitCartProductsViewMode().name,
            portraitCartSelectionMode = getPortraitCartSelectionMode().name,
            appTextScale = getAppTextScale(),
            uiScale = getUiScale(),
            borderStrength = getBorderStrength(),
            borderOpacity = getBorderOpacity(),
            tabletLayout = getTabletLayout(),
            categoryTabsStyle = getCategoryTabsStyle(),
            groupsFlatCategories = getGroupsFlatCategories(),
            groupsLargeCategoryTiles = getGroupsLargeCategoryTiles(),
            groupsCategoryTileFrame = getGroupsCategoryTileFrame(),
            tabletGridColumns = readTabletGridColumns(),
            tabletPanelRatio = readTabletPanelRatio().name,
            showOnlyMainCategories = readShowOnlyMainCategories(),
            tabletGridColorScheme = readTabletGridColorScheme().name,
            tabletGridButtonScale = readTabletGridButtonScale(),
            tabletGridTextScale = readTabletGridTextScale(),
            tabletGridUppercaseNames = readTabletGridUppercaseNames(),
            tabletCategoryScale = readTabletCategoryScale(),
            tabletCategoryRows = readTabletCategoryRows(),
            categoryColors = CategoryColorsRemote(
                schema = schema,
                colors = cc.map { (catId, color) -> catId.toString() to color.name }.toMap()
            )
        )
    }

    /**
     * Apply a remote configuration snapshot. The remote apply depth is raised
     * while the settings are written and released afterwards, also on failure.
     */
    fun applyRemoteSettings(appSettings: AppSettings) {
        FileLogger.i(TAG, "[remote] applying config push from super-admin")
        // Raised before any write so the audit listener tags the coming changes as remote.
        remoteApplyDepth.incrementAndGet()
        try {
            applyRemoteSettingsInternal(appSettings)
        } finally {
            // releaseRemoteAttribution lowers the depth later on the main looper, so change
            // callbacks already queued there still see it above zero.
            releaseRemoteAttribution()
        }
        // Skipped when the apply throws, because the exception leaves the method after the finally
        // block has run.
        FileLogger.i(TAG, "[remote] config push applied")
    }

    /**
     * Apply AppSettings from the server.
     *
     * Each value is applied only when the server returns it non-null; unknown
     * enum values are ignored.
     */
    private fun applyRemoteSettingsInternal(appSettings: me.jalvavia.data.model.terminal.AppSettings) {
        // A field left null in the push is skipped, so a push never clears a local value; the
        // setters still clamp what they receive, and each setter commits its own apply().
        appSettings.language?.let { code ->
            // A server push naming a language that isn't offered is ignored, so the
            // locale is not changed.
            val requested = Language.entries.find { it.code == code }
            // An unknown code and an unoffered language are both logged and ignored here, before
            // setLanguage is reached.
            if (requested != null && requested.offered) {
                setLanguage(requested)
            } else {
                FileLogger.i("SettingsManager", "[remote] language '$code' ignored — not offered")
            }
        }
        // setAppTimezone replaces an unknown zone id with the default rather than ignoring it, so
        // a bad pushed zone resets the local one.
        appSettings.timezone?.let { setAppTimezone(it) }
        // uppercase() maps the exported form back: "dark" becomes DARK; an unknown name is
        // swallowed without a log line.
        appSettings.theme?.let {
            try {
                setTheme(Theme.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }

        // Each slot is written on its own. On non-hex text hexToArgb throws NumberFormatException,
        // and the writes that would follow it in this method do not run.
        appSettings.darkModeColors?.let { colors ->
            colors.background?.let { setDarkModeBackground(hexToArgb(it)) }
            colors.card?.let { setDarkModeCard(hexToArgb(it)) }
            colors.primary?.let { setDarkModePrimary(hexToArgb(it)) }
            colors.primaryForeground?.let { setDarkModePrimaryForeground(hexToArgb(it)) }
            colors.muted?.let { setDarkModeMuted(hexToArgb(it)) }
            colors.mutedForeground?.let { setDarkModeMutedForeground(hexToArgb(it)) }
            colors.border?.let { setDarkModeBorder(hexToArgb(it)) }
        }

        // Same per-slot writes as the dark-mode colours; a slot absent from the push keeps its
        // local colour.
        appSettings.buttonColors?.let { colors ->
            colors.primaryBg?.let { setButtonPrimaryBackground(hexToArgb(it)) }
            colors.primaryText?.let { setButtonPrimaryText(hexToArgb(it)) }
            colors.secondaryBg?.let { setButtonSecondaryBackground(hexToArgb(it)) }
            colors.secondaryText?.let { setButtonSecondaryText(hexToArgb(it)) }
            colors.dangerBg?.let { setButtonDangerBackground(hexToArgb(it)) }
            colors.dangerText?.let { setButtonDangerText(hexToArgb(it)) }
            colors.successBg?.let { setButtonSuccessBackground(hexToArgb(it)) }
            colors.successText?.let { setButtonSuccessText(hexToArgb(it)) }
        }

        // Exported lowercased, so uppercase() is needed here; an unknown name is dropped silently.
        appSettings.productsViewMode?.let {
            try {
                setProductsViewMode(ProductsViewMode.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }
        // Clamped by setGridColumns: a pushed 10 becomes 6.
        appSettings.gridColumns?.let { setGridColumns(it) }
        // A pushed colour gets a full alpha byte from hexToArgb, so the stored price colour is
        // never translucent after a push.
        appSettings.productPriceTextColor?.let { setProductPriceTextColor(hexToArgb(it)) }
        appSettings.globalProductColor?.let {
            try {
                // No case change here: the name must match the constant exactly, which is the form
                // exportAsAppSettings sends.
                setGlobalProductColor(ProductItemColor.valueOf(it))
            } catch (_: Exception) {}
        }

        // Print
        appSettings.printFontSize?.let { setPrintFontSize(it) }
        appSettings.printBoldness?.let { setPrintBoldness(it) }
        // Pushed sizes above 210 are logged by setPrintQrCodeSize and stored as 210.
        appSettings.printQrSize?.let { setPrintQrCodeSize(it) }
        appSettings.printGrayLevel?.let { setPrintGrayLevel(it) }
        appSettings.pdfLineHeight?.let { setPdfLineHeight(it) }
        appSettings.pdfItemSpacing?.let { setPdfItemSpacing(it) }

        // Printer
        appSettings.printerType?.let {
            try {
                // Exported lowercased, so uppercase() restores the constant name.
                setPrinterType(PrinterType.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }
        // Unknown paths and rates give null from fromPath or fromRate and are skipped without a
        // log line.
        appSettings.serialPortPath?.let { SerialPortPath.fromPath(it)?.let { path -> setSerialPortPath(path) } }
        appSettings.serialBaudRate?.let { BaudRate.fromRate(it)?.let { rate -> setSerialBaudRate(rate) } }
        appSettings.useEscPosPrinting?.let { setUseEscPosPrinting(it) }
        appSettings.reportPdfPreview?.let { setReportPdfPreview(it) }

        appSettings.reportCompanyNameSize?.let { setReportCompanyNameSize(it) }
        appSettings.reportBusinessUnitSize?.let { setReportBusinessUnitSize(it) }
        appSettings.reportTitleSize?.let { setReportTitleSize(it) }
        appSettings.reportContentSize?.let { setReportContentSize(it) }
        appSettings.reportCompanyNameWeight?.let { setReportCompanyNameWeight(it) }
        appSettings.reportBusinessUnitWeight?.let { setReportBusinessUnitWeight(it) }
        appSettings.reportTitleWeight?.let { setReportTitleWeight(it) }
        appSettings.reportContentWeight?.let { setReportContentWeight(it) }
        // Only non-null values reach the nullable setters, so a push can set these optional sizes
        // but never return them to unset.
        appSettings.reportAddressSize?.let { setReportAddressSize(it) }
        appSettings.reportAddressWeight?.let { setReportAddressWeight(it) }
        appSettings.reportSectionHeaderSize?.let { setReportSectionHeaderSize(it) }
        appSettings.reportSectionHeaderWeight?.let { setReportSectionHeaderWeight(it) }
        appSettings.reportLargeTotalSize?.let { setReportLargeTotalSize(it) }
        appSettings.reportLargeTotalWeight?.let { setReportLargeTotalWeight(it) }

        // Invoice fields follow the same rule: only pushed values are written, each clamped by its
        // own setter.
        appSettings.invoiceCompanyNameSize?.let { setInvoiceCompanyNameSize(it) }
        appSettings.invoiceCompanyNameWeight?.let { setInvoiceCompanyNameWeight(it) }
        appSettings.invoiceBusinessUnitSize?.let { setInvoiceBusinessUnitSize(it) }
        appSettings.invoiceBusinessUnitWeight?.let { setInvoiceBusinessUnitWeight(it) }
        appSettings.invoiceAddressSize?.let { setInvoiceAddressSize(it) }
        appSettings.invoiceAddressWeight?.let { setInvoiceAddressWeight(it) }
        appSettings.invoicePibSize?.let { setInvoicePibSize(it) }
        appSettings.invoicePibWeight?.let { setInvoicePibWeight(it) }
        appSettings.invoiceContentSize?.let { setInvoiceContentSize(it) }
        appSettings.invoiceContentWeight?.let { setInvoiceContentWeight(it) }
        appSettings.invoiceTotalSize?.let { setInvoiceTotalSize(it) }
        appSettings.invoiceTotalWeight?.let { setInvoiceTotalWeight(it) }
        appSettings.invoiceFiscalSize?.let { setInvoiceFiscalSize(it) }
        appSettings.invoiceFiscalWeight?.let { setInvoiceFiscalWeight(it) }
        // Goes through setHideLogoOnCompact, not the seed method, so it applies whether or not the
        // seeded flag is set.
        appSettings.hideLogoOnCompact?.let { setHideLogoOnCompact(it) }

        appSettings.addAsSeparateLineItems?.let { setAddAsSeparateLineItems(it) }

        // Per-feature company-config booleans — server overrides local prefs.
        // If the value differs, a log line records that the server value replaced
        // the local one.
        appSettings.changeModalEnabled?.let { server ->
            val local = getChangeModalEnabled()
            // The local value is read before the write so the log shows both values; the write
            // happens either way.
            if (local != server) {
                FileLogger.i("SettingsManager", "[remote-override] changeModalEnabled (kusur) $local -> $server " +
                    "(super-admin config push overrode operator choice)")
            }
            setChangeModalEnabled(server)
        }
        appSettings.segmentsEnabled?.let { server ->
            val local = getSegmentsEnabled()
            if (local != server) {
                FileLogger.i("SettingsManager", "[remote-override] segmentsEnabled $local -> $server " +
                    "(super-admin config push overrode operator choice)")
            }
            setSegmentsEnabled(server)
        }
        appSettings.kitchenReadyAlertEnabled?.let { server ->
            val local = getKitchenReadyAlertEnabled()
            if (local != server) {
                FileLogger.i("SettingsManager", "[remote-override] kitchenReadyAlertEnabled $local -> $server " +
                    "(super-admin config push overrode operator choice)")
            }
            setKitchenReadyAlertEnabled(server)
        }

        // Logout button visibility.
        appSettings.showLogoutHome?.let { setShowLogoutOnHomeScreen(it) }
        appSettings.showLogoutSales?.let { setShowLogoutOnSalesScreen(it) }
        appSettings.showLogoutConfirmDialog?.let { setShowLogoutConfirmDialog(it) }

        // Portrait cart mode.
        appSettings.portraitCartMode?.let { setPortraitCartMode(it) }
        // Unlike the silent catches above, unknown names here are logged.
        appSettings.portraitCartProductsViewMode?.let {
            try {
                setPortraitCartProductsViewMode(PortraitCartProductsViewMode.valueOf(it.uppercase()))
            } catch (_: Exception) {
                FileLogger.w("SettingsManager", "[remote] portraitCartProductsViewMode: unknown value — ignored")
            }
        }
        appSettings.portraitCartSelectionMode?.let {
            try {
                setPortraitCartSelectionMode(PortraitCartSelectionMode.valueOf(it.uppercase()))
            } catch (_: Exception) {
                FileLogger.w("SettingsManager", "[remote] portraitCartSelectionMode: unknown value — ignored")
            }
        }

        // Operator text size.
        appSettings.appTextScale?.let { setAppTextScale(it) }

        // App-wide UI scale.
        appSettings.uiScale?.let { setUiScale(it) }

        // Appearance — outline thickness + opacity.
        appSettings.borderStrength?.let { setBorderStrength(it) }
        appSettings.borderOpacity?.let { setBorderOpacity(it) }

        // Tablet layout mode + category tab style and category presentation.
        appSettings.tabletLayout?.let { setTabletLayout(it) }
        appSettings.categoryTabsStyle?.let { setCategoryTabsStyle(it) }
        appSettings.groupsFlatCategories?.let { setGroupsFlatCategories(it) }
        appSettings.groupsLargeCategoryTiles?.let { setGroupsLargeCategoryTiles(it) }
        appSettings.groupsCategoryTileFrame?.let { frame ->
            // Only known frame keys are accepted; anything else is logged and ignored.
            val normalized = frame.trim().lowercase()
            // The key is trimmed and lowercased first, so " Neutral " is accepted and stored as
            // "neutral".
            if (CategoryTileFrame.entries.any { it.key == normalized }) {
                setGroupsCategoryTileFrame(normalized)
            } else FileLogger.w("SettingsManager", "[remote] groupsCategoryTileFrame: unknown value — ignored")
        }
        appSettings.tabletGridColumns?.let { setTabletGridColumns(it) }
        appSettings.tabletPanelRatio?.let {
            // Matched by exact name with no case change, and a failure is silent.
            try { setTabletPanelRatio(TabletPanelRatio.valueOf(it)) } catch (_: Exception) {}
        }
        appSettings.showOnlyMainCategories?.let { setShowOnlyMainCategories(it) }
        appSettings.tabletGridColorScheme?.let {
            try {
                // Trimmed and uppercased, so " dark " selects DARK; other text is logged and
                // ignored.
                setTabletGridColorScheme(TabletGridColorScheme.valueOf(it.trim().uppercase()))
            } catch (_: Exception) {
                FileLogger.w("SettingsManager", "[remote] tabletGridColorScheme: unknown value — ignored")
            }
        }
        appSettings.tabletGridButtonScale?.let { setTabletGridButtonScale(it) }
        appSettings.tabletGridTextScale?.let { setTabletGridTextScale(it) }
        appSettings.tabletGridUppercaseNames?.let { setTabletGridUppercaseNames(it) }

        // Tablet category scale + fixed rows.
        appSettings.tabletCategoryScale?.let { setTabletCategoryScale(it) }
        // setTabletCategoryRows clamps to 0..2, so a pushed 5 becomes 2.
        appSettings.tabletCategoryRows?.let { setTabletCategoryRows(it) }

        // Category colours, applied last.
        appSettings.categoryColors?.let { applyRemoteCategoryColors(it) }
    }

    /** Valid values for the launcher landing screen (welcome → home). */
    object LandingPage {
        /**
         * Exact, case-sensitive strings; isValid accepts only these two, and null fails.
         */
        const val PLEASE_LOGIN = "presentation-screen"
        const val SPLASH = "splash-screen"

        /** Whether the value is one of the known (selectable in Settings) landing screens. */
        fun isValid(value: String?): Boolean = value == PLEASE_LOGIN || value == SPLASH
    }

    /**
     * Standard serial baud rates.
     */
    enum class BaudRate(val rate: Int, val displayName: String) {
        BAUD_9600(9600, "9600"),
        BAUD_19200(19200, "19200"),
        BAUD_38400(38400, "38400"),
        BAUD_57600(57600, "57600"),
        BAUD_115200(115200, "115200");

        companion object {
            /**
             * Exact rate match; anything else is null, which the read paths turn into BAUD_9600.
             */
            fun fromRate(rate: Int): BaudRate? = entries.find { it.rate == rate }
        }
    }

    /**
     * Three checks run in order before any parsing: a push without a schema or map, no logged-in
     * schema, and a schema other than the logged-in one are each logged and dropped.
     */
    private fun applyRemoteCategoryColors(pushed: CategoryColorsRemote) {
        val schema = schemaProvider()
        val pushedSchema = pushed.schema
        if (pushedSchema.isNullOrBlank() || pushed.colors == null) {
            FileLogger.w("SettingsManager", "[remote] categoryColors without a company or a map — ignored")
            return
        }
        if (schema.isBlank()) {
            FileLogger.i("SettingsManager", "[remote] categoryColors ignored — nobody is logged in, so the company is unknown")
            return
        }
        if (pushed.schema != schema) {
            // Wrong company — never apply it.
            FileLogger.i("SettingsManager", "[remote] categoryColors are for another company than the logged-in one — ignored")
            return
        }
        // Both the id and the colour must parse, or the entry is dropped: {"12": "BLUE", "x":
        // "RED", "7": "NOPE"} gives {12: BLUE}.
        val parsed = pushed.colors.mapNotNull { (idStr, colorName) ->
            val catId = idStr.toIntOrNull() ?: return@mapNotNull null
            val color = runCatching { ProductItemColor.valueOf(colorName) }.getOrNull()
                ?: return@mapNotNull null
            catId to color
        }.toMap()
        // For that example the dropped count is 3 - 1 = 2, which the log line reports.
        val dropped = pushed.colors.size - parsed.size
        // The parsed map is applied even when it is empty, and setCategoryColors bumps the version
        // either way.
        setCategoryColors(schema, parsed)
        FileLogger.i(
            "SettingsManager",
            "[remote] categoryColors applied for the logged-in company: ${parsed.size} " +
                "categor${if (parsed.size == 1) "y" else "ies"}" +
                if (dropped > 0) ", $dropped entr${if (dropped == 1) "y" else "ies"} with an unknown id or colour skipped" else ""
        )
    }

    /**
     * Validate text field length against maximum.
     * Returns true if value is within limits or maxLength is 0 (no limit).
     */
    fun validateTextLength(value: String, maxLength: Int): Boolean {
        // maxLength 0 means no limit; otherwise the length must not exceed it, so "abc" fails at 2
        // and passes at 3, and a negative maxLength rejects every value.
        return maxLength == 0 || value.length <= maxLength
    }

    /**
     * Optional button color overrides.
     */
    data class ButtonColors(
        val primaryBackground: Int? = null,
        val primaryText: Int? = null,
        val secondaryBackground: Int? = null,
        val secondaryText: Int? = null,
        val dangerBackground: Int? = null,
        val dangerText: Int? = null,
        val successBackground: Int? = null,
        val successText: Int? = null
    )

    /**
     * App language. Only languages with [offered] set are used; any other code falls back
     * to Montenegrin.
     */
    enum class Language(val code: String, val displayName: String, val offered: Boolean) {
        /**
         * Only MONTENEGRIN is offered, so effective() returns MONTENEGRIN for every code, "sr" and
         * "en" included.
         */
        SERBIAN("sr", "Srpski", offered = false),
        ENGLISH("en", "English", offered = false),
        MONTENEGRIN("me", "Crnogorski", offered = true);

        companion object {
            /** Returns the offered language with the given code, or [MONTENEGRIN] if there is none. */
            fun effective(code: String): Language =
                entries.firstOrNull { it.code == code && it.offered } ?: MONTENEGRIN
        }
    }

    /**
     * Colours are Long ARGB values with an explicit alpha byte; the scheme is stored and exported
     * by constant name.
     */
    enum class TabletGridColorScheme(val displayName: String, val backgroundColor: Long, val textColor: Long) {
        DEFAULT("Podrazumijevano", 0xFFFFFFFF, 0xFF1C1B1F),
        DARK("Tamna", 0xFF1C1B1F, 0xFFE6E1E5),
        CHARCOAL("Ugalj", 0xFF2D2D2D, 0xFFE0E0E0),
        MIDNIGHT("Ponoć", 0xFF121212, 0xFFBB86FC),
        SLATE("Škriljevac", 0xFF37474F, 0xFFECEFF1),
        BLUE("Plava", 0xFF1A7FBF, 0xFFFFFFFF),
        GREEN("Zelena", 0xFF2E7D32, 0xFFFFFFFF),
        ORANGE("Narandžasta", 0xFFE65100, 0xFFFFFFFF),
        PURPLE("Ljubičasta", 0xFF7B1FA2, 0xFFFFFFFF),
        TEAL("Tirkizna", 0xFF00796B, 0xFFFFFFFF),
        RED("Crvena", 0xFFC62828, 0xFFFFFFFF),
        INDIGO("Indigo", 0xFF303F9F, 0xFFFFFFFF),
        PINK("Roze", 0xFFAD1457, 0xFFFFFFFF),
        AMBER("Ćilibar", 0xFFFF8F00, 0xFF000000),
        CYAN("Cijan", 0xFF00838F, 0xFFFFFFFF),
        GREY("Siva", 0xFF424242, 0xFFFFFFFF),
        WARM_GREY("Topla siva", 0xFF5D4037, 0xFFFFFFFF),
        COOL_GREY("Hladna siva", 0xFF546E7A, 0xFFFFFFFF),
        LIGHT_BLUE("Svijetlo plava", 0xFFE3F2FD, 0xFF1565C0),
        LIGHT_GREEN("Svijetlo zelena", 0xFFE8F5E9, 0xFF2E7D32),
        LIGHT_PURPLE("Svijetlo ljubičasta", 0xFFF3E5F5, 0xFF7B1FA2),
        LIGHT_ORANGE("Svijetlo narandžasta", 0xFFFFF3E0, 0xFFE65100),
        LIGHT_PINK("Svijetlo roze", 0xFFFCE4EC, 0xFFC2185B),
        LIGHT_TEAL("Svijetlo tirkizna", 0xFFE0F2F1, 0xFF00796B),
        CREAM("Krem", 0xFFFFF8E1, 0xFF5D4037),
        IVORY("Slonovača", 0xFFFFFBF5, 0xFF3E2723),
        MINT("Menta", 0xFFE0F7FA, 0xFF006064),
        LAVENDER("Lavanda", 0xFFEDE7F6, 0xFF4527A0),
        PEACH("Breskva", 0xFFFFECB3, 0xFFE65100)
    }

    /**
     * Persisted by constant name in the global setting and in the per-category maps, so renaming a
     * constant makes stored entries fall back to DEFAULT or drop out of categoryColors.
     */
    enum class ProductItemColor(val displayName: String, val backgroundColor: Long, val textColor: Long) {
        /**
         * DEFAULT is the entry getCategoryColor treats as no category colour.
         */
        DEFAULT("Podrazumijevano", 0x00000000, 0xFF1C1B1F),
        BLUE("Plava", 0xFF1A7FBF, 0xFFFFFFFF),
        GREEN("Zelena", 0xFF2E7D32, 0xFFFFFFFF),
        ORANGE("Narandžasta", 0xFFE65100, 0xFFFFFFFF),
        PURPLE("Ljubičasta", 0xFF7B1FA2, 0xFFFFFFFF),
        TEAL("Tirkizna", 0xFF00796B, 0xFFFFFFFF),
        RED("Crvena", 0xFFC62828, 0xFFFFFFFF),
        INDIGO("Indigo", 0xFF303F9F, 0xFFFFFFFF),
        PINK("Roze", 0xFFAD1457, 0xFFFFFFFF),
        AMBER("Ćilibar", 0xFFFF8F00, 0xFF000000),
        CYAN("Cijan", 0xFF00838F, 0xFFFFFFFF),
        GREY("Siva", 0xFF424242, 0xFFFFFFFF),
        DARK("Tamna", 0xFF1C1B1F, 0xFFE6E1E5),
        LIGHT_BLUE("Svijetlo plava", 0xFFE3F2FD, 0xFF1565C0),
        LIGHT_GREEN("Svijetlo zelena", 0xFFE8F5E9, 0xFF2E7D32),
        LIGHT_PURPLE("Svijetlo ljubičasta", 0xFFF3E5F5, 0xFF7B1FA2),
        LIGHT_ORANGE("Svijetlo narandžasta", 0xFFFFF3E0, 0xFFE65100),
        LIGHT_PINK("Svijetlo roze", 0xFFFCE4EC, 0xFFC2185B),
        LIGHT_TEAL("Svijetlo tirkizna", 0xFFE0F2F1, 0xFF00796B),
        CREAM("Krem", 0xFFFFF8E1, 0xFF5D4037),
        MINT("Menta", 0xFFE0F7FA, 0xFF006064),
        LAVENDER("Lavanda", 0xFFEDE7F6, 0xFF4527A0),
        PEACH("Breskva", 0xFFFFECB3, 0xFFE65100)
    }

    /**
     * The two weights split the tablet screen between panels; the constant name, not displayName,
     * is stored.
     */
    enum class TabletPanelRatio(val leftWeight: Float, val rightWeight: Float, val displayName: String) {
        RATIO_1_3(1f, 3f, "1:3 (Uzak/Širok)"),
        RATIO_1_2(1f, 2f, "1:2"),
        RATIO_2_5(2f, 5f, "2:5"),
        RATIO_1_1(1f, 1f, "1:1 (Jednako)"),
        RATIO_2_3(2f, 3f, "2:3"),
        RATIO_3_5(3f, 5f, "3:5");

        /**
         * leftFraction = left / (left + right): RATIO_1_2 gives 1/3, about 0.333, and RATIO_2_5
         * gives 2/7, about 0.286; the two fractions add up to 1 up to float rounding.
         */
        val leftFraction: Float get() = leftWeight / (leftWeight + rightWeight)
        val rightFraction: Float get() = rightWeight / (leftWeight + rightWeight)
    }

    /**
     * Stored by path string, so two constants must never share a path.
     */
    enum class SerialPortPath(val path: String, val displayName: String) {
        TTYS0("/dev/ttyS0", "ttyS0"),
        TTYS1("/dev/ttyS1", "ttyS1"),
        TTYS2("/dev/ttyS2", "ttyS2"),
        TTYS3("/dev/ttyS3", "ttyS3 (PIPO X3)"),
        TTYS4("/dev/ttyS4", "ttyS4"),
        TTYUSB0("/dev/ttyUSB0", "ttyUSB0"),
        TTYUSB1("/dev/ttyUSB1", "ttyUSB1");

        companion object {
            /**
             * Exact string match on the path; anything else is null.
             */
            fun fromPath(path: String): SerialPortPath? =
                entries.find { it.path == path }
        }
    }

    /**
     * Each constant gives all fifteen colours as Int ARGB. The literals are Long and converted
     * with toInt(), because a value with an FF alpha byte does not fit a signed Int literal.
     */
    enum class ThemePreset(
        val label: String,
        // Dark mode colors
        val darkBackground: Int,
        val darkCard: Int,
        val darkPrimary: Int,
        val darkPrimaryForeground: Int,
        val darkMuted: Int,
        val darkMutedForeground: Int,
        val darkBorder: Int,
        // Accent colors
        val primaryBg: Int,
        val primaryText: Int,
        val secondaryBg: Int,
        val secondaryText: Int,
        val dangerBg: Int,
        val dangerText: Int,
        val successBg: Int,
        val successText: Int
    ) {
        /**
         * Its button colours equal the literal fallbacks in detectActivePreset and its dark
         * colours are that method's dark fallbacks, so ATLAS is what detectActivePreset reports
         * when no colour is stored.
         */
        ATLAS(
            label = "Atlas",
            darkBackground = 0xFF0F1A24.toInt(),
            darkCard = 0xFF162431.toInt(),
            darkPrimary = 0xFF5BA8D8.toInt(),
            darkPrimaryForeground = 0xFF003354.toInt(),
            darkMuted = 0xFF243342.toInt(),
            darkMutedForeground = 0xFFA8B9C5.toInt(),
            darkBorder = 0xFF4A6275.toInt(),
            primaryBg = 0xFF1A7FBF.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF16A34A.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        OCEAN(
            label = "Ocean",
            darkBackground = 0xFF0A1628.toInt(),
            darkCard = 0xFF112035.toInt(),
            darkPrimary = 0xFF38BDF8.toInt(),
            darkPrimaryForeground = 0xFF082F49.toInt(),
            darkMuted = 0xFF1E3044.toInt(),
            darkMutedForeground = 0xFF94A3B8.toInt(),
            darkBorder = 0xFF334D66.toInt(),
            primaryBg = 0xFF0369A1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF475569.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFBE123C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF0D9488.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        FOREST(
            label = "Forest",
            darkBackground = 0xFF1C1B14.toInt(),
            darkCard = 0xFF272820.toInt(),
            darkPrimary = 0xFF9CCE8B.toInt(),
            darkPrimaryForeground = 0xFF192C14.toInt(),
            darkMuted = 0xFF32342B.toInt(),
            darkMutedForeground = 0xFFBABCAD.toInt(),
            darkBorder = 0xFF515144.toInt(),
            primaryBg = 0xFF478332.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF4B5563.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFB91C1C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF0F766E.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        BERRY(
            label = "Berry",
            darkBackground = 0xFF1D1824.toInt(),
            darkCard = 0xFF2A2333.toInt(),
            darkPrimary = 0xFFBAA4F9.toInt(),
            darkPrimaryForeground = 0xFF2B1A4D.toInt(),
            darkMuted = 0xFF352F41.toInt(),
            darkMutedForeground = 0xFFBDB7CB.toInt(),
            darkBorder = 0xFF534B63.toInt(),
            primaryBg = 0xFF7E62D1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFE11D48.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF047857.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        ROSE(
            label = "Rose",
            darkBackground = 0xFF23161C.toInt(),
            darkCard = 0xFF322128.toInt(),
            darkPrimary = 0xFFF4A6C8.toInt(),
            darkPrimaryForeground = 0xFF42182B.toInt(),
            darkMuted = 0xFF3F2D34.toInt(),
            darkMutedForeground = 0xFFCCB3BB.toInt(),
            darkBorder = 0xFF624751.toInt(),
            primaryBg = 0xFFBC4F7F.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF6B7280.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        COFFEE(
            label = "Coffee",
            darkBackground = 0xFF201913.toInt(),
            darkCard = 0xFF2E251D.toInt(),
            darkPrimary = 0xFFEBAC6B.toInt(),
            darkPrimaryForeground = 0xFF391F0C.toInt(),
            darkMuted = 0xFF3B3128.toInt(),
            darkMutedForeground = 0xFFC6B8A9.toInt(),
            darkBorder = 0xFF5C4C41.toInt(),
            primaryBg = 0xFFA1682F.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF78716C.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFB91C1C.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        SLATE(
            label = "Slate",
            darkBackground = 0xFF181B1E.toInt(),
            darkCard = 0xFF24272B.toInt(),
            darkPrimary = 0xFFB2CAE4.toInt(),
            darkPrimaryForeground = 0xFF182230.toInt(),
            darkMuted = 0xFF2F3338.toInt(),
            darkMutedForeground = 0xFFB5BBC4.toInt(),
            darkBorder = 0xFF4B5058.toInt(),
            primaryBg = 0xFF4378B1.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF64748B.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        ),
        /**
         * darkBackground has an FF alpha byte over black RGB, so as an Int it is nonzero and
         * survives the 0-as-unset rule.
         */
        ONYX(
            label = "Onyx",
            darkBackground = 0xFF000000.toInt(),
            darkCard = 0xFF121416.toInt(),
            darkPrimary = 0xFF22D3EE.toInt(),
            darkPrimaryForeground = 0xFF083344.toInt(),
            darkMuted = 0xFF1E2123.toInt(),
            darkMutedForeground = 0xFFADB6BA.toInt(),
            darkBorder = 0xFF3B4144.toInt(),
            primaryBg = 0xFF0B8092.toInt(),
            primaryText = 0xFFFFFFFF.toInt(),
            secondaryBg = 0xFF52525B.toInt(),
            secondaryText = 0xFFFFFFFF.toInt(),
            dangerBg = 0xFFDC2626.toInt(),
            dangerText = 0xFFFFFFFF.toInt(),
            successBg = 0xFF15803D.toInt(),
            successText = 0xFFFFFFFF.toInt()
        )
    }

    /**
     * A null slot means no override: its key is absent or holds 0.
     */
    data class DarkModeColors(
        val background: Int? = null,
        val card: Int? = null,
        val primary: Int? = null,
        val primaryForeground: Int? = null,
        val muted: Int? = null,
        val mutedForeground: Int? = null,
        val border: Int? = null
    )

    /**
     * Shared across instances: the audit listener, its prefs and the remote depth counter live
     * here, so they exist once per process rather than once per SettingsManager.
     */
    companion object {
        const val DEFAULT_APP_TEXT_SCALE = 1.0f
        /**
         * Same text as the private DEFAULT_TIMEZONE, which is the constant the timezone code
         * reads.
         */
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
        /**
         * The value getGridColumns returns for a missing key; it lies inside the 2..6 clamp.
         */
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

        /**
         * Several of these have the same text as Keys entries or string literals used elsewhere in
         * this class; the string, not the constant, names the stored entry.
         */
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
        private const val KEY_CASH_DEPOSIT_DATE_PREFIX = "cash_deposit_date_"
        private const val KEY_CATEGORY_TABS_STYLE = "category_tabs_style"
        /**
         * Same string as KEY_CERTIFICATE_HINT_DATE, which the certificate methods use.
         */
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
        /**
         * Same string as KEY_SHUTOFF_CHECK_TERMINAL, which the shut-off methods use.
         */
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

        /**
         * The MIN/MAX pairs bound the setters' coerceIn calls; values already stored outside them
         * are read back unchanged, except the QR size, which getPrintQrCodeSize clamps on read.
         */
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

        /**
         * Name of the preferences file that the constructor opens in MODE_PRIVATE.
         */
        private const val PREF_NAME = "app_settings"
        private const val TAG = "SettingsManager"

        /**
         * Held in a static field so the listener stays strongly reachable; SharedPreferences keeps
         * registered listeners only weakly, so an unreferenced one could be collected and stop
         * logging.
         */
        private var auditListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        /**
         * Above zero while a remote apply is in progress, and until its release runs on the main
         * looper; read by the audit listener.
         */
        private val remoteApplyDepth = AtomicInteger(0)
        /**
         * Set when the first unoffered-language substitution is logged; later getLanguage calls
         * stay quiet for the life of the process.
         */
        private val unofferedLanguageLogged = AtomicBoolean(false)
        /**
         * Set when the first out-of-range stored QR size is logged; later reads stay quiet for the
         * life of the process.
         */
        private val qrSizeClampLogged = AtomicBoolean(false)

        private const val KEY_DARK_MODE_PRIMARY_FG = "dark_mode_primary_foreground"
        private const val KEY_DARK_MODE_MUTED_FG = "dark_mode_muted_foreground"
        /**
         * Same value as DEFAULT_PRODUCT_PRICE_TEXT_COLOR; the price-colour getter and reset use
         * this one.
         */
        const val DEFAULT_PRODUCT_PRICE_COLOR = -1671646
        /**
         * Same string as KEY_CERT_HINT_VALID_UNTIL.
         */
        private const val KEY_CERTIFICATE_HINT_DATE = "certificate_hint_valid_until"
        // Which firm + which terminal the stored shut-off hint was read against.
        // The hint is tied to exactly that session — a different firm or terminal must
        // never be shown it (see [StampedShutoffHint]).
        private const val KEY_SHUTOFF_CHECK_TERMINAL = "shutoff_check_terminal_id"
        /**
         * Fallback zone for a missing key and for any id that ZoneId.of rejects.
         */
        private const val DEFAULT_TIMEZONE = "Europe/Podgorica"

        // Kept so ensureBackendRegistered can attach the listener again later.
        private var auditPrefs: SharedPreferences? = null

        /**
         * Lazy, so AuditExcludedKeys() runs only when the first change reaches the listener.
         */
        private val auditExcludedKeys: Set<String> by lazy {
            AuditExcludedKeys()
        }
        /**
         * A key that starts with any of these prefixes is not logged; like the key set, the list
         * is built on first use.
         */
        private val auditExcludedPrefixes: List<String> by lazy {
            AuditExcludedPrefixes()
        }

        /**
         * Posting the decrement behind work already queued on the main looper keeps pending change
         * callbacks, which SharedPreferences delivers on the main thread, attributed to the remote
         * push.
         */
        private fun releaseRemoteAttribution() {
            // runCatching covers an environment where getMainLooper() throws; without a looper the
            // depth drops at once.
            val looper = runCatching { Looper.getMainLooper() }.getOrNull()
            if (looper == null) {
                remoteApplyDepth.decrementAndGet()
            } else {
                Handler(looper).post { remoteApplyDepth.decrementAndGet() }
            }
        }

        /**
         * Tries the typed getters in order. A getter for the wrong type throws ClassCastException,
         * which runCatching turns into null so the next type is tried: a stored Int fails
         * getString and is returned by getInt.
         */
        private fun readAuditValue(sp: SharedPreferences, key: String): Any? {
            return runCatching { sp.getString(key, null) }.getOrNull() ?:
                   runCatching { sp.getInt(key, 0) }.getOrNull() ?:
                   runCatching { sp.getBoolean(key, false) }.getOrNull() ?:
                   runCatching { sp.getFloat(key, 0f) }.getOrNull() ?:
                   runCatching { sp.getLong(key, 0L) }.getOrNull()
        }

        /**
         * Synchronized on the companion so concurrent constructors register one listener.
         * auditPrefs is updated on every call, but once a listener exists nothing more is
         * registered, whatever prefs are passed.
         */
        @Synchronized
        private fun ensureAuditListener(prefs: SharedPreferences) {
            auditPrefs = prefs
            if (auditListener != null) return
            // Runs for each changed key. A null key, which newer Android versions pass after
            // clear(), and excluded keys or prefixes are skipped; otherwise the line names the
            // origin, the key and either the new value or "auto (un-pinned)" when the key was
            // removed.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
                if (key == null) return@OnSharedPreferenceChangeListener
                if (key in auditExcludedKeys) return@OnSharedPreferenceChangeListener
                if (auditExcludedPrefixes.any { key.startsWith(it) }) return@OnSharedPreferenceChangeListener
                // The origin depends only on the shared depth, so an operator change that lands
                // during a remote apply is logged as remote.
                val origin = if (remoteApplyDepth.get() > 0) "remote" else "operator"
                val value = if (sp.contains(key)) readAuditValue(sp, key) else "auto (un-pinned)"
                FileLogger.i("SettingsManager", "[$origin] $key = $value")
            }
            auditListener = listener
            prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        /** Call after every backend (re)registration. Idempotent. */
        fun ensureBackendRegistered() {
            // Returns when no instance has been built yet; otherwise ensureAuditListener returns
            // early when a listener is already set.
            val p = auditPrefs ?: return
            ensureAuditListener(p)
        }

        /**
         * Clamps the stored QR print size to 100..210.
         */
        fun effectivePrintQrSize(stored: Int): Int {
            // Example: 90 gives 100, 250 gives 210, and 190 is unchanged.
            return stored.coerceIn(MIN_PRINT_QR_SIZE, MAX_PRINT_QR_SIZE)
        }

        /** Human-readable font-weight labels (1-9). */
        fun getFontWeightLabel(weight: Int): String = when (weight) {
            // Any weight outside 1..9 gets the label of weight 4 through the else branch.
            1 -> "Najtanje"
            2 -> "Vrlo tanko"
            3 -> "Tanko"
            4 -> "Normalno"
            5 -> "Srednje"
            6 -> "Polu-podebljano"
            7 -> "Podebljano"
            8 -> "Jako podebljano"
            9 -> "Najdeblje"
            else -> "Normalno"
        }

        fun getBoldnessLabel(level: Int): String {
            // Levels outside 1..5 share level 3's label.
            return when (level) {
                1 -> "Tanko"
                2 -> "Regularno"
                3 -> "Normalno"
                4 -> "Srednje"
                5 -> "Podebljano"
                else -> "Normalno"
            }
        }

        fun getGrayLevelLabel(level: Int): String {
            // Levels outside 1..5 share level 2's label, not that of the default level 1.
            return when (level) {
                1 -> "Najsvjetlije"
                2 -> "Svjetlo"
                3 -> "Srednje"
                4 -> "Tamno"
                5 -> "Najtamnije"
                else -> "Svjetlo"
            }
        }

        fun argbToHex(argb: Int): String {
            // Masks off the alpha byte and formats six upper-case hex digits: 0xFF1A7FBF gives
            // "#1A7FBF", and an Int of 0x80FF0000 gives "#FF0000".
            return "#%06X".format(argb and 0xFFFFFF)
        }

        fun hexToArgb(hex: String): Int {
            // removePrefix accepts input with or without "#"; toLong(16) then throws
            // NumberFormatException for anything that is not hex.
            val clean = hex.removePrefix("#")
            // OR with 0xFF000000 forces full alpha: "#1A7FBF" becomes 0xFF1A7FBF, and an
            // eight-digit "#801A7FBF" also becomes 0xFF1A7FBF because the OR sets every bit of the
            // alpha byte.
            return (0xFF000000 or clean.toLong(16)).toInt()
        }
    }
}
