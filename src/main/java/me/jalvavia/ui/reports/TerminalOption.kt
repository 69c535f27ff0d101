package me.jalvavia.ui.reports

/**
 * A terminal the reports can be viewed for.
 *
 * @property name defaults to [label].
 */
data class TerminalOption(
    val id: Int,
    val label: String,
    val platformType: String?,
    val isMain: Boolean,
    val deleted: Boolean = false,
    val name: String = label,
    val note: String? = null,
)
