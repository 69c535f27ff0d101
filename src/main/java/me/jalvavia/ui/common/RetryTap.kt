package me.jalvavia.ui.common

// A refresh tap count together with whether the printer was ready.
internal data class RetryTap(val count: Int, val printerReady: Boolean)
