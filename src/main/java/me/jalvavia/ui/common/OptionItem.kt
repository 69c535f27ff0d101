package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Single picker / chip option. Generic `T` lets the chip set hold
 * any value type.
 *
 * Optional fields: a leading [icon], a [sublabel] under the label,
 * and a [badge] pill.
 */
data class OptionItem<T>(
    val value: T,
    val label: String,
    val icon: ImageVector? = null,
    val iconTint: Color? = null,
    val accent: Color? = null,
    val sublabel: String? = null,
    val badge: String? = null,
    val badgeMuted: Boolean = false,
)
