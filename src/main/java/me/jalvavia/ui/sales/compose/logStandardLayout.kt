package me.jalvavia.ui.sales.compose

import me.jalvavia.util.log.FileLogger

/**
 * [FileLogger] marker for the standard layout drawing its category groups as big tiles, with the
 * tile frame's key. Only logged while status banners are shown and large category tiles are drawn.
 */
internal suspend fun logStandardLayout(
    salesState: PhoneSalesState,
    look: SalesLook,
) {
    // Both flags must be true, otherwise the call returns without logging.
    if (salesState.showStatusBanners && look.drawsLargeCategoryTiles) {
        // The 64 dp in the message is fixed text and is not read from the tile size.
        FileLogger.i(
            "InvoiceScreen",
            "[layout] Prodaja, standard layout: groups drawn as 64 dp big tiles (\u201eVelike pločice kategorija\"), " +
                "frame ${look.categoryTileFrame.key} (web polish R296)",
        )
    }
}
