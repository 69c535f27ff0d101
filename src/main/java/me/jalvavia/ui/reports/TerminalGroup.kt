/*
 * Pairs a label with its TerminalOption list; equality compares both fields.
 */
package me.jalvavia.ui.reports

data class TerminalGroup(val label: String, val options: List<TerminalOption>)
