package me.jalvavia.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.jalvavia.data.model.cashdeposit.ShutoffHint
import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.sync.StampedShutoffHint
import me.jalvavia.data.sync.isShutoffHintForSession
import me.jalvavia.util.log.FileLogger

/**
 * Each setting is kept in SharedPreferences and mirrored in a StateFlow seeded from it. Setters
 * write with apply(), which returns before the disk write, and then update the flow. The read*
 * functions go to prefs directly.
 */
class SettingsManager(context: Context) {

    companion object {
        private const val PREF_NAME = "atlas_pos_settings"
        private const val KEY_GROUPS_CATEGORY_TILE_FRAME = "groups_category_tile_frame"
        private const val KEY_TABLET_GRID_COLUMNS = "tablet_grid_columns"
        private const val KEY_TABLET_PANEL_RATIO = "tablet_panel_ratio"
        private const val KEY_SHOW_ONLY_MAIN_CATEGORIES = "show_only_main_categories"
        private const val KEY_CACHED_COMPANY_SNAPSHOT = "cached_company_snapshot"
        private const val KEY_CASH_DEPOSIT_DATE_PREFIX = "cash_deposit_date_"
        private const val KEY_TABLET_GRID_COLOR_SCHEME = "tablet_grid_color_scheme"
        private const val KEY_TABLET_GRID_BUTTON_SCALE = "tablet_grid_button_scale"
        private const val KEY_TABLET_GRID_TEXT_SCALE = "tablet_grid_text_scale"
        private const val KEY_TABLET_GRID_UPPERCASE_NAMES = "tablet_grid_uppercase_names"
        private const val KEY_TABLET_CATEGORY_SCALE = "tablet_category_scale"
        private const val KEY_TABLET_CATEGORY_ROWS = "tablet_category_rows"
        private const val KEY_APP_TIMEZONE = "app_timezone"
        private const val KEY_PRINTER_TYPE = "printer_type"
        private const val KEY_SERIAL_PORT_PATH = "serial_port_path"
        private const val KEY_SERIAL_BAUD_RATE = "serial_baud_rate"
        private const val KEY_USE_ESCPOS_PRINTING = "use_escpos_printing"
        private const val KEY_REPORT_PDF_PREVIEW = "report_pdf_preview"
        private const val KEY_CERTIFICATE_HINT_DATE = "certificate_hint_valid_until"
        private const val KEY_SHUTOFF_CHECK_HINT = "shutoff_check_hint"
        private const val KEY_SHUTOFF_CHECK_AT = "shutoff_check_at"
        // Which firm + which terminal the stored shut-off hint was read against.
        // The hint is tied to exactly that session — a different firm or terminal must
        // never be shown it (see [StampedShutoffHint]).
        private const val KEY_SHUTOFF_CHECK_SCHEMA = "shutoff_check_schema"
        private const val KEY_SHUTOFF_CHECK_TERMINAL = "shutoff_check_terminal_id"
        private const val DEFAULT_TIMEZONE = "Europe/Podgorica"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // Groups tab category grid tile frame mode
    var groupsCategoryTileFrame: String
        get() = prefs.getString(KEY_GROUPS_CATEGORY_TILE_FRAME, "ALWAYS") ?: "ALWAYS"
        set(value) {
            prefs.edit().putString(KEY_GROUPS_CATEGORY_TILE_FRAME, value).apply()
            _groupsCategoryTileFrame.value = value
        }

    /**
     * Kotlin runs initializers in declaration order. This one calls the getter above, so prefs
     * must stay declared before it.
     */
    private val _groupsCategoryTileFrame = MutableStateFlow(groupsCategoryTileFrame)

    // Tablet grid columns
    private val _tabletGridColumns = MutableStateFlow(prefs.getInt(KEY_TABLET_GRID_COLUMNS, 4))
    val tabletGridColumns: StateFlow<Int> = _tabletGridColumns
    fun readTabletGridColumns(): Int = prefs.getInt(KEY_TABLET_GRID_COLUMNS, 4)
    fun setTabletGridColumns(columns: Int) {
        // Only this setter clamps; e.g. 8 is stored as 6 and 1 as 2. The read side returns
        // whatever is stored.
        val clamped = columns.coerceIn(2, 6)
        prefs.edit().putInt(KEY_TABLET_GRID_COLUMNS, clamped).apply()
        _tabletGridColumns.value = clamped
    }

    // Tablet panel ratio
    private val _tabletPanelRatio = MutableStateFlow(
        runCatching {
            // valueOf throws when the stored name matches no constant, e.g. after a constant is
            // renamed. runCatching turns that into the default.
            TabletPanelRatio.valueOf(prefs.getString(KEY_TABLET_PANEL_RATIO, "RATIO_1_2") ?: "RATIO_1_2")
        }.getOrDefault(TabletPanelRatio.RATIO_1_2)
    )
    val tabletPanelRatio: StateFlow<TabletPanelRatio> = _tabletPanelRatio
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
    fun readShowOnlyMainCategories(): Boolean = prefs.getBoolean(KEY_SHOW_ONLY_MAIN_CATEGORIES, false)
    fun setShowOnlyMainCategories(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_ONLY_MAIN_CATEGORIES, enabled).apply()
        _showOnlyMainCategories.value = enabled
    }

