package me.jalvavia.ui.sales.compose

/**
 * Stanje prikaza ostatka: uključen, isključen ili skriven.
 */
enum class SplitOstatak { ON, OFF, HIDDEN }
