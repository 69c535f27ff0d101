package me.jalvavia.data.local

import java.util.concurrent.atomic.AtomicInteger
import me.jalvavia.data.model.terminal.AppSettings
import me.jalvavia.data.model.terminal.ButtonColorsRemote
import me.jalvavia.data.model.terminal.CategoryColorsRemote
import me.jalvavia.data.model.terminal.DarkModeColorsRemote
import me.jalvavia.util.log.FileLogger

class SettingsManager(
    private val settings: Settings
) {
    companion object {
        private const val TAG = "SettingsManager"

        // Process-wide counter shared across ALL SettingsManager instances;
        // see releaseRemoteAttribution.
        private val remoteApplyDepth = AtomicInteger(0)
    }

    /**
     * Volatile so a provider swapped in on one thread is seen by an export running on another.
     */
    @Volatile private var schemaProvider: () -> String = { "" }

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
        // Dark mode and button colors are nullable; an unset color stays null in the export
        // instead of becoming a hex string. productPriceTextColor is always converted.
        val dm = getDarkModeColors()
        val bc = getButtonColors()
        // The schema is read once and reused for both the color lookup and the exported schema
        // field, so the colors always match the schema they are tagged with, even if the provider
        // changes mid-export.
        val schema = schemaProvider()
        val cc = categoryColors(schema)
        // Enum casing differs per field: theme, productsViewMode and printerType are lowercased,
        // while globalProductColor, the portrait cart modes, tabletPanelRatio and
        // tabletGridColorScheme keep their exact name. Changing either form changes the exported
        // value.
        return AppSettings(
            language = getLanguage().code,
            locale = getAppTimezone(),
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
                primaryBackground = bc.primaryBackground?.let(::argbToHex),
                primaryText = bc.primaryText?.let(::argbToHex),
                secondaryBackground = bc.secondaryBackground?.let(::argbToHex),
                secondaryText = bc.secondaryText?.let(::argbToHex),
                dangerBackground = bc.dangerBackground?.let(::argbToHex),
                dangerText = bc.dangerText?.let(::argbToHex),
                successBackground = bc.successBackground?.let(::argbToHex),
                successText = bc.successText?.let(::argbToHex)
            ),
            productsViewMode = getProductsViewMode().name.lowercase(),
            gridColumns = getGridColumns(),
            productPriceTextColor = argbToHex(getProductPriceTextColor()),
            globalProductColor = getGlobalProductColor().name,
            printFontSize = getPrintFontSize(),
            printBoldness = getPrintBoldness(),
            printQrCodeSize = getPrintQrCodeSize(),
            printGrayLevel = getPrintGrayLevel(),
            pdfLineHeight = getPdfLineHeight(),
            pdfItemSpacing = getPdfItemSpacing(),
            printerType = getPrinterType().name.lowercase(),
            serialPortPath = getSerialPortPath().path,
            serialBaudRate = getSerialBaudRate().rate,
            useEscPosPrinting = getUseEscPosPrinting(),
            reportPdfPreview = getReportPdfPreview(),
            reportCompanyNameSize = getReportCompanyNameSize(),
            reportBusinessUnitSize = getReportBusinessUnitSize(),
            reportTitleSize = getReportTitleSize(),
            reportContentSize = getReportContentSize(),
            reportCompanyNameWeight = getReportCompanyNameWeight(),
            reportBusinessUnitWeight = getReportBusinessUnitWeight(),
            reportTitleWeight = getReportTitleWeight(),
            reportContentWeight = getReportContentWeight(),
            reportAddressSize = getReportAddressSize(),
            reportAddressWeight = getReportAddressWeight(),
            reportSectionHeaderSize = getReportSectionHeaderSize(),
            reportSectionHeaderWeight = getReportSectionHeaderWeight(),
            reportLargeTotalSize = getReportLargeTotalSize(),
            reportLargeTotalWeight = getReportLargeTotalWeight(),
            // Invoice per-section font sizes and weights
            invoiceCompanyNameSize = getInvoiceCompanyNameSize(),
            invoiceCompanyNameWeight = getInvoiceCompanyNameWeight(),
            invoiceBusinessUnitSize = getInvoiceBusinessUnitSize(),
            invoiceBusinessUnitWeight = getInvoiceBusinessUnitWeight(),
            invoiceAddressSize = getInvoiceAddressSize(),
            invoiceAddressWeight = getInvoiceAddressWeight(),
            invoicePibSize = getInvoicePibSize(),
            invoicePibWeight = getInvoicePibWeight(),
            invoiceContentSize = getInvoiceContentSize(),
            invoiceContentWeight = getInvoiceContentWeight(),
            invoiceTotalSize = getInvoiceTotalSize(),
            invoiceTotalWeight = getInvoiceTotalWeight(),
            invoiceFiscalSize = getInvoiceFiscalSize(),
            invoiceFiscalWeight = getInvoiceFiscalWeight(),
            hideLogoOnCompact = getHideLogoOnCompact(),
            addAsSeparateLineItems = getAddAsSeparateLineItems(),
            changeModalEnabled = getChangeModalEnabled(),
            segmentsEnabled = getSegmentsEnabled(),
            kitchenReadyAlertEnabled = getKitchenReadyAlertEnabled(),
            showLogoutOnHomeScreen = getShowLogoutOnHomeScreen(),
            showLogoutOnSalesScreen = getShowLogoutOnSalesScreen(),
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
            tabletGridColumns = getTabletGridColumns(),
            tabletPanelRatio = getTabletPanelRatio().name,
            showOnlyMainCategories = getShowOnlyMainCategories(),
            tabletGridColorScheme = getTabletGridColorScheme().name,
            tabletGridButtonScale = getTabletGridButtonScale(),
            tabletGridTextScale = getTabletGridTextScale(),
            tabletGridUppercaseNames = getTabletGridUppercaseNames(),
            tabletCategoryScale = getTabletCategoryScale(),
            tabletCategoryRows = getTabletCategoryRows(),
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
        // The counter lives in the companion object, so while this apply runs it reads as raised
        // for every SettingsManager instance, not just this one. A counter rather than a flag lets
        // overlapping applies each add one and remove one.
        remoteApplyDepth.incrementAndGet()
        try {
            applyRemoteSettingsInternal(appSettings)
        } finally {
            // Runs in finally so the shared depth drops back even when applying throws; a failure
            // here would otherwise leave every instance looking like it was still mid-apply.
            releaseRemoteAttribution()
        }
        // Logged only on success: an exception leaves after the finally block and skips this line.
        FileLogger.i(TAG, "[remote] config push applied")
    }
}