    // Cached company snapshot (Gson serialized JSON string)
    fun cacheCompanySnapshot(snapshot: CompanySnapshot) {
        val gson = com.google.gson.Gson()
        prefs.edit().putString(KEY_CACHED_COMPANY_SNAPSHOT, gson.toJson(snapshot)).apply()
    }

    fun getCachedCompanySnapshot(): CompanySnapshot? {
        val json = prefs.getString(KEY_CACHED_COMPANY_SNAPSHOT, null) ?: return null
        return try {
            com.google.gson.Gson().fromJson(json, CompanySnapshot::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Logo asset ID from the cached company snapshot — available offline. */
    fun getCachedLogoAssetId(): Int? = getCachedCompanySnapshot()?.invoiceLogoAssetId

    // Cash deposit: date it was registered, kept per terminal
    fun saveCashDepositDate(terminalId: Int, date: String) {
        // One key per terminal, e.g. terminal 7 uses "cash_deposit_date_7", so terminals sharing a
        // device keep separate dates.
        prefs.edit().putString("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId", date).apply()
    }

    fun getCashDepositDate(terminalId: Int): String? {
        return prefs.getString("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId", null)
    }

    fun isCashDepositRegisteredToday(terminalId: Int): Boolean {
        val savedDate = getCashDepositDate(terminalId) ?: return false
        // The day boundary is taken in this fixed zone, and the comparison is on ISO text such as
        // "2000-01-31". A saved date in any other format never matches.
        val today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Podgorica")).toString()
        return savedDate == today
    }

    /**
     * Persists the certificate expiry hint (`valid_until`). Null/blank clears it.
     */
    fun saveCertificateExpiryHint(validUntil: String?) {
        // Both null and whitespace-only input remove the key, so the getter then returns null.
        if (validUntil.isNullOrBlank()) {
            prefs.edit().remove(KEY_CERTIFICATE_HINT_DATE).apply()
        } else {
            prefs.edit().putString(KEY_CERTIFICATE_HINT_DATE, validUntil).apply()
        }
    }

    fun getCertificateExpiryHint(): String? = prefs.getString(KEY_CERTIFICATE_HINT_DATE, null)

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
        // Terminal IDs of zero or below are refused. This keeps zero, the read-side default, from
        // ever matching a stored value.
        if (schemaName.isNullOrBlank() || terminalId <= 0) {
            FileLogger.w("SettingsManager",
                "Shut-off hint not kept: the session has no firm or terminal to tie it to")
            clearShutoffCheckHint()
            return
        }
        // All four keys go through one editor so the hint, its time and its session are committed
        // together and a reader never sees a hint stamped for a different session.
        prefs.edit().apply {
            // A null hint removes only the forecast but still stamps the time and session below,
            // so a later read returns a stamp with no hint, meaning "checked, nothing to show",
            // not "never checked".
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
        val checkedAt = prefs.getLong(KEY_SHUTOFF_CHECK_AT, 0)
        // Zero is both the missing-key default and never a real stamp, so this is the "never
        // recorded" case. A cleared or refused save lands here too.
        if (checkedAt <= 0) return null

        val recordedFor = prefs.getString(KEY_SHUTOFF_CHECK_SCHEMA, null)
        val recordedFrom = prefs.getInt(KEY_SHUTOFF_CHECK_TERMINAL, 0)
        // Mismatched firm or terminal wipes the whole stored nudge, so switching session and back
        // does not bring the old hint back; a fresh check has to record it again.
        if (!isShutoffHintForSession(recordedFor, recordedFrom, schemaName, terminalId)) {
            FileLogger.i("SettingsManager",
                "Stored shut-off hint dropped: kept for " +
                    if (recordedFor == null) "no recorded session" else "another firm or terminal")
            clearShutoffCheckHint()
            return null
        }

        val json = prefs.getString(KEY_SHUTOFF_CHECK_HINT, null)
        // Unparseable JSON still yields a stamp with a null hint, so the caller sees the check
        // time but nothing to display.
        val hint = if (json == null) null else try {
            Gson().fromJson(json, ShutoffHint::class.java)
        } catch (e: Exception) {
            FileLogger.w("SettingsManager", "Stored shut-off hint unreadable — treated as none: ${e::class.simpleName}")
            null
        }
        return StampedShutoffHint(hint, checkedAt)
    }

    /**
     * Drops the stored shut-off nudge, whichever session it was saved for.
     */
    @SuppressLint("UseKtx")
    fun clearShutoffCheckHint() {
        // Removes all four keys in one commit so no partial stamp is left behind for the reader.
        prefs.edit()
            .remove(KEY_SHUTOFF_CHECK_HINT)
            .remove(KEY_SHUTOFF_CHECK_AT)
            .remove(KEY_SHUTOFF_CHECK_SCHEMA)
            .remove(KEY_SHUTOFF_CHECK_TERMINAL)
            .apply()
    }

    fun clearCashDepositDate(terminalId: Int) {
        prefs.edit().remove("$KEY_CASH_DEPOSIT_DATE_PREFIX$terminalId").apply()
    }

    // Tablet grid color scheme
    private val _tabletGridColorScheme = MutableStateFlow(
        runCatching {
            TabletGridColorScheme.valueOf(prefs.getString(KEY_TABLET_GRID_COLOR_SCHEME, "DEFAULT") ?: "DEFAULT")
        }.getOrDefault(TabletGridColorScheme.DEFAULT)
    )
    val tabletGridColorScheme: StateFlow<TabletGridColorScheme> = _tabletGridColorScheme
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
        // E.g. 0.5 is stored as 0.8 and 3.0 as 2.0.
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(KEY_TABLET_GRID_BUTTON_SCALE, clamped).apply()
        _tabletGridButtonScale.value = clamped
    }

    // Tablet grid text scale
    private val _tabletGridTextScale = MutableStateFlow(prefs.getFloat(KEY_TABLET_GRID_TEXT_SCALE, 1.0f))
    val tabletGridTextScale: StateFlow<Float> = _tabletGridTextScale
    fun readTabletGridTextScale(): Float = prefs.getFloat(KEY_TABLET_GRID_TEXT_SCALE, 1.0f)
    fun setTabletGridTextScale(scale: Float) {
        // The text scale allows a wider top end (2.5) than the button and category scales (2.0).
        val clamped = scale.coerceIn(0.8f, 2.5f)
        prefs.edit().putFloat(KEY_TABLET_GRID_TEXT_SCALE, clamped).apply()
        _tabletGridTextScale.value = clamped
    }

    // Uppercase product names in tablet grid
    private val _tabletGridUppercaseNames = MutableStateFlow(prefs.getBoolean(KEY_TABLET_GRID_UPPERCASE_NAMES, false))
    val tabletGridUppercaseNames: StateFlow<Boolean> = _tabletGridUppercaseNames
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
        val clamped = scale.coerceIn(0.8f, 2.0f)
        prefs.edit().putFloat(KEY_TABLET_CATEGORY_SCALE, clamped).apply()
        _tabletCategoryScale.value = clamped
    }

    // Tablet category rows setting (kept within 0..2)
    private val _tabletCategoryRows = MutableStateFlow(prefs.getInt(KEY_TABLET_CATEGORY_ROWS, 0))
    val tabletCategoryRows: StateFlow<Int> = _tabletCategoryRows
    fun readTabletCategoryRows(): Int = prefs.getInt(KEY_TABLET_CATEGORY_ROWS, 0)
    fun setTabletCategoryRows(rows: Int) {
        // E.g. -1 is stored as 0 and 5 as 2.
        val clamped = rows.coerceIn(0, 2)
        prefs.edit().putInt(KEY_TABLET_CATEGORY_ROWS, clamped).apply()
        _tabletCategoryRows.value = clamped
    }

    // App timezone setting; an invalid zone falls back to the default
    private val _appTimezone = MutableStateFlow(prefs.getString(KEY_APP_TIMEZONE, DEFAULT_TIMEZONE) ?: DEFAULT_TIMEZONE)
    val appTimezone: StateFlow<String> = _appTimezone
    fun readAppTimezone(): String = prefs.getString(KEY_APP_TIMEZONE, DEFAULT_TIMEZONE) ?: DEFAULT_TIMEZONE
    fun setAppTimezone(timezone: String) {
        // ZoneId.of throws on an unknown ID, so an invalid entry such as "Not/AZone" is stored and
        // published as the default zone instead.
        val validated = try { java.time.ZoneId.of(timezone); timezone } catch (_: Exception) { DEFAULT_TIMEZONE }
        prefs.edit().putString(KEY_APP_TIMEZONE, validated).apply()
        _appTimezone.value = validated
    }
    /**
     * Values written without going through setAppTimezone are not validated, so parsing falls back
     * here as well.
     */
    fun getAppZoneId(): java.time.ZoneId = try { java.time.ZoneId.of(readAppTimezone()) } catch (_: Exception) { java.time.ZoneId.of(DEFAULT_TIMEZONE) }
    /**
     * TimeZone.getTimeZone does not throw on an unknown ID; it returns GMT. So for an invalid
     * stored value this and getAppZoneId can differ.
     */
    fun getAppTimeZone(): java.util.TimeZone = java.util.TimeZone.getTimeZone(readAppTimezone())

    // Printer type and serial port settings
    enum class PrinterType(val displayName: String) {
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
    fun setPrinterType(type: PrinterType) {
        // The constant's name is what gets persisted, so renaming a constant makes a saved choice
        // fall back to AUTO on the next read.
        prefs.edit().putString(KEY_PRINTER_TYPE, type.name).apply()
        _printerType.value = type
    }

    /**
     * A stored path that fromPath does not resolve falls back to TTYS3 rather than failing.
     */
    private val _serialPortPath = MutableStateFlow(SerialPortPath.fromPath(prefs.getString(KEY_SERIAL_PORT_PATH, SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3)
    val serialPortPath: StateFlow<SerialPortPath> = _serialPortPath
    fun readSerialPortPath(): SerialPortPath = SerialPortPath.fromPath(prefs.getString(KEY_SERIAL_PORT_PATH, SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3.path) ?: SerialPortPath.TTYS3
    fun setSerialPortPath(port: SerialPortPath) {
        prefs.edit().putString(KEY_SERIAL_PORT_PATH, port.path).apply()
        _serialPortPath.value = port
    }

    /**
     * Likewise, a stored rate that fromRate does not resolve falls back to 9600.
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
    fun readUseEscPosPrinting(): Boolean = prefs.getBoolean(KEY_USE_ESCPOS_PRINTING, false)
    fun setUseEscPosPrinting(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USE_ESCPOS_PRINTING, enabled).apply()
        _useEscPosPrinting.value = enabled
    }

    // Report PDF preview setting
    private val _reportPdfPreview = MutableStateFlow(prefs.getBoolean(KEY_REPORT_PDF_PREVIEW, false))
    val reportPdfPreview: StateFlow<Boolean> = _reportPdfPreview
    fun readReportPdfPreview(): Boolean = prefs.getBoolean(KEY_REPORT_PDF_PREVIEW, false)
    fun setReportPdfPreview(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPORT_PDF_PREVIEW, enabled).apply()
        _reportPdfPreview.value = enabled
    }
}
