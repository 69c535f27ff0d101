package me.jalvavia.ui.reports

/**
 * Which parameter a report asks for before it runs.
 */
enum class ReportParam {
    /** A single business date. */
    DATE,

    /** A sales period. */
    PERIOD,

    /** A start/end time window. */
    TIME,

    /** A contact. */
    CONTACT,
}
