package me.jalvavia.data.local

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Korisničke postavke aplikacije, izložene u memoriji preko StateFlow-a.
 */
class SettingsManager {

    /**
     * The constant name identifies the mode in code. The displayName is the label shown to the
     * user and can be reworded without changing the constant.
     */
    enum class PortraitCartProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista"),
    }

    enum class PortraitCartSelectionMode(val displayName: String) {
        SINGLE("Jedan artikal (zatvori)"),
        MULTIPLE("Više artikala (ostani otvoren)"),
    }

    enum class PrinterType(val displayName: String) {
        AUTO("Automatski"),
        SERIAL("Serijski port"),
    }

    private val segmentsEnabled: StateFlow<Boolean>
    /**
     * The kitchen-ready alert is off until it is enabled.
     */
    private val _kitchenReadyAlertEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val kitchenReadyAlertEnabled: StateFlow<Boolean> = _kitchenReadyAlertEnabled.asStateFlow()

    // ============ LOGOUT BUTTON VISIBILITY ============
    // True = prikaži logout dugme na HomeScreen-u. Default false.
    private val _showLogoutOnHomeScreen: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Each public flow wraps its private MutableStateFlow with asStateFlow, so callers can observe
     * it but cannot emit. Only this class changes a setting, and collectors get the current value
     * immediately.
     */
    val showLogoutOnHomeScreen: StateFlow<Boolean> = _showLogoutOnHomeScreen.asStateFlow()
    // Odvojen toggle za PRODAJA ekran (zaseban od HomeScreen-a) — default false.
    private val _showLogoutOnSalesScreen: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showLogoutOnSalesScreen: StateFlow<Boolean> = _showLogoutOnSalesScreen.asStateFlow()

    // True = klik na logout gumb traži potvrdu prije odjave.
    // False = direktan logout. Default TRUE.
    private val _showLogoutConfirmDialog: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val showLogoutConfirmDialog: StateFlow<Boolean> = _showLogoutConfirmDialog.asStateFlow()

    // ============ PORTRAIT TABLET CART MODE ============
    // True = na portrait tabletu prodaja koristi split-screen layout.
    // False (default) = single-panel layout.
    private val _portraitCartMode: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val portraitCartMode: StateFlow<Boolean> = _portraitCartMode.asStateFlow()

    // ============ PORTRAIT CART PRODUCTS VIEW MODE ============
    // GRID (default) = mreža proizvoda. LIST = vertikalna lista sa proizvodima.
    private val _portraitCartProductsViewMode = MutableStateFlow(PortraitCartProductsViewMode.GRID)
    val portraitCartProductsViewMode: StateFlow<PortraitCartProductsViewMode> = _portraitCartProductsViewMode.asStateFlow()

    // ============ PORTRAIT CART SELECTION MODE ============
    // SINGLE (default) = jedan klik na proizvod dodaje u cart i zatvara sheet.
    // MULTIPLE = sheet ostaje otvoren za više proizvoda zaredom.
    private val _portraitCartSelectionMode = MutableStateFlow(PortraitCartSelectionMode.SINGLE)
    val portraitCartSelectionMode: StateFlow<PortraitCartSelectionMode> = _portraitCartSelectionMode.asStateFlow()

    // ============ GLOBAL PRODUCT COLOR ============
    // Default boja za proizvode. GRAY = neutralna (default).
    private val _globalProductColor = MutableStateFlow(ProductItemColor.GRAY)
    val globalProductColor: StateFlow<ProductItemColor> = _globalProductColor.asStateFlow()

    // Provider JSON šeme baze; volatile jer se može zamijeniti u toku rada.
    @Volatile
    private var schemaProvider: () -> String = { DatabaseEncryptionManager.getCloudSchemaJson() }

    // Per-category boje.
    private val categoryColorStore = CategoryColorStore(
        stateFlow = MutableStateFlow(emptyMap()),
        onMutate = { },
    )
    // Verzija boja kategorija — consumer-i je slušaju za recompositions.
    private val _categoryColorsVersion = MutableStateFlow(0)
    val categoryColorsVersion: StateFlow<Int> = _categoryColorsVersion.asStateFlow()

    // Global text scale, default 1.0 (no change)
    private val _appTextScale = MutableStateFlow(1.0f)
    val appTextScale: StateFlow<Float> = _appTextScale.asStateFlow()

    // Border strength level, default 2
    private val _borderStrength = MutableStateFlow(2)
    val borderStrength: StateFlow<Int> = _borderStrength.asStateFlow()

    // Border opacity kao udio, default 0.5
    private val _borderOpacity = MutableStateFlow(0.5f)
    val borderOpacity: StateFlow<Float> = _borderOpacity.asStateFlow()

    // Global UI scale - skalira sve dijelove u aplikaciji odjednom, default 1.0
    private val _uiScale = MutableStateFlow(1.0f)
    val uiScale: StateFlow<Float> = _uiScale.asStateFlow()

    // Tablet landscape layout: false = classic, true = tablet
    private val _tabletLayout = MutableStateFlow(false)
    val tabletLayout: StateFlow<Boolean> = _tabletLayout.asStateFlow()

    // Category tabs style: true = GROUPED (grouped rows), false = FLAT (single row). Default FLAT.
    private val _categoryTabsStyle = MutableStateFlow(false)
    val categoryTabsStyle: StateFlow<Boolean> = _categoryTabsStyle.asStateFlow()

    // Ravne kategorije bez grupa — kad je true, sve kategorije se crtaju u jednom redu.
    // Default false.
    private val _groupsFlatCategories = MutableStateFlow(false)
    val groupsFlatCategories: StateFlow<Boolean> = _groupsFlatCategories.asStateFlow()

    // Velike kategorije u traci. Default TRUE; false = kompaktni prikaz.
    private val _groupsLargeCategoryTiles = MutableStateFlow(true)
    val groupsLargeCategoryTiles: StateFlow<Boolean> = _groupsLargeCategoryTiles.asStateFlow()

    // Frame motiva za velike kategorije: "subtle" | "pattern" | "illustrations".
    // Default "pattern".
    private val _groupsCategoryTileFrame = MutableStateFlow("pattern")
    /**
     * The frame is a plain string rather than an enum, so no value is checked here. A misspelling
     * of "subtle", "pattern" or "illustrations" compiles and is stored unchanged.
     */
    val groupsCategoryTileFrame: StateFlow<String> = _groupsCategoryTileFrame.asStateFlow()

    // Tablet grid: kolone, panel ratio (grid vs sidebar), samo glavne kategorije, boje
    private val _tabletGridColumns = MutableStateFlow(6)
    val tabletGridColumns: StateFlow<Int> = _tabletGridColumns.asStateFlow()

    /**
     * The tablet split between the grid and the sidebar starts at RATIO_35.
     */
    private val _tabletPanelRatio = MutableStateFlow(TabletPanelRatio.RATIO_35)
    val tabletPanelRatio: StateFlow<TabletPanelRatio> = _tabletPanelRatio.asStateFlow()

    private val _showOnlyMainCategories = MutableStateFlow(false)
    val showOnlyMainCategories: StateFlow<Boolean> = _showOnlyMainCategories.asStateFlow()

    private val _tabletGridColorScheme = MutableStateFlow(TabletGridColorScheme.CATEGORY)
    val tabletGridColorScheme: StateFlow<TabletGridColorScheme> = _tabletGridColorScheme.asStateFlow()

    // Button size for product cards in grid
    private val _tabletGridButtonScale = MutableStateFlow(1.0f)
    val tabletGridButtonScale: StateFlow<Float> = _tabletGridButtonScale.asStateFlow()

    // Text size for product cards in grid
    private val _tabletGridTextScale = MutableStateFlow(0.80f)
    /**
     * The text scale starts at 0.80, below the 1.0 default of the button scale beside it. Product
     * names therefore start smaller relative to their cards.
     */
    val tabletGridTextScale: StateFlow<Float> = _tabletGridTextScale.asStateFlow()

    // Nazivi proizvoda u gridu velikim slovima
    private val _tabletGridUppercaseNames = MutableStateFlow(false)
    val tabletGridUppercaseNames: StateFlow<Boolean> = _tabletGridUppercaseNames.asStateFlow()

    // Veličina i broj redova kategorija na tabletu
    private val _tabletCategoryScale = MutableStateFlow(1.0f)
    val tabletCategoryScale: StateFlow<Float> = _tabletCategoryScale.asStateFlow()

    /**
     * A single category row is the default, used together with tabletCategoryScale.
     */
    private val _tabletCategoryRows = MutableStateFlow(1)
    val tabletCategoryRows: StateFlow<Int> = _tabletCategoryRows.asStateFlow()

    // Vremenska zona aplikacije
    private val _appTimezone = MutableStateFlow("")
    val appTimezone: StateFlow<String> = _appTimezone.asStateFlow()

    // Printer: tip, serijski port i baud rate
    private val _printerType = MutableStateFlow(PrinterType.AUTO)
    val printerType: StateFlow<PrinterType> = _printerType.asStateFlow()

    /**
     * The default is whichever constant SerialPortPath declares first, so reordering that enum
     * changes the default port. If the enum had no constants, constructing SettingsManager would
     * throw here.
     */
    private val _serialPortPath = MutableStateFlow(SerialPortPath.values()[0])
    val serialPortPath: StateFlow<SerialPortPath> = _serialPortPath.asStateFlow()

    /**
     * The default baud rate is whichever constant BaudRate declares first. Moving another rate to
     * the top silently changes the default for every new instance.
     */
    private val _serialBaudRate = MutableStateFlow(BaudRate.values()[0])
    val serialBaudRate: StateFlow<BaudRate> = _serialBaudRate.asStateFlow()

    private val _useEscPosPrinting = MutableStateFlow(false)
    val useEscPosPrinting: StateFlow<Boolean> = _useEscPosPrinting.asStateFlow()

    // PDF pregled izvještaja
    private val _reportPdfPreview = MutableStateFlow(false)
    val reportPdfPreview: StateFlow<Boolean> = _reportPdfPreview.asStateFlow()

    /**
     * Everything in this companion is shared by all SettingsManager instances and lives as long as
     * the class is loaded. Resetting or recreating a manager does not clear it.
     */
    companion object {
        // Ključevi i prefiksi ključeva koji se ne bilježe u audit log
        private val auditExcludedKeys: Set<String> by lazy { emptySet<String>() }
        // As written, both the excluded keys and the excluded prefixes are empty, so no key is
        // filtered out of the audit log. Lazy initialization defers building them until first
        // access.
        private val auditExcludedPrefixes: List<String> by lazy { emptyList<String>() }

        // Dubina aktivnih (moguće ugniježđenih) remote apply poziva
        private val remoteApplyDepth = AtomicInteger(0)

        // Jednokratni log flagovi
        private val unofferedLanguageLogged = AtomicBoolean(false)
        // This flag stays true once set and is shared across instances. The clamp message
        // therefore logs at most once per process, not once per manager.
        private val qrSizeClampLogged = AtomicBoolean(false)
    }
}
