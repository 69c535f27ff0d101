package me.jalvavia.ui.common

// One line of the retry footer: what it reports and its already rendered text.
data class RetryNotice(val kind: RetryNoticeKind, val text: String)
