package me.jalvavia.data.sales

/** Legal strings on the diplomat receipt printout. */
object DiplomatReceipt {
    const val NOTE = "Isporuka ne podliježe plaćanju PDV-a (član 25 st. 1 tač. 8 ZPDV)"
    const val SIGNATURE_LINE = "Potpis kupca: ______"
    /**
     * The card is inserted exactly as given. Trimming happens in cardOf.
     */
    fun cardLine(card: String) = "Br. poreske kartice: $card"
}
