package me.jalvavia.ui.reports

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of the date/report pickers. [icon] is an optional leading glyph; rows
 * without one render text-only. [maxLines] lets a long name wrap, [muted] dims the
 * row, and a row may carry a [section] label.
 */
internal class PickerRow(
    val key: Any,
    val name: String,
    val supporting: String?,
    val selected: Boolean,
    val icon: ImageVector? = null,
    val section: String? = null,
    val maxLines: Int = 1,
    val muted: Boolean = false,
    val onPick: () -> Unit,
)
