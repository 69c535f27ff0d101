/*
 * Maps wire strings to flag sources; unlike the action enum, fromWire returns null when the string
 * is null or unmatched.
 */
package me.jalvavia.data.sync

enum class VatStatusFlagSource(val wire: String) {
    SALE_REJECTION("sale_rejection"),

    HEARTBEAT("heartbeat");

    companion object {
        fun fromWire(value: String?): VatStatusFlagSource? = entries.firstOrNull { it.wire == value }
    }
}
