package me.jalvavia.ui.contacts

/**
 * How the partner editor lays its fields out.
 */
enum class PartnerFormLayout {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    ONE_COLUMN,
    PAIRS,
    WIDE,
}
