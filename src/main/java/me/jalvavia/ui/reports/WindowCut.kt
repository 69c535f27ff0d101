/*
 * Pairs the kept items with a count of items left unplaced.
 */
package me.jalvavia.ui.reports

data class WindowCut<T>(val kept: List<T>, val unplaced: Int)
