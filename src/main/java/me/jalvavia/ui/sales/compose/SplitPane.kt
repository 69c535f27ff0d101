package me.jalvavia.ui.sales.compose

/**
 * Poredak zona ploče.
 */
private enum class SplitPane { HEADER, SUMMARY, LEGS, BANNER, BUTTONS }
