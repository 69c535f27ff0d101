/*
 * Lists quick reporting-period choices, each carrying the label shown to users.
 */
package me.jalvavia.ui.reports

/** Brzi odabir perioda. */
enum class DatePreset(val displayName: String) {
    TODAY("Danas"),
    YESTERDAY("Juče"),
    THIS_WEEK("Ova sedmica"),
    LAST_WEEK("Prošla sedmica"),
    THIS_MONTH("Trenutni mjesec"),
    LAST_MONTH("Prošli mjesec"),
}
