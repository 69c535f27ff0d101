/*
 * Lists the states an offline indicator can show, with HIDDEN for none.
 */
package me.jalvavia.ui.common

enum class OfflineIndicatorKind {
    HIDDEN,
    OFFLINE_SELLING,
    SERVER_OFFLINE_SELLING,
    OFFLINE_WARNING,
    NO_INTERNET,
    SERVER_DOWN,
}
