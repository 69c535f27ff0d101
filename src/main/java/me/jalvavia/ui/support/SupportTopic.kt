package me.jalvavia.ui.support

/** Topic of a support question, with its wire value and label. */
enum class SupportTopic(val wire: String, val label: String) {
    /**
     * Wire values are stored and read back. Renaming one makes saved entries read back as OTHER.
     */
    SALES("SALES", "Prodaja i računi"),
    PRINTER("PRINTER", "Štampač"),
    FISCAL("FISCAL", "Fiskalizacija"),
    OTHER("OTHER", "Nešto drugo");

    companion object {
        /** Unknown or missing values map to OTHER. */
        fun fromWire(value: String?): SupportTopic = entries.firstOrNull { it.wire == value } ?: OTHER
    }
}
