/*
 * Identifies each adjustable receipt-look control, from sizing and spacing to the printed blocks.
 */
package me.jalvavia.ui.settings

/** Kontrole izgleda računa. */
enum class ReceiptControl {
    FONT_SIZE,
    BOLDNESS,
    QR_SIZE,
    LINE_HEIGHT,
    ITEM_SPACING,

    COMPANY_NAME,

    BUSINESS_UNIT,
    ADDRESS,

    PIB,
    CONTENT,
    TOTAL,

    FISCAL,
    ;
}
