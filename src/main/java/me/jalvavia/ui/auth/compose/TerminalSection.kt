package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.Terminal

/**
 * One group in the terminal picker: a heading and the terminals under it.
 *
 * @property label the section heading, or null for a section without one.
 * @property terminals the terminals placed under this heading.
 */
data class TerminalSection(val label: String?, val terminals: List<Terminal>)
