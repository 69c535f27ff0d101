package me.jalvavia.ui.common

/** Row-level reason shown for an unprinted entry, with the tone it is drawn in. */
data class UnprintedRowReason(val text: String, val tone: UnprintedRowTone)
