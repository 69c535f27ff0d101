/*
 * Holds a terminal's app settings in the shape Gson reads from and writes to JSON. The inline
 * comments group them into language, theme, product display, printing, checkout, segments, caffe
 * mode, logout, portrait, appearance, tablet layout and category colors. Each property is nullable
 * with a null default, so a JSON object that omits a key leaves that property null instead of
 * failing to parse. Dark-mode colors, button colors and category colors are nested objects of
 * other types that Gson fills the same way. The class has no logic of its own, so every reader of
 * a field has to handle null itself.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class AppSettings(
    // Language & Locale
    @SerializedName("language") val language: String? = null,
    @SerializedName("timezone") val timezone: String? = null,

    // Theme
    @SerializedName("theme") val theme: String? = null,
    @SerializedName("darkModeColors") val darkModeColors: DarkModeColorsRemote? = null,
    @SerializedName("buttonColors") val buttonColors: ButtonColorsRemote? = null,

    // Products display
    @SerializedName("productsViewMode") val productsViewMode: String? = null,
    @SerializedName("gridColumns") val gridColumns: Int? = null,
    @SerializedName("productPriceTextColor") val productPriceTextColor: String? = null,
    @SerializedName("globalProductColor") val globalProductColor: String? = null,

    // Printing
    @SerializedName("printFontSize") val printFontSize: Int? = null,
    @SerializedName("printBoldness") val printBoldness: Int? = null,
    @SerializedName("printQrSize") val printQrSize: Int? = null,
    @SerializedName("printGrayLevel") val printGrayLevel: Int? = null,
    @SerializedName("pdfLineHeight") val pdfLineHeight: Float? = null,
    @SerializedName("pdfItemSpacing") val pdfItemSpacing: Int? = null,
    @SerializedName("printerType") val printerType: String? = null,
    @SerializedName("serialPortPath") val serialPortPath: String? = null,
    @SerializedName("serialBaudRate") val serialBaudRate: Int? = null,
    @SerializedName("useEscPosPrinting") val useEscPosPrinting: Boolean? = null,
    @SerializedName("reportPdfPreview") val reportPdfPreview: Boolean? = null,
    @SerializedName("reportCompanyNameSize") val reportCompanyNameSize: Int? = null,
    @SerializedName("reportBusinessUnitSize") val reportBusinessUnitSize: Int? = null,
    @SerializedName("reportTitleSize") val reportTitleSize: Int? = null,
    @SerializedName("reportContentSize") val reportContentSize: Int? = null,
    @SerializedName("reportCompanyNameWeight") val reportCompanyNameWeight: Int? = null,
    @SerializedName("reportBusinessUnitWeight") val reportBusinessUnitWeight: Int? = null,
    @SerializedName("reportTitleWeight") val reportTitleWeight: Int? = null,
    @SerializedName("reportContentWeight") val reportContentWeight: Int? = null,
    @SerializedName("reportAddressSize") val reportAddressSize: Int? = null,
    @SerializedName("reportAddressWeight") val reportAddressWeight: Int? = null,
    @SerializedName("reportSectionHeaderSize") val reportSectionHeaderSize: Int? = null,
    @SerializedName("reportSectionHeaderWeight") val reportSectionHeaderWeight: Int? = null,
    @SerializedName("reportLargeTotalSize") val reportLargeTotalSize: Int? = null,
    @SerializedName("reportLargeTotalWeight") val reportLargeTotalWeight: Int? = null,
    // Printing: invoice (receipt)
    @SerializedName("invoiceCompanyNameSize") val invoiceCompanyNameSize: Int? = null,
    @SerializedName("invoiceCompanyNameWeight") val invoiceCompanyNameWeight: Int? = null,
    @SerializedName("invoiceBusinessUnitSize") val invoiceBusinessUnitSize: Int? = null,
    @SerializedName("invoiceBusinessUnitWeight") val invoiceBusinessUnitWeight: Int? = null,
    @SerializedName("invoiceAddressSize") val invoiceAddressSize: Int? = null,
    @SerializedName("invoiceAddressWeight") val invoiceAddressWeight: Int? = null,
    @SerializedName("invoicePibSize") val invoicePibSize: Int? = null,
    @SerializedName("invoicePibWeight") val invoicePibWeight: Int? = null,
    @SerializedName("invoiceContentSize") val invoiceContentSize: Int? = null,
    @SerializedName("invoiceContentWeight") val invoiceContentWeight: Int? = null,
    @SerializedName("invoiceTotalSize") val invoiceTotalSize: Int? = null,
    @SerializedName("invoiceTotalWeight") val invoiceTotalWeight: Int? = null,
    @SerializedName("invoiceFiscalSize") val invoiceFiscalSize: Int? = null,
    @SerializedName("invoiceFiscalWeight") val invoiceFiscalWeight: Int? = null,
    @SerializedName("hideLogoOnCompact") val hideLogoOnCompact: Boolean? = null,

    @SerializedName("addAsSeparateLineItems") val addAsSeparateLineItems: Boolean? = null,

    // Checkout
    @SerializedName("changeModalEnabled") val changeModalEnabled: Boolean? = null,

    // Segments
    @SerializedName("segmentsEnabled") val segmentsEnabled: Boolean? = null,

    // Caffe mode
    @SerializedName("caffeMode") val caffeMode: Boolean? = null,
    @SerializedName("caffeModeShowPopup") val caffeModeShowPopup: Boolean? = null,
    @SerializedName("caffeModeTimeout") val caffeModeTimeout: Int? = null,

    // Kitchen ready alert
    @SerializedName("kitchenReadyAlertEnabled") val kitchenReadyAlertEnabled: Boolean? = null,

    // Logout / session UX
    @SerializedName("showLogoutHome") val showLogoutHome: Boolean? = null,
    @SerializedName("showLogoutSales") val showLogoutSales: Boolean? = null,
    @SerializedName("showLogoutConfirmDialog") val showLogoutConfirmDialog: Boolean? = null,

    // Portrait mode
    @SerializedName("portraitCartMode") val portraitCartMode: Boolean? = null,
    @SerializedName("portraitCartProductsViewMode") val portraitCartProductsViewMode: String? = null,
    @SerializedName("portraitCartSelectionMode") val portraitCartSelectionMode: String? = null,

    // Appearance (UI scaling and borders)
    @SerializedName("appTextScale") val appTextScale: Float? = null,
    @SerializedName("uiScale") val uiScale: Float? = null,
    @SerializedName("borderStrength") val borderStrength: Int? = null,
    @SerializedName("borderOpacity") val borderOpacity: Float? = null,

    // Tablet layout
    @SerializedName("tabletLayout") val tabletLayout: Boolean? = null,
    // Style of the categories bar
    @SerializedName("categoryTabsStyle") val categoryTabsStyle: Boolean? = null,
    // Category grouping and tile display
    @SerializedName("groupsFlatCategories") val groupsFlatCategories: Boolean? = null,
    @SerializedName("groupsLargeCategoryTiles") val groupsLargeCategoryTiles: Boolean? = null,
    @SerializedName("groupsCategoryTileFrame") val groupsCategoryTileFrame: String? = null,
    @SerializedName("tabletGridColumns") val tabletGridColumns: Int? = null,
    // Tablet panel width ratio
    @SerializedName("tabletPanelRatio") val tabletPanelRatio: String? = null,
    // true = show only main categories as tabs/tiles
    @SerializedName("showOnlyMainCategories") val showOnlyMainCategories: Boolean? = null,

    // Tablet grid layout settings
    @SerializedName("tabletGridColorScheme") val tabletGridColorScheme: String? = null,
    @SerializedName("tabletGridButtonScale") val tabletGridButtonScale: Float? = null,
    @SerializedName("tabletGridTextScale") val tabletGridTextScale: Float? = null,
    @SerializedName("tabletGridUppercaseNames") val tabletGridUppercaseNames: Boolean? = null,
    // Tablet category bar scale + row count
    @SerializedName("tabletCategoryScale") val tabletCategoryScale: Float? = null,
    @SerializedName("tabletCategoryRows") val tabletCategoryRows: Int? = null,

    // Per-category colors
    @SerializedName("categoryColors") val categoryColors: CategoryColorsRemote? = null
)
