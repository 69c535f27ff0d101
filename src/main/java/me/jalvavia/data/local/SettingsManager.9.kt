package me.jalvavia.data.local

import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.util.log.FileLogger

class SettingsManager {

    enum class PortraitCartProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    enum class PortraitCartSelectionMode(val displayName: String) {
        SINGLE("Jedan artikal (zatvori)"),
        MULTIPLE("Više artikala (ostani otvoren)")
    }

    enum class PrinterType(val displayName: String) {
        AUTO("Automatski"),
        SERIAL("Serijski port")
    }

    enum class ProductsViewMode(val displayName: String) {
        GRID("Mreža"),
        LIST("Lista")
    }

    // Theme settings
    enum class Theme(val displayName: String) {
        SYSTEM("Sistemska"),
        LIGHT("Svijetla"),
        DARK("Tamna")
    }

    /**
     * Apply AppSettings from the server.
     *
     * Each value is applied only when the server returns it non-null; unknown
     * enum values are ignored.
     */
    private fun applyRemoteSettingsInternal(appSettings: me.jalvavia.data.model.terminal.AppSettings) {
        // Each field is handled on its own. A null field leaves its stored setting untouched, so a
        // partial payload changes only the settings it names.
        appSettings.language?.let { code ->
            // A server push naming a language that isn't offered is ignored, so the
            // locale is not changed.
            val requested = Language.entries.find { it.code == code }
            // The code has to match a Language entry and also be marked offered. An unknown code
            // and a known but not offered code take the same logged branch.
            if (requested != null && requested.offered) {
                setLanguage(requested)
            } else {
                FileLogger.i("SettingsManager", "[remote] language '$code' ignored — not offered")
            }
        }
        appSettings.timezone?.let { setAppTimezone(it) }
        appSettings.theme?.let {
            try {
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Catching it here keeps one bad value from stopping the remaining settings. For
                // example, "dark" becomes "DARK" and maps to Theme.DARK.
                setTheme(Theme.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }

        appSettings.darkModeColors?.let { colors ->
            colors.background?.let { setDarkModeBackground(hexToArgb(it)) }
            colors.card?.let { setDarkModeCard(hexToArgb(it)) }
            colors.primary?.let { setDarkModePrimary(hexToArgb(it)) }
            colors.primaryForeground?.let { setDarkModePrimaryForeground(hexToArgb(it)) }
            colors.muted?.let { setDarkModeMuted(hexToArgb(it)) }
            colors.mutedForeground?.let { setDarkModeMutedForeground(hexToArgb(it)) }
            colors.border?.let { setDarkModeBorder(hexToArgb(it)) }
        }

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

        appSettings.productsViewMode?.let {
            try {
                setProductsViewMode(ProductsViewMode.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }
        appSettings.gridColumns?.let { setGridColumns(it) }
        appSettings.productPriceTextColor?.let { setProductPriceTextColor(hexToArgb(it)) }
        appSettings.globalProductColor?.let {
            try {
                // Unlike the theme and view-mode fields, this value is not uppercased, so it must
                // match a ProductItemColor constant name exactly, case included. Any other
                // spelling throws and is skipped without a log line.
                setGlobalProductColor(ProductItemColor.valueOf(it))
            } catch (_: Exception) {}
        }

        // Print
        appSettings.printFontSize?.let { setPrintFontSize(it) }
        appSettings.printBoldness?.let { setPrintBoldness(it) }
        appSettings.printQrSize?.let { setPrintQrCodeSize(it) }
        appSettings.printGrayLevel?.let { setPrintGrayLevel(it) }
        appSettings.pdfLineHeight?.let { setPdfLineHeight(it) }
        appSettings.pdfItemSpacing?.let { setPdfItemSpacing(it) }

        // Printer
        appSettings.printerType?.let {
            try {
                setPrinterType(PrinterType.valueOf(it.uppercase()))
            } catch (_: Exception) {}
        }
        // When fromPath returns null, the stored path stays unchanged and nothing is logged.
        appSettings.serialPortPath?.let { SerialPortPath.fromPath(it)?.let { path -> setSerialPortPath(path) } }
        // When fromRate returns null, the stored baud rate stays unchanged and nothing is logged.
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

        appSettings.addAsSeparateLineItems?.let { setAddAsSeparateLineItems(it) }

        // Per-feature company-config booleans — server overrides local prefs.
        // If the value differs, a log line records that the server value replaced
        // the local one.
        appSettings.changeModalEnabled?.let { server ->
            val local = getChangeModalEnabled()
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
        appSettings.portraitCartProductsViewMode?.let {
            try {
                // Unlike the earlier enum fields, an unknown value here is logged as a warning
                // instead of being silently swallowed.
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
            if (CategoryTileFrame.entries.any { it.key == normalized }) {
                setGroupsCategoryTileFrame(normalized)
            } else FileLogger.w("SettingsManager", "[remote] groupsCategoryTileFrame: unknown value — ignored")
        }
        appSettings.tabletGridColumns?.let { setTabletGridColumns(it) }
        appSettings.tabletPanelRatio?.let {
            // This value is matched as received, with no trim and no uppercasing. A name that
            // differs only in case or surrounding spaces throws, and it is dropped silently.
            try { setTabletPanelRatio(TabletPanelRatio.valueOf(it)) } catch (_: Exception) {}
        }
        appSettings.showOnlyMainCategories?.let { setShowOnlyMainCategories(it) }
        appSettings.tabletGridColorScheme?.let {
            try {
                // The value is trimmed and uppercased before lookup, so " abc " would be looked up
                // as "ABC". Only names that still match no constant reach the warning.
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
        appSettings.tabletCategoryRows?.let { setTabletCategoryRows(it) }

        // Category colours, applied last.
        appSettings.categoryColors?.let { applyRemoteCategoryColors(it) }
    }

}
