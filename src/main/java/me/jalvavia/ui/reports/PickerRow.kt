package me.jalvavia.ui.reports

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of the date/report pickers. [icon] is an optional leading glyph; rows
 * without one render text-only. [maxLines] lets a long name wrap, [muted] dims the
 * row, and a row may carry a [section] label. [supporting] null omits the small line
 * next to or under the name.
 */
data class PickerRow(
    val key: Any,
    val name: String,
    /** Small supporting line under the name (beside it in compact mode). */
    val supporting: String?,
    val selected: Boolean,
    /** Leading row icon; null omits it. */
    val icon: ImageVector? = null,
    /** Section the row is grouped under; a header is drawn where it changes. */
    val section: String? = null,
    /** Name max lines. */
    val maxLines: Int = 1,
    /** Muted name color. */
    val muted: Boolean = false,
    val onPick: () -> Unit,
)
