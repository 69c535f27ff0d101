package me.jalvavia.ui.settings

/** Delovi skice računa. */
internal enum class ReceiptPart {
    /**
     * The order follows the sketch from top to bottom, matching ReceiptPaperRows.
     */
    HEADER,
    ITEMS,
    TOTAL,
    FISCAL,
    QR,
}
