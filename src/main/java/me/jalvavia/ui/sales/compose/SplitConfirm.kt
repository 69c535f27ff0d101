package me.jalvavia.ui.sales.compose

/**
 * Ishod potvrdnog dijaloga dijeljenog plaćanja.
 */
enum class SplitConfirm { SEND, MARK_KUPAC, NOT_READY }
