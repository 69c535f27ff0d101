/*
 * Describes one ask line: its mode, title, optional suffix and subtitle, and muting.
 */
package me.jalvavia.ui.support

import androidx.annotation.VisibleForTesting

@VisibleForTesting
data class AskLineLook(
    val mode: AskLineMode,
    val title: String,
    val suffix: String? = null,
    val subtitle: String? = null,
    val muted: Boolean = false,
)
