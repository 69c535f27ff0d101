package me.jalvavia.ui.common

// What a retry-footer line is reporting.
enum class RetryNoticeKind {
    // No usable print queue was found.
    PRINTER_UNAVAILABLE,
    // A repeated refresh still reports the same cause.
    STILL_REPORTS,
    // Nothing more to do here: the retry is scheduled.
    SCHEDULED,
}
