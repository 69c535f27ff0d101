package me.jalvavia.ui.settings

/**
 * Vertikalne pozicije blokova i redova na skici računa.
 *
 * @param baseFont osnovna veličina slova.
 * @param lineHeight množilac visine reda.
 * @param itemSpacing razmak između stavki.
 * @param qrSize veličina QR koda.
 */
internal class ReceiptPaperRows(
    baseFont: Int,
    lineHeight: Float,
    itemSpacing: Int,
    qrSize: Int,
) {
    /**
     * Row pitch is 1.4 font heights scaled by lineHeight, so baseFont 10 with lineHeight 1.0 gives
     * 14.
     */
    val pitch = baseFont * 1.4f * lineHeight
    /**
     * Small rows use 80% of the base pitch, so the same numbers give 11.2.
     */
    val pitchSmall = 0.8f * baseFont * 1.4f * lineHeight
    val headerEnd = 8f + 5 * pitch
    val itemsTop = headerEnd + 11f
    val itemsEnd = itemsTop + 2 * (2 * pitch + itemSpacing)

    val totalTop = itemsEnd + 11f + 3f
    val totalEnd = totalTop + 16f + baseFont * 1.6f

    val fiscalTop = totalEnd + 3f + 11f + pitch + 11f
    val qrTop = fiscalTop + 2 * pitchSmall + 2f
    val poweredTop = qrTop + qrSize + 4f
    val inkEnd = poweredTop + pitchSmall

    val paperEnd = inkEnd + 8f + 4f

    /** Gornje ivice svih redova teksta na skici. */
    val lineTops: List<Float> =
        buildList {
            // These tops must mirror the block offsets above: five header rows, then two items of
            // two rows each.
            repeat(5) { i -> add(8f + i * pitch) }
            repeat(2) { i ->
                val top = itemsTop + i * (2 * pitch + itemSpacing)
                add(top)
                add(top + pitch)
            }
            add(totalTop)
            add(totalEnd + 3f + 11f)
            add(fiscalTop)
            add(fiscalTop + pitchSmall)
            add(qrTop)
            add(poweredTop)
        }
}
