package me.jalvavia.ui.support

/** Who receives the merchant's support questions, with its wire value. */
enum class SupportRecipientKind(val wire: String) {
    /** The company's distributor. */
    DISTRIBUTOR("distributor"),

    /** No distributor: the question goes to JalvaVia's own support. */
    FALLBACK("fallback"),

    /** Nobody is set up to receive questions. */
    NONE("none");

    companion object {
        /** Unknown or missing values read as NONE, so nothing is sent to an unknown recipient. */
        fun fromWire(value: String?): SupportRecipientKind =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: NONE
    }
}
