package me.jalvavia.ui.sales.compose

/**
 * Poredak zona ploče.
 */
internal enum class SplitPane { HEADER, SUMMARY, LEGS, BANNER, BUTTONS }
