/*
 * Layout math for the invoice PDF: the right edge of the VAT base column and a QR size clamped to
 * the printable width.
 */
package me.jalvavia.util

internal fun vatBaseColumnRight(
    margin: Float,
    pageWidth: Float,
    labelColumn: Float,
    baseColumn: Float,
    vatColumn: Float,
    gutter: Float
): Float {
    val minimumFromMargin = 110f + margin
    val minimumFromLabel = margin + labelColumn + gutter + baseColumn
    val maximumFromVat = pageWidth - margin - vatColumn - gutter
    // Example: margin 40, label 200, gutter 10, base 80, VAT 80 and page 595 give max(150, 330) =
    // 330, capped at 465.
    return maxOf(minimumFromMargin, minimumFromLabel).coerceAtMost(maxOf(minimumFromMargin, maximumFromVat))
}

internal fun fittedQrSize(setting: Int, pageWidth: Int, margin: Int): Int =
    setting.coerceAtMost(pageWidth - margin * 2).coerceAtLeast(1)
