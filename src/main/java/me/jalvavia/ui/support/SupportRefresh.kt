/*
 * Four plain enum constants, each carrying no data or behavior.
 */
package me.jalvavia.ui.support

enum class SupportRefresh {
    NO_FIRM,

    FRESH_TODAY,

    FETCHED,

    KEPT_AFTER_FAILURE,
}
