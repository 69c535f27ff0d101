/*
 * Maps wire strings to flag actions; fromWire returns UNKNOWN, never null, for a null or unmatched
 * string.
 */
package me.jalvavia.data.sync

enum class VatStatusFlagAction(val wire: String) {
    BLOCK("block"),
    STALE_TERMINAL("stale_terminal"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String?): VatStatusFlagAction = entries.firstOrNull { it.wire == value } ?: UNKNOWN
    }
}
