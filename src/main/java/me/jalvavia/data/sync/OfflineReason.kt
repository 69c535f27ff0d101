/*
 * Enumerates the causes for working offline, each carrying a readable description.
 */
package me.jalvavia.data.sync

enum class OfflineReason(
    val description: String
) {
    NETWORK_DOWN("connectivity probe reports offline"),
    UNSYNCED_DEPOSIT("INITIAL deposit pending in outbox (Code 58 prevention)"),
    UNSYNCED_OUTBOX("outbox has pending invoices (sticky-offline, ordinal-collision prevention)"),
    /**
     * Last three describe online call failures; first three describe probe and outbox state.
     */
    NETWORK_ERROR("network exception during online API call"),
    ONLINE_TIMEOUT("online API exceeded the 2s timeout"),
    ONLINE_HTTP_ERROR("online API returned a non-2xx status, fell back to offline")
}
