package me.jalvavia.ui.sales.compose

/**
 * Okomiti raspon elementa na ekranu: vrh i dno.
 */
data class SplitSpan(val top: Int, val bottom: Int)
