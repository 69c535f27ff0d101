package me.jalvavia.ui.sales.compose

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.util.log.FileLogger

/**
 * [FileLogger] marker for the phone layout on a TABLET — logs the number of tile columns the phone
 * tile grid renders. Only logged in grid view while status banners are shown.
 */
internal suspend fun logTabletPhoneLayout(
    tabletMode: Boolean,
    salesState: PhoneSalesState,
    look: SalesLook,
    gridColumns: Int,
    phoneGridPadded: Int,
) {
    // All three conditions must hold. In list view, with banners hidden or off tablets, nothing is
    // written.
    if (tabletMode &&
        salesState.showStatusBanners &&
        look.productsViewMode == SettingsManager.ProductsViewMode.GRID
    ) {
        // Logs both the computed column count and the configured look.gridColumns value, so the
        // two can be compared.
        FileLogger.i(
            "InvoiceScreen",
            "[layout] Prodaja, phone layout on a tablet: $gridColumns tile columns at the phone " +
                "tile width (Broj kolona ${look.gridColumns}, grid $phoneGridPadded dp)",
        )
    }
}
